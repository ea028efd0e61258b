// Stand-in for the upstream account service, which is not rebuilt: a small HTTP server on
// 127.0.0.1 that serves the service configuration (pointing at itself), refuses every licence
// call, stores uploaded logs, and checks sign-ins against its own setting.
// Settings (system properties): account.port (18080), account.login and account.password (the
// only credentials it accepts; none by default), account.logs (folder for uploaded logs).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class AccountService {
  private final HttpServer server;
  private final File logsFolder;

  public AccountService(int port, String login, String password, File logsFolder) throws IOException {
    this.logsFolder = logsFolder;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/config.xml", exchange -> answer(exchange, 200, "application/xml",
      "<config>" +
      "<url type=\"auth\" value=\"" + base + "/auth\" enabled=\"true\"/>" +
      "<url type=\"license\" value=\"" + base + "\" enabled=\"true\"/>" +
      "<url type=\"account_info\" value=\"" + base + "/account\" enabled=\"true\"/>" +
      "<oauth><clientId>license-server</clientId><scope>openid</scope>" +
      "<tokenEndpoint>" + base + "/oauth/token</tokenEndpoint><authEndpoint>" + base + "/oauth/authorize</authEndpoint>" +
      "<providers><provider name=\"account\" viaProvider=\"account\"/></providers></oauth>" +
      "</config>"));
    server.createContext("/auth", exchange -> {
      Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      boolean accepted = login != null && login.equals(form.get("username")) && password != null && password.equals(form.get("password"));
      if (accepted) answer(exchange, 200, "text/plain", "user-" + login);
      else answer(exchange, 401, "text/plain", "Wrong username or password");
    });
    server.createContext("/rpc/", exchange ->
      answer(exchange, 403, "text/plain", "The account service stand-in refuses licence calls"));
    server.createContext("/server/upload-logs", exchange -> {
      if (!"PUT".equals(exchange.getRequestMethod())) {
        answer(exchange, 405, "text/plain", "PUT the logs");
        return;
      }
      Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
      String uid = query.getOrDefault("uid", "").replaceAll("[^A-Za-z0-9_-]", "_");
      Files.createDirectories(logsFolder.toPath());
      File file = new File(logsFolder, (uid.isEmpty() ? "unregistered" : uid) + "-" + System.currentTimeMillis() + ".log");
      Files.write(file.toPath(), exchange.getRequestBody().readAllBytes());
      answer(exchange, 200, "text/plain", file.getName());
    });
    server.createContext("/", exchange -> answer(exchange, 404, "text/plain", "Not found"));
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public File getLogsFolder() {
    return logsFolder;
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private static Map<String, String> parseForm(String text) {
    Map<String, String> result = new HashMap<>();
    if (text == null) return result;
    for (String pair : text.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return result;
  }

  private static void answer(HttpExchange exchange, int code, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    AccountService service = new AccountService(Integer.getInteger("account.port", 18080), System.getProperty("account.login"),
                                                System.getProperty("account.password"), new File(System.getProperty("account.logs", "account-logs")));
    service.start();
    System.out.println("Account service stand-in on http://127.0.0.1:" + service.getPort() + "/config.xml");
  }
}
