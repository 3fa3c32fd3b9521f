/*
 * Serves canned HTTP responses for the tests with the JDK's built-in server, keyed by path. It
 * records every request so tests can count calls and inspect request bodies.
 */
package com.solmevia.client;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on 127.0.0.1 for the tests: it answers each path with the status and body that
 * the test set for it (404 for any other path) and records every request as "path?query body".
 */
class LocalServer {
  final List<String> requests = new CopyOnWriteArrayList<String>();
  private final Map<String, Object[]> mResponses = new ConcurrentHashMap<String, Object[]>();
  private final HttpServer mServer;

  LocalServer() throws IOException {
    // Port 0 lets the system pick a free port; url reads back the port it chose.
    mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    mServer.createContext("/", exchange -> {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      IoUtils.copyStream(exchange.getRequestBody(), body);
      // The lookup uses the path without its query string, so one response serves every query.
      Object[] response = mResponses.getOrDefault(exchange.getRequestURI().getPath(),
          new Object[] {404, new byte[0]});
      requests.add(exchange.getRequestURI() + " " + body.toString("UTF-8"));
      byte[] bytes = (byte[]) response[1];
      // -1 tells HttpServer that no body follows, which is how an empty body is sent.
      exchange.sendResponseHeaders((Integer) response[0], bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    mServer.start();
  }

  void respond(String path, int status, String body) {
    respond(path, status, body.getBytes(StandardCharsets.UTF_8));
  }

  void respond(String path, int status, byte[] body) {
    mResponses.put(path, new Object[] {status, body});
  }

  String url(String path) {
    return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
  }

  /** The requests made to a path so far. */
  long count(String path) {
    // This is a prefix match, so "/api/questions" also counts requests that carry a query string.
    return requests.stream().filter(request -> request.startsWith(path)).count();
  }

  void stop() {
    // 0 stops the server without waiting for exchanges in progress.
    mServer.stop(0);
  }
}
