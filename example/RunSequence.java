// Does the ESB's part for the example, and no more: builds the Synapse sequence from its XML file
// and mediates one message through it, with the CSV file set as the ESB's file trigger would set
// it, then prints what the mediators set.
// Run: java -cp "example:target/classes:$(cat target/classpath)" example/RunSequence.java SEQUENCE.xml FILE.csv

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.config.xml.SequenceMediatorFactory;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;

public class RunSequence {

  public static void main(String[] args) throws Exception {
    // The sequence is built from the XML alone, with no Synapse registry or properties behind it.
    Mediator sequence = new SequenceMediatorFactory().createMediator(AXIOMUtil.stringToOM(Files.readString(Path.of(args[0]))), new Properties());
    ConfigurationContext configurationContext = new ConfigurationContext(new AxisConfiguration());
    SynapseConfiguration synapseConfiguration = new SynapseConfiguration();
    MessageContext context = new Axis2MessageContext(configurationContext.createMessageContext(), synapseConfiguration,
        new Axis2SynapseEnvironment(configurationContext, synapseConfiguration));
    // The context starts with no envelope; an empty SOAP 1.1 one gives the mediators a message to
    // work on.
    context.setEnvelope(OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope());
    // Made absolute so the parent folder is never null: a bare "users.csv" has no parent as given.
    File csv = new File(args[1]).getAbsoluteFile();
    context.setProperty("DESTINATION_FOLDER", csv.getParent());
    context.setProperty("FILE_NAME", csv.getName());
    sequence.mediate(context);
    // Only these four properties are printed, and those left unset are skipped.
    for (String name : new String[] {"IMPORT_ID", "EMAIL_BODY", "LIST_ERROS_TO_UPDATE", "ERROR_EXCEPTION"}) {
      Object value = context.getProperty(name);
      if (value instanceof StackTraceElement[]) {
        // the mediators keep the stack trace of the failure; its top frame says where it was raised
        value = ((StackTraceElement[]) value)[0];
      }
      if (value != null) {
        System.out.println(name + ": " + value);
      }
    }
  }
}
