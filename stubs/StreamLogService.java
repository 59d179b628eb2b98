// Stand-in for the stream log REST service (http://stream-log.example:9600/rest/log/stream), which
// has no package: it takes POST /rest/log/stream and writes each record it receives as one line to
// standard output. Run with: java stubs/StreamLogService.java
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StreamLogService {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(9600), 0);
        server.createContext("/rest/log/stream", exchange -> {
            boolean post = exchange.getRequestMethod().equals("POST");
            if (post) {
                String record = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println(record.replace("\n", " "));
            }
            exchange.sendResponseHeaders(post ? 200 : 405, -1);
            exchange.close();
        });
        server.start();
    }
}
