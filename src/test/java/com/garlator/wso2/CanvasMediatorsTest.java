/*
 * Runs the upload and status mediators against a fake Canvas, served by the JDK HttpServer on a
 * loopback port, inside a Synapse message context built from a bare Axis2 configuration. Each test
 * queues JSON answers in replies, calls mediate on CanvasUpload or CanvasStatus, then checks the
 * requests the server recorded and the properties left on the context. The server is started
 * before and stopped after every test. JUnit makes a new instance for each test, so replies and
 * requests start empty every time.
 */
package com.garlator.wso2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs both mediators with a Synapse message context against a fake Canvas on a loopback port.
 */
public class CanvasMediatorsTest {

  private HttpServer canvas;
  /**
   * Read by context() when it builds the base URL, so it must hold the right port before a context
   * is made; uploadClosesItsConnection overwrites it to send the upload to its own ServerSocket.
   */
  private int port;
  // replies of the fake Canvas in turn; the last one repeats
  private final Deque<String> replies = new ArrayDeque<>();
  // "METHOD path Authorization-header body" of each request the fake Canvas got
  private final List<String> requests = new ArrayList<>();

  @Before
  public void startCanvas() throws Exception {
    // Port 0 lets the system pick a free port and backlog 0 asks for the default; the port
    // actually bound is read back after start.
    canvas = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    canvas.createContext("/", exchange -> {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + auth + " "
          + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // A request with no Authorization header always gets 401 with a Canvas-style error, whatever
      // is queued. Otherwise replies are taken in turn while more than one is left, and the last
      // is only peeked, so it answers every later request: with 10, 60 and 100 queued, requests
      // one to three get those and a fourth gets 100 again.
      String reply = auth == null ? "{\"errors\":[{\"message\":\"Invalid access token.\"}]}"
          : replies.size() > 1 ? replies.poll() : replies.peek();
      byte[] body = reply.getBytes(StandardCharsets.UTF_8);
      // The length passed is the byte count of the UTF-8 body, which can differ from the string
      // length.
      exchange.sendResponseHeaders(auth == null ? 401 : 200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    canvas.start();
    port = canvas.getAddress().getPort();
  }

  @After
  public void stopCanvas() {
    canvas.stop(0);
  }

  /**
   * Sets the properties the mediators are given in these tests; IMPORT_ID is an Integer or null,
   * and the rest are strings.
   */
  private MessageContext context(String token, Integer importId) throws Exception {
    ConfigurationContext configurationContext = new ConfigurationContext(new AxisConfiguration());
    SynapseConfiguration synapseConfiguration = new SynapseConfiguration();
    MessageContext context = new Axis2MessageContext(configurationContext.createMessageContext(), synapseConfiguration,
        new Axis2SynapseEnvironment(configurationContext, synapseConfiguration));
    // The base ends in /school, yet the assertions expect paths starting
    // /school.instructure.com/api/v1/, so the host suffix the mediator appends lands in the path
    // and the request still reaches this loopback server.
    context.setProperty("INSTITUTION_URL_API_CANVAS", "http://localhost:" + port + "/school");
    context.setProperty("TOKEN_API", token);
    context.setProperty("INSTITUTION", "Garlator College");
    context.setProperty("IMPORT_ID", importId);
    context.setProperty("EXECUTION_REQUEST_API_CANVAS", "3");
    context.setProperty("SLEEP_TIME", "2");
    context.setProperty("SLEEP_TIME_EXTENDED", "3");
    return context;
  }

  private MessageContext upload(String token) throws Exception {
    File csv = File.createTempFile("users", ".csv");
    // The temp file is removed only when the JVM exits, not when the test ends.
    csv.deleteOnExit();
    Files.write(csv.toPath(), "user_id,login_id,status\nU1,jdoe,active\n".getBytes(StandardCharsets.UTF_8));
    MessageContext context = context(token, null);
    context.setProperty("DESTINATION_FOLDER", csv.getParent());
    context.setProperty("FILE_NAME", csv.getName());
    // Queued last, so this created reply answers the upload and anything after it; in
    // uploadClosesItsConnection it goes unused because the upload is sent to another port.
    replies.add("{\"id\":42,\"workflow_state\":\"created\",\"progress\":0}");
    // Success is expected exactly when the token is non-empty; with an empty token the request
    // arrives without an Authorization header and gets 401.
    assertEquals(!token.isEmpty(), new CanvasUpload().mediate(context));
    return context;
  }

  @Test
  public void uploadPostsTheCsvAndKeepsTheImportId() throws Exception {
    MessageContext context = upload("secret");
    String request = requests.get(0);
    // The recorded line is method, path, Authorization header and body, so this one check covers
    // the verb, the URL and the bearer token.
    assertTrue(request, request.startsWith("POST /school.instructure.com/api/v1/accounts/self/sis_imports Bearer secret "));
    assertTrue(request, request.contains("name=\"attachment\""));
    assertTrue(request, request.contains("U1,jdoe,active"));
    // assertEquals boxes the literal to Integer, so the property must be the Integer 42, not a
    // Long or a String.
    assertEquals(42, context.getProperty("IMPORT_ID"));
    assertNull(context.getProperty("ERROR_EXCEPTION"));
  }

  @Test
  public void uploadClosesItsConnection() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // answers one upload, then tells whether the client closed the connection
      FutureTask<Boolean> closed = new FutureTask<>(() -> {
        try (Socket socket = server.accept()) {
          // The canned response goes out before the request is read; Content-Length 8 is the byte
          // length of {"id":1}, so the client can finish reading without the connection closing.
          socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 8\r\n\r\n{\"id\":1}".getBytes(StandardCharsets.US_ASCII));
          socket.setSoTimeout(5000);
          // Drains the request until end of stream, which comes only when the client closes its
          // side; five seconds without a byte ends in the timeout and false.
          while (socket.getInputStream().read() != -1) {
          }
          return true;
        } catch (SocketTimeoutException e) {
          return false;
        }
      });
      // The task runs on its own thread so accept does not block the upload; closed.get() later
      // waits for its answer.
      new Thread(closed).start();
      port = server.getLocalPort();
      upload("secret");
      assertTrue("the upload left its connection open", closed.get());
    }
  }

  @Test
  public void uploadWithoutTokenIsRefused() throws Exception {
    MessageContext context = upload("");
    // A null header is concatenated as the text null, so this shows the upload went out with no
    // Authorization header.
    assertTrue(requests.get(0), requests.get(0).contains(" null "));
    assertNull(context.getProperty("IMPORT_ID"));
    assertNotNull(context.getProperty("ERROR_EXCEPTION"));
  }

  @Test
  public void statusPollsUntilTheImportIsDone() throws Exception {
    replies.add("{\"id\":7,\"progress\":10}");
    replies.add("{\"id\":7,\"progress\":60}");
    replies.add("{\"id\":7,\"progress\":100,\"data\":{\"supplied_batches\":[\"user\"]}}");
    MessageContext context = context("secret", 7);
    assertTrue(new CanvasStatus().mediate(context));
    // Exactly three requests means polling stopped at the first reply with progress 100.
    assertEquals(3, requests.size());
    assertTrue(requests.get(2), requests.get(2).startsWith("GET /school.instructure.com/api/v1/accounts/self/sis_imports/7 Bearer secret"));
    // With no warnings the USERS list is empty; the 7 after Term equals the IMPORT_ID given to
    // context().
    assertEquals("<font size=\"3\"><b>Execution Summary:</b></font> <br/><br/>Processed the following Banner to Canvas records"
        + " for Institution: Garlator College in Term: <b>7</b><br/><br/><b>USERS:</b><br/><ol></ol>", context.getProperty("EMAIL_BODY"));
    // Map equality compares entries, so any empty Map passes.
    assertEquals(new HashMap<>(), context.getProperty("LIST_ERROS_TO_UPDATE"));
    assertNull(context.getProperty("ERROR_EXCEPTION"));
  }

  @Test
  public void statusTimesOutWhenTheImportNeverFinishes() throws Exception {
    replies.add("{\"id\":7,\"progress\":10}");
    MessageContext context = context("secret", 7);
    // The one queued reply repeats forever, so progress never reaches 100; the mediator is
    // expected to give up, return false and set ERROR_EXCEPTION without writing EMAIL_BODY.
    assertFalse(new CanvasStatus().mediate(context));
    assertNotNull(context.getProperty("ERROR_EXCEPTION"));
    assertNull(context.getProperty("EMAIL_BODY"));
  }

  @Test
  public void statusReportsTheKeysOfEachWarningLayout() throws Exception {
    replies.add("{\"progress\":100,\"data\":{\"supplied_batches\":[\"user\",\"course\",\"section\",\"term\",\"enrollment\"]},"
        + "\"processing_warnings\":["
        + "[\"users.csv\",\"User U1 has already claimed U2's login_id jdoe, skipping\"],"
        + "[\"users.csv\",\"No login_id given for user U3\"],"
        + "[\"courses.csv\",\"Unknown term T9 (course: C101 / Biology 101)\"],"
        + "[\"courses.csv\",\"Unknown term T9 for course C102\"],"
        + "[\"sections.csv\",\"Unknown course for section S1 in course C103\"],"
        + "[\"terms.csv\",\"No name given for term T1\"],"
        + "[\"enrollments.csv\",\"Unknown user (Course ID: C101, Section ID: S1, User ID: U4)\"],"
        + "[\"enrollments.csv\",\"Unknown section (User ID: U5, Section ID: S2)\"],"
        + "[\"enrollments.csv\",\"Bad role (section: S3, user: U6, role: boss)\"]]}");
    // The first reply is polled off, leaving this one to answer every later request, including
    // those of the second run.
    replies.add("{\"progress\":100,\"data\":{\"supplied_batches\":[\"user\"]}}");
    MessageContext context = context("secret", 7);
    CanvasStatus status = new CanvasStatus();
    assertTrue(status.mediate(context));
    // Each warning adds one id under its batch heading, picked by message layout: for a claimed
    // login it is the second user, U2, and for an enrollment it is the User ID.
    assertTrue(((String) context.getProperty("EMAIL_BODY")).endsWith("<br/><b>USERS:</b><br/><ol>"
        + "<li>In file: users.csv - U2</li><li>In file: users.csv - U3</li></ol>"
        + "<br/><b>COURSES:</b><br/><ol><li>In file: courses.csv - C101</li><li>In file: courses.csv - C102</li></ol>"
        + "<br/><b>SECTIONS:</b><br/><ol><li>In file: sections.csv - S1</li></ol>"
        + "<br/><b>TERMS:</b><br/><ol><li>In file: terms.csv - T1</li></ol>"
        + "<br/><b>ENROLLMENTS:</b><br/><ol><li>In file: enrollments.csv - U4</li>"
        + "<li>In file: enrollments.csv - U5</li><li>In file: enrollments.csv - U6</li></ol>"));
    Map<String, String> update = new HashMap<>();
    update.put("U2", "USERS");
    update.put("U3", "USERS");
    update.put("C101", "COURSES");
    update.put("C102", "COURSES");
    // For the section warning the map keeps the course id C103 while EMAIL_BODY lists the section
    // S1, so the two outputs can name different ids for one warning.
    update.put("C103", "SECTIONS");
    update.put("T1", "TERMS");
    update.put("U4", "ENROLLMENTS");
    update.put("U5", "ENROLLMENTS");
    update.put("U6", "ENROLLMENTS");
    assertEquals(update, context.getProperty("LIST_ERROS_TO_UPDATE"));
    assertNull(context.getProperty("ERROR_EXCEPTION"));
    // the next import through the same mediator has no warnings, so nothing to update
    MessageContext next = context("secret", 8);
    // Reusing the instance checks that the nine entries from the first run are not carried into
    // this one.
    assertTrue(status.mediate(next));
    assertEquals(new HashMap<>(), next.getProperty("LIST_ERROS_TO_UPDATE"));
  }

  @Test
  public void processingErrorsSetTheErrorButFinishTheReport() throws Exception {
    replies.add("{\"progress\":100,\"data\":{\"supplied_batches\":[\"user\"]},"
        + "\"processing_errors\":[[\"users.csv\",\"Unknown CSV layout\"]]}");
    MessageContext context = context("secret", 7);
    // A processing error still counts as a finished import: mediate returns true, and both
    // ERROR_EXCEPTION and EMAIL_BODY are set.
    assertTrue(new CanvasStatus().mediate(context));
    assertNotNull(context.getProperty("ERROR_EXCEPTION"));
    assertNotNull(context.getProperty("EMAIL_BODY"));
  }
}
