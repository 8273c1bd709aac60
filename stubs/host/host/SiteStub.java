/*
 * Stand-in for the outside servers the app talks to: the config server (config.example) and the
 * site hosts it names. The JVM's HTTP proxy settings (http.proxyHost/http.proxyPort, set for the
 * tests in pom.xml) send every http:// request to it, so the app keeps its URLs.
 * On the config server it serves the host list it is given at /<mark> (404 elsewhere); on a site host
 * it counts /install, serves the bytes it is given under /download/, echoes /echo (method, content
 * type, headers X-*, body) and answers any other path with a page naming the host and path.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SiteStub implements AutoCloseable {
    private static final String CONFIG_HOST = "config.example";

    private final HttpServer server;
    private final String mark;
    private final String hosts;
    public final AtomicInteger installs = new AtomicInteger();
    public byte[] download = new byte[0];

    public SiteStub(String mark, String hosts) throws IOException {
        this.mark = mark;
        this.hosts = hosts;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        byte[] answer;
        if (CONFIG_HOST.equals(host)) {
            code = path.equals("/" + mark) ? 200 : 404;
            answer = text(code == 200 ? hosts : "");
        } else if (path.equals("/install")) {
            answer = text("" + installs.incrementAndGet());
        } else if (path.startsWith("/download/")) {
            answer = download;
        } else if (path.equals("/echo")) {
            StringBuilder echo = new StringBuilder(exchange.getRequestMethod());
            echo.append(' ').append(exchange.getRequestHeaders().getFirst("Content-Type"));
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                if (header.getKey().startsWith("X-")) {
                    echo.append(' ').append(header.getKey()).append('=').append(header.getValue().get(0));
                }
            }
            answer = text(echo.append(' ').append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).toString());
        } else {
            answer = text("<html><body>" + host + path + "</body></html>");
        }
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
