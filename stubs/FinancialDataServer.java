// Stand-in for the financial data server behind financialGrab.php: a small HTTP server that reads
// a rates table (one CODE,rate a line, units of the currency per US dollar) and answers a GET
// with XML holding a code and a rate element for each currency.
// Usage: FinancialDataServer <rates table> <port>
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

public class FinancialDataServer {

  public static HttpServer start(String table, int port) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/Academia/Nature/Midterm/financialGrab.php", exchange -> {
      StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<rates>\n");
      for(String line : Files.readAllLines(Paths.get(table), StandardCharsets.UTF_8)) {
        String[] cells = line.trim().split(",");
        if(cells.length == 2) {
          xml.append("  <currency><code>").append(cells[0].trim()).append("</code><rate>")
             .append(cells[1].trim()).append("</rate></currency>\n");
        }
      }
      byte[] body = xml.append("</rates>\n").toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
      exchange.sendResponseHeaders(200, body.length);
      try(OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    start(args[0], Integer.parseInt(args[1]));
    System.out.println("Serving " + args[0] + " on port " + args[1]);
  }
}
