package com.garlator.wso2;

import com.garlator.wso2.util.ImportResponse;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * Custom mediator looking to verify the status of the import batch
 * param:
 *          MessageContext request. The mediator sets the parameter
 *        	"LIST_ERROS_TO_UPDATE" on this object and the following parameters are required:
 *        	{
 *        	"EXECUTION_REQUEST_API_CANVAS" - To validate the number of times to consulting the API in canvas.
 *			"INSTITUTION" - Configure study institution.
 *			"IMPORT_ID" - import ID generate in the canvas side (This ID specifies which import job should be processed).
 *			"SLEEP_TIME" - custom sleep time.
 *			"INSTITUTION_URL_API_CANVAS" - valid url in canvas to connect and run the API services.
 *			"TOKEN_API" - TOKEN to authenticate in the api services from canvas.
 *			"SLEEP_TIME_EXTENDED" - custom sleep time increment
 *				}
 */
public class CanvasStatus extends AbstractMediator {

  // initialize the log
  private final Log LOG = LogFactory.getLog(CanvasStatus.class);
  // declared the variable importResponse for save the JSON in local variable {ImportResponse}
  private ImportResponse importResponse;
  // Hashmap to store the list of issues
  private HashMap<String, String> listUpdateErrors = new HashMap<>();

  /**
   * Used the API retrieve information about the import in Canvas.
   * @param context WSO2 message context contain the variable with the information necessary to create the request
   * @return true if the mediation completed, false on a failure or time-out
   */
  public boolean mediate(MessageContext context) {
	LOG.info("======================= CANVAS_STATUS MEDIATOR =======================");
    listUpdateErrors = new HashMap<>();
    int progress = 0;
    int loopCount = 1; // count the number of times to consulting the API to service ImportResponse
    int resetCount = 1; // counter of the times the wait cycle was reset
    // number of iterations to establish the connection with the service ImportResponse
    int max_executions_cycles = Integer.parseInt(context.getProperty("EXECUTION_REQUEST_API_CANVAS").toString());
    long sleepTime = Long.parseLong(context.getProperty("SLEEP_TIME").toString());
    Map<String, Object> reqMap = setupHttpGet(context); // build the base request to consulting the Data Import Status API
    HttpGet request = (HttpGet) reqMap.get("HttpGet"); // request class method to consulting the Data Import Status API
    CloseableHttpClient httpClient = (CloseableHttpClient) reqMap.get("CloseableHttpClient");
    // The map is only a carrier for the client and request, so it is cleared once they are pulled
    // out.
    reqMap = null;
    HttpResponse response = null;
    LOG.info("STARTING MEDIATOR: max_executions_cycles: " + max_executions_cycles + ", sleepTime: " + sleepTime + ", request: " + request + ", httpClient: " + httpClient);
    // Progress 99 or above is treated as finished. Each pass polls once and then either sleeps or
    // moves to a longer wait cycle.
    while (progress < 99) {
      LOG.info("Progress: " + progress);
      try {
        response = httpClient.execute(request);
        importResponse = responseToImportResponse(response.getEntity().getContent());
        progress = importResponse.getProgress();
        loopCount ++;
        if (progress < 99) {
          // loopCount starts at 1 and is raised before this test, so a cycle of N executions
          // sleeps N-2 times. For example, N=5 sleeps at counts 2, 3 and 4, and resets at 5
          // without sleeping.
          if (max_executions_cycles > loopCount) {
            LOG.info("Progress is: " + progress + ".  Sleeping " + (sleepTime/1000) + " seconds - loop count: " + loopCount + " of " + max_executions_cycles);
            Thread.sleep(sleepTime);
          } else {
            // A time-out is raised only after four resets. That makes one normal cycle plus four
            // extended cycles at most.
            if (resetCount > 4) {
              try {
                throw new Exception("Timed out waiting for Canvas to complete processing");
              } catch (Exception e) {
                context.setProperty("ERROR_EXCEPTION",e.getStackTrace());
                LOG.error(e.getStackTrace());
                HttpClientUtils.closeQuietly(httpClient);
                return false;
              }
            }
            LOG.warn("Resetting loop count for wait cycles " + (resetCount) + " - 4");
            // Wait longer for the next cycle.
            sleepTime = Long.parseLong(context.getProperty("SLEEP_TIME_EXTENDED").toString());
            resetCount++;
            loopCount = 0;
          }
        }
        // The client is closed after every poll, and a fresh client and request are built for the
        // next pass.
        httpClient.close();
        request.releaseConnection();
        reqMap = setupHttpGet(context);
        request = (HttpGet)reqMap.get("HttpGet");
        httpClient = (CloseableHttpClient)reqMap.get("CloseableHttpClient");
      } catch (Exception e) {
        if (importResponse != null) {
          importResponse.setStatus(e.getMessage());
        }
        context.setProperty("ERROR_EXCEPTION", e.getStackTrace());
        LOG.error(e.getMessage());
        HttpClientUtils.closeQuietly(httpClient);
        return false;
      }
    }
    // The email body and the update list are filled in while the warnings are read, so both are
    // stored before any error handling below.
    context.setProperty("EMAIL_BODY", createBodyEmail(context, importResponse));
    context.setProperty("LIST_ERROS_TO_UPDATE",listUpdateErrors);
    if (httpClient != null) {
      try {
        httpClient.close();
      } catch (IOException e) {
        importResponse.setStatus(e.getMessage());
        context.setProperty("ERROR_EXCEPTION", e.getStackTrace());
        LOG.error(e.getStackTrace());
        return false;
      }
    }
    // response controller for processing_errors
    if (importResponse.getProcessing_errors() != null) {
      try {
        throw new Exception(importResponse.getProcessing_errors().get(0).toString());
      } catch (Exception e) {
        importResponse.setStatus(e.getMessage());
        context.setProperty("ERROR_EXCEPTION", e.getStackTrace());
        LOG.error(e.getStackTrace().toString());
        return true;
      }
    }
    return true;
  }

  /**
   * Create the object from de Data Import Status API response
   * @param inputStream response from the API to create the object ImportResponse
   * @return result ImportResponse from the response
   * @throws IOException if an input or output exception occurred
   */
  public ImportResponse responseToImportResponse(InputStream inputStream) throws IOException {
    String output = "";
    String line = "";
    // The body is read line by line and the line breaks are dropped. This still works for JSON,
    // where newlines are only whitespace.
    BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
    try {
      while ((line = rd.readLine()) != null) {
        output = output + line;
      }
    } catch (IOException e) {
      LOG.error(e);
      throw e;
    }
    Gson gson = new Gson();
    LOG.debug(output);
    // Gson maps the JSON fields onto ImportResponse by field name.
    return gson.fromJson(output, ImportResponse.class);
  }

  /**
   * Setup HttpGet with the Canvas import status URL and access token
   * @param context WSO2 message context containing the variables to create the request
   * @return Map<String, Object> object with the Closeable HttpClient and HttpGet
   */
  private Map<String, Object> setupHttpGet(MessageContext context) {
    RequestConfig.Builder requestBuilder = RequestConfig.custom();
    // Both the connect time-out and the time to lease a pooled connection are 30 s (30 * 1000 ms).
    requestBuilder = requestBuilder.setConnectTimeout(30 * 1000);
    requestBuilder = requestBuilder.setConnectionRequestTimeout(30 * 1000);
    HttpClientBuilder builder = HttpClientBuilder.create();
    builder.setDefaultRequestConfig(requestBuilder.build());
    CloseableHttpClient httpClient = builder.build();
    // fetch url from canvas
    StringBuilder urlToPost = new StringBuilder(context.getProperty("INSTITUTION_URL_API_CANVAS").toString());
    String accessToken = context.getProperty("TOKEN_API").toString();
    String importID = context.getProperty("IMPORT_ID").toString();
    LOG.debug("urlToPost: " + urlToPost.toString());
    LOG.debug("importID: " + importID);
    // set the connection properties
    HttpGet request = new HttpGet(urlToPost + ".instructure.com/api/v1/accounts/self/sis_imports/" + importID);
    request.addHeader("Authorization", "Bearer " + accessToken);
    Map<String, Object> tempMap = new HashMap<String, Object>();
    tempMap.put("HttpGet", request);
    tempMap.put("CloseableHttpClient", httpClient);
    return tempMap;
  }

  /**
   * Build the email body with the main information about the execution of the imports
   * @param context WSO2 message context containing the information needed to create the body
   * @param importResponse object that contains the issues found in the file import in Canvas
   * @return String the email body with the complete information about the execution
   */
  public String createBodyEmail(MessageContext context, ImportResponse importResponse) {
    StringBuffer summaryEmailBody = new StringBuffer();
    summaryEmailBody.append("<font size=\"3\"><b>Execution Summary:</b></font> <br/><br/>");
    // IMPORT_ID must hold an Integer here, or the cast fails. CanvasUpload stores the "id" value
    // from the JSON reply.
    summaryEmailBody.append("Processed the following Banner to Canvas records for Institution: " + context.getProperty("INSTITUTION").toString() + " in Term: <b>" + (Integer) context.getProperty("IMPORT_ID")).append("</b><br/>");
    summaryEmailBody.append(getMessageKey(importResponse));
    LOG.debug("summaryEmailBody: " + summaryEmailBody.toString());
    return summaryEmailBody.toString();
  }

  /**
   * Generates and HTML format message key from the API response
   * @param importResponse object that contains the issues found in the file import in Canvas
   * @return String the email body with the complete information about the issues in the file
   */
  private String getMessageKey(ImportResponse importResponse) {
    String messageType = "";
    String rspDataType = "";
    String messageInfo = "";
    StringBuffer messageKey = new StringBuffer("");
    // Without data or supplied batches the message key is empty, and the email has only the
    // summary header.
    if (importResponse.getData() != null && importResponse.getData().getSupplied_batches() != null) {
      LOG.debug("importResponse.getData().getSupplied_batches(): " + importResponse.getData().getSupplied_batches());
      // Each supplied batch gets its own heading and ordered list, even when no warning matches
      // it.
      for (int i = 0; i < importResponse.getData().getSupplied_batches().size(); i++) {
        LOG.debug("importResponse.getData().getSupplied_batches().get(i): " + importResponse.getData().getSupplied_batches().get(i));
        // Appending "s" turns a supplied batch type such as "user" into "users", matching the
        // switch labels in getMessageKey(String, String). Types with no matching case add nothing
        // to the update list.
        messageType = importResponse.getData().getSupplied_batches().get(i) + "s";
        rspDataType = importResponse.getData().getSupplied_batches().get(i);
        messageKey.append("<br/><b>").append(messageType.toUpperCase()).append(":</b><br/>");
        messageKey.append("<ol>");
        LOG.debug("messageType: " + messageType);
        if (importResponse.getProcessing_warnings() != null) {
          LOG.debug("importResponse.getProcessing_warnings(): " + importResponse.getProcessing_warnings());
          for (int w = 0; w < importResponse.getProcessing_warnings().size(); w++) {
            List<String> warning = importResponse.getProcessing_warnings().get(w);
            LOG.debug("warning: " + warning);
            // Each warning is a list whose element 0 is the file name and element 1 is the
            // message. A warning belongs to this batch when its file name contains the batch type.
            if (warning.size() > 0 && warning.get(0).indexOf(rspDataType) > -1) {
              messageInfo = warning.get(1);
              LOG.debug("messageInfo: " + messageInfo);
              // Any index error from parsing is logged and the run goes on. The "<li>" and the "In
              // file" text may already have been appended by then.
              try {
                messageKey.append("<li>");
                messageKey.append("In file: " + warning.get(0) + " - ").append(getMessageKey(messageInfo, messageType));
                messageKey.append("</li>");
                LOG.debug("messageKey" + messageKey);
              } catch (Exception e) {
                LOG.error(e.getMessage() + " for - " + messageInfo);
                messageKey.append("");
              }
            }
          }
        }
        messageKey.append("</ol>");
      }
    }
    return messageKey.toString();
  }

  /**
   * Keep track of the list of error, but needed to be updated in the Canvas LMS
   * @param rspDataType response data type like user, section, course, etc..
   * @param messageInfo issue information contained in the warning under process.
   */
  private void includeErrorsForUpdate(String rspDataType, String messageInfo) {
    // Only the first space-separated token becomes the map key. A repeated token overwrites the
    // earlier entry, so each key keeps the last type seen.
    String[] arrayMessageInfo = messageInfo.split(" ");
    LOG.debug("arrayMessageInfo: " + arrayMessageInfo);
    this.listUpdateErrors.put(arrayMessageInfo[0], rspDataType.toUpperCase());
  }

  /**
   * Finds the specifics elements in order to creates the key to match with the information from SIS
   * @param warnMsg the warning from the API response
   * @param messageType Canvas data type as: user, section, course, etc...
   * @return String return the message ready to introduce in the email body.
   */
  private String getMessageKey(String warnMsg, String messageType) {
    StringBuilder messageKey = new StringBuilder("");
    StringBuilder messageKey2 = new StringBuilder("");
    switch (messageType) {
      case "users":
        if (warnMsg.indexOf("skipping") > -1) {
          // For a "skipping" warning the key runs from just after the last "claimed " (8
          // characters) up to the first apostrophe. For example, "...claimed abc123'..." gives
          // "abc123".
          messageKey.append(warnMsg.substring(warnMsg.lastIndexOf("claimed ") + 8, warnMsg.indexOf("'")));
        } else {
          // Without "skipping", the key is the last space-separated word. For example, "... user
          // 555" gives "555".
          messageKey.append(warnMsg.substring(warnMsg.lastIndexOf(" ") + 1, warnMsg.length()));
        }
        includeErrorsForUpdate(messageType, messageKey.toString());
        LOG.debug("users: ");
        LOG.debug("messageKey: " + messageKey.toString());
        break;

      case "courses":
        if (warnMsg.lastIndexOf("(course:") > -1) {
          // Skip the 9 characters of "(course: " and stop at the first " /", so the key is the
          // whole course id.
          messageKey.append(warnMsg.substring(warnMsg.lastIndexOf("(course: ") + 9, warnMsg.indexOf(" /")));
        } else {
          // With no "(course:" the key is everything after the last "course " (7 characters).
          messageKey.append(warnMsg.substring(warnMsg.lastIndexOf("course ") + 7, warnMsg.length()));
        }
        includeErrorsForUpdate(messageType, messageKey.toString());
        LOG.debug("courses: ");
        LOG.debug("messageKey: " + messageKey.toString());
        break;

      case "sections":
        if (warnMsg.lastIndexOf("in course") > -1) {
          // Skip "section " (8 characters) and stop one character before "in course", so the space
          // before it is dropped. This key only goes into the email.
          messageKey.append(warnMsg.substring(warnMsg.lastIndexOf("section ") + 8, warnMsg.lastIndexOf("in course") - 1));
        } else {
          messageKey.append(warnMsg.substring(warnMsg.lastIndexOf("section ") + 8, warnMsg.length()));
        }
        // The course part after the last "course " is what goes to the update list for sections.
        // The section key itself does not.
        messageKey2.append(warnMsg.substring(warnMsg.lastIndexOf("course ") + 7, warnMsg.length()));
        includeErrorsForUpdate(messageType, messageKey2.toString());
        LOG.debug("sections: ");
        LOG.debug("messageKey: " + messageKey.toString());
        LOG.debug("messageKey2: " + messageKey2.toString());
        break;

      case "terms":
        messageKey.append(warnMsg.substring(warnMsg.lastIndexOf(" ") + 1, warnMsg.length()));
        includeErrorsForUpdate(messageType, messageKey.toString());
        LOG.debug("terms: ");
        LOG.debug("messageKey: " + messageKey.toString());
        break;

      case "enrollments":
        if (warnMsg.lastIndexOf("User ID:") > -1) {
          // a "," after the User ID marks the end of the User ID.
          if (warnMsg.indexOf(",") > warnMsg.indexOf("User ID: ")) {
            // 9 is the length of "User ID: " and 12 is the length of "Section ID: ".
            messageKey.append(warnMsg.substring(warnMsg.indexOf("User ID: ") + 9, warnMsg.indexOf(",")));
            messageKey2.append(warnMsg.substring(warnMsg.lastIndexOf("Section ID: ") + 12, warnMsg.lastIndexOf(")")));
          } else {
            messageKey.append(warnMsg.substring(warnMsg.indexOf("User ID: ") + 9, warnMsg.indexOf(")")));
            messageKey2.append(warnMsg.substring(warnMsg.lastIndexOf("Section ID: ") + 12, warnMsg.lastIndexOf(",")));
          }
        } else if (warnMsg.lastIndexOf("user: ") > -1) {
          // 6 is the length of "user: " and 9 is the length of "section: ". The user ends at ",
          // role" and the section ends at ", user".
          messageKey.append(warnMsg.substring(warnMsg.indexOf("user: ") + 6, warnMsg.indexOf(", role")));
          messageKey2.append(warnMsg.substring(warnMsg.lastIndexOf("section: ") + 9, warnMsg.indexOf(", user")));
        } else {
          // An unrecognised layout leaves the key empty, so the update list gets "" as a key.
          messageKey.append("");
        }
        includeErrorsForUpdate(messageType, messageKey.toString());
        LOG.debug("enrollments: ");
        LOG.debug("messageKey: " + messageKey.toString());
        LOG.debug("messageKey2: " + messageKey2.toString());
        break;

      case "assignments":
        if (warnMsg.lastIndexOf("User ID:") > -1) {
          // a "," after the User ID marks the end of the User ID.
          if (warnMsg.indexOf(",") > warnMsg.indexOf("User ID: ")) {
            messageKey.append(warnMsg.substring(warnMsg.indexOf("User ID: ") + 9, warnMsg.indexOf(",")));
            messageKey2.append(warnMsg.substring(warnMsg.lastIndexOf("Section ID: ") + 12, warnMsg.lastIndexOf(")")));
          } else {
            messageKey.append(warnMsg.substring(warnMsg.indexOf("User ID: ") + 9, warnMsg.indexOf(")")));
            messageKey2.append(warnMsg.substring(warnMsg.lastIndexOf("Section ID: ") + 12, warnMsg.lastIndexOf(",")));
          }
        } else if (warnMsg.lastIndexOf("user: ") > -1) {
          messageKey.append(warnMsg.substring(warnMsg.indexOf("user: ") + 6, warnMsg.indexOf(", role")));
          messageKey2.append(warnMsg.substring(warnMsg.lastIndexOf("section: ") + 9, warnMsg.indexOf(", user")));
        } else {
          messageKey.append("");
        }
        includeErrorsForUpdate(messageType, messageKey.toString());
        LOG.debug("assignments: ");
        LOG.debug("messageKey: " + messageKey.toString());
        LOG.debug("messageKey2: " + messageKey2.toString());
        break;

      default:
        break;
    }
    return messageKey.toString();
  }
}
