// Stand-in for the Canvas LMS SIS import API, for trying the mediators on this machine: it is not
// Canvas. It serves only the two calls that the mediators make, on any path prefix, and imports the
// CSV into an in-memory store that lasts while it runs.
// Start: java stubs/CanvasStub.java PORT TOKEN [ms per row]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CanvasStub {

  private static final Pattern IMPORTS = Pattern.compile(".*/api/v1/accounts/self/sis_imports(?:/(\\d+))?");
  private static final AtomicInteger nextId = new AtomicInteger(1);
  private static final Map<Integer, Import> imports = new ConcurrentHashMap<>();
  // the store, shared by all imports: user_id -> login_id, login_id -> user_id, course_id -> name,
  // section_id -> course_id, term_id -> name
  private static final Map<String, String> users = new HashMap<>();
  private static final Map<String, String> logins = new HashMap<>();
  private static final Map<String, String> courses = new HashMap<>();
  private static final Map<String, String> sections = new HashMap<>();
  private static final Map<String, String> terms = new HashMap<>();
  private static String token;
  private static long pause;

  public static void main(String[] args) throws IOException {
    token = args[1];
    pause = args.length > 2 ? Long.parseLong(args[2]) : 0;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", CanvasStub::handle);
    server.start();
    System.out.println("Canvas stand-in on http://localhost:" + args[0] + "/");
  }

  private static void handle(HttpExchange exchange) throws IOException {
    Matcher path = IMPORTS.matcher(exchange.getRequestURI().getPath());
    String method = exchange.getRequestMethod();
    // a POST creates an import and takes no id; a GET reads the import whose id ends the path
    if (!path.matches() || (path.group(1) == null) != method.equals("POST")) {
      reply(exchange, 404, "{\"errors\":[{\"message\":\"not found\"}]}");
    } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      reply(exchange, 401, "{\"errors\":[{\"message\":\"Invalid access token.\"}]}");
    } else if (path.group(1) != null) {
      Import found = imports.get(Integer.parseInt(path.group(1)));
      reply(exchange, found == null ? 404 : 200, found == null ? "{\"errors\":[{\"message\":\"no such import\"}]}" : found.toJson());
    } else {
      String query = exchange.getRequestURI().getQuery();
      Matcher type = Pattern.compile("import_type=([^&]*)").matcher(query == null ? "" : query);
      Import created = new Import(nextId.getAndIncrement(), type.find() ? type.group(1) : "instructure_csv");
      imports.put(created.id, created);
      String[] file = attachment(exchange);
      reply(exchange, 200, created.toJson());
      new Thread(() -> created.run(file[0], file[1])).start();
    }
  }

  /** The file name and text of the multipart part "attachment", or an empty file. */
  private static String[] attachment(HttpExchange exchange) throws IOException {
    String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
    // Only a multipart part named attachment is read, and only as CSV text; unlike Canvas, which
    // also takes the file as the raw request body and as a zip of several CSV files, this stub
    // gives an empty file for a raw body and reads a zip as garbled text, so each import carries
    // at most one batch.
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]*)\"?.*", "$1");
    for (String part : body.split(Pattern.quote(boundary))) {
      int end = part.indexOf("\r\n\r\n");
      if (end > 0 && part.substring(0, end).contains("name=\"attachment\"")) {
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, end));
        String text = part.substring(end + 4).replaceAll("\r\n$", "");
        return new String[] {name.find() ? name.group(1) : "attachment.csv",
            new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)};
      }
    }
    return new String[] {"attachment.csv", ""};
  }

  private static void reply(HttpExchange exchange, int status, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static String quote(String text) {
    StringBuilder quoted = new StringBuilder("\"");
    for (char c : text.toCharArray()) {
      quoted.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
    }
    return quoted.append('"').toString();
  }

  /** One SIS import: its state, and the CSV rows applied to the store one by one. */
  static class Import {
    final int id;
    final String importType;
    String state = "created";
    int progress;
    final List<String> batches = new ArrayList<>();
    final List<String[]> warnings = new ArrayList<>();
    final List<String[]> errors = new ArrayList<>();

    Import(int id, String importType) {
      this.id = id;
      this.importType = importType;
    }

    void run(String fileName, String csv) {
      List<String> lines = new ArrayList<>(Arrays.asList(csv.split("\r?\n")));
      lines.removeIf(String::isBlank);
      List<String> header = lines.isEmpty() ? List.of() : Arrays.asList(fields(lines.remove(0)));
      String batch = header.contains("user_id") && header.contains("login_id") ? "user"
          : header.contains("user_id") && header.contains("role") ? "enrollment"
          : header.contains("course_id") && header.contains("short_name") ? "course"
          : header.contains("section_id") && header.contains("course_id") ? "section"
          : header.contains("term_id") && header.contains("name") ? "term" : null;
      synchronized (this) {
        if (batch == null) {
          errors.add(new String[] {fileName, "The header names no known batch: " + String.join(",", header)});
          state = "failed_with_messages";
          progress = 100;
          return;
        }
        batches.add(batch);
        state = "importing";
      }
      for (int row = 0; row < lines.size(); row++) {
        String[] values = fields(lines.get(row));
        Map<String, String> record = new HashMap<>();
        for (int column = 0; column < header.size(); column++) {
          record.put(header.get(column), column < values.length ? values[column] : "");
        }
        String warning;
        synchronized (CanvasStub.class) {
          warning = apply(batch, record);
        }
        sleep();
        synchronized (this) {
          if (warning != null) {
            warnings.add(new String[] {fileName, warning});
          }
          progress = (row + 1) * 100 / lines.size();
        }
      }
      synchronized (this) {
        progress = 100;
        state = warnings.isEmpty() ? "imported" : "imported_with_messages";
      }
    }

    /** Applies one row to the store, or returns the warning that skips it. */
    private static String apply(String batch, Map<String, String> row) {
      String userId = row.get("user_id");
      switch (batch) {
        case "user":
          String owner = logins.get(row.get("login_id"));
          if (owner != null && !owner.equals(userId)) {
            return "User " + owner + " has already claimed " + userId + "'s login_id " + row.get("login_id") + ", skipping";
          }
          logins.remove(users.get(userId));
          users.put(userId, row.get("login_id"));
          logins.put(row.get("login_id"), userId);
          return null;
        case "course":
          courses.put(row.get("course_id"), row.get("short_name"));
          String term = row.getOrDefault("term_id", "");
          return term.isEmpty() || terms.containsKey(term) ? null
              : "Unknown term " + term + " (course: " + row.get("course_id") + " / " + row.get("short_name") + ")";
        case "section":
          if (!courses.containsKey(row.get("course_id"))) {
            return "Unknown course for section " + row.get("section_id") + " in course " + row.get("course_id");
          }
          sections.put(row.get("section_id"), row.get("course_id"));
          return null;
        case "term":
          if (row.get("name").isEmpty()) {
            return "No name given for term " + row.get("term_id");
          }
          terms.put(row.get("term_id"), row.get("name"));
          return null;
        default:
          String sectionId = row.getOrDefault("section_id", "");
          return users.containsKey(userId) && sections.containsKey(sectionId) ? null
              : "Unknown user or section for enrollment (Course ID: " + row.getOrDefault("course_id", "")
                  + ", Section ID: " + sectionId + ", User ID: " + userId + ")";
      }
    }

    private static String[] fields(String line) {
      String[] values = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
      for (int i = 0; i < values.length; i++) {
        values[i] = values[i].trim().replaceAll("^\"|\"$", "").replace("\"\"", "\"");
      }
      return values;
    }

    private static void sleep() {
      try {
        Thread.sleep(pause);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }

    synchronized String toJson() {
      StringBuilder json = new StringBuilder("{\"id\":" + id + ",\"workflow_state\":" + quote(state) + ",\"progress\":" + progress);
      json.append(",\"data\":{\"import_type\":").append(quote(importType)).append(",\"supplied_batches\":[");
      json.append(String.join(",", batches.stream().map(CanvasStub::quote).toArray(String[]::new))).append("]}");
      json.append(",\"processing_warnings\":").append(pairs(warnings));
      if (!errors.isEmpty()) {
        json.append(",\"processing_errors\":").append(pairs(errors));
      }
      return json.append("}").toString();
    }

    private static String pairs(List<String[]> messages) {
      List<String> pairs = new ArrayList<>();
      for (String[] message : messages) {
        pairs.add("[" + quote(message[0]) + "," + quote(message[1]) + "]");
      }
      return "[" + String.join(",", pairs) + "]";
    }
  }
}
