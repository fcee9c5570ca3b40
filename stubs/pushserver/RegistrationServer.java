/*
 * Stand-in for the push registration server that LWC2dmReceiver posts to, which is the app
 * maker's and can't be had. A small HTTP server on the loopback address: it takes the form POST
 * of a registration (device, os, isDev, token, app, appVer), keeps each one, and answers "OK",
 * or a line with "error" when the token is missing.
 *
 * Start it with: java -cp target/classes pushserver.RegistrationServer [port]
 * and point the app at it with -Dphotomash.c2dm.url=http://127.0.0.1:<port>/android/index.php
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegistrationServer implements HttpHandler {

    private final HttpServer server;
    private final List<Map<String, String>> registrations =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public RegistrationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The address to hand the app as its registration URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/android/index.php";
    }

    public List<Map<String, String>> registrations() {
        return registrations;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        Map<String, String> form = new HashMap<String, String>();
        for (String field : body.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(field.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
            }
        }
        String answer;
        if (form.get("token") == null || form.get("token").isEmpty()) {
            answer = "error: no token\n";
        } else {
            registrations.add(form);
            answer = "OK\n";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        RegistrationServer server = new RegistrationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("registration server at " + server.url());
    }
}
