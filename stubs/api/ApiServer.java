// Stand-in for the app's API server (HttpUtils.APIUrl): run as `java stubs/api/ApiServer.java <port>`,
// listens on 127.0.0.1, prints the mobile_id and mobile_type of each welcome message and answers 200.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ApiServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && (kv[0].equals("mobile_id") || kv[0].equals("mobile_type"))) {
                    line.append(" ").append(kv[0]).append("=").append(URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            System.out.println(line);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("API stand-in on http://127.0.0.1:" + args[0] + "/v1");
    }
}
