package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in (stubs/) for the programme server and the media host, on loopback only. From a folder:
 * /media/NAME serves media/NAME; /programmes?rid=R&amp;date=D answers from programmes.json (channel,
 * then date, then that day's list) as {"code":0,"data":[...]}, or code 1 with no data when the file
 * has none; /hold/... never answers until the server stops, like a stalled host.
 */
public class ProgrammeServer {
  private final HttpServer http;
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final CountDownLatch stopped = new CountDownLatch(1);
  private final Path folder;
  /** Programme requests answered so far. */
  public final AtomicInteger programmeRequests = new AtomicInteger();

  public ProgrammeServer(Path folder) throws IOException {
    this.folder = folder;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.setExecutor(executor);
    http.createContext("/media/", this::media);
    http.createContext("/programmes", this::programmes);
    http.createContext("/hold/", exchange -> {
      try {
        stopped.await();
      } catch (InterruptedException ignored) {
        // stopping
      }
      exchange.close();
    });
    http.start();
  }

  public String url() {
    return "http://localhost:" + http.getAddress().getPort();
  }

  public void stop() {
    stopped.countDown();
    http.stop(0);
    executor.shutdownNow();
  }

  private void media(HttpExchange exchange) throws IOException {
    Path file = folder.resolve("media").resolve(exchange.getRequestURI().getPath().substring(7)).normalize();
    if (!file.startsWith(folder.resolve("media")) || !Files.isRegularFile(file)) {
      send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
    } else {
      send(exchange, 200, Files.readAllBytes(file));
    }
  }

  private void programmes(HttpExchange exchange) throws IOException {
    programmeRequests.incrementAndGet();
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
          kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    JsonObject all = JsonParser.parseString(Files.readString(folder.resolve("programmes.json"))).getAsJsonObject();
    JsonElement channel = all.get(query.getOrDefault("rid", ""));
    JsonElement day = channel == null ? null : channel.getAsJsonObject().get(query.getOrDefault("date", ""));
    JsonObject answer = new JsonObject();
    answer.addProperty("code", day == null ? 1 : 0);
    if (day != null) answer.add("data", day);
    send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
