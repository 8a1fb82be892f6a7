package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardOpenOption.APPEND;
import static java.nio.file.StandardOpenOption.CREATE;

/**
 * Stand-in for the carrier's SMS gateway, which can't be had here. It takes the form POST of
 * SMSSender on localhost, refuses with HTTP 400 a recipient that is not a phone number or an empty
 * text, and otherwise appends the message to an outbox file, prints it and answers 200 with a
 * message id. Start it with: java stubs/gateway/SmsGateway.java [outbox file]
 */
public class SmsGateway {

    private final HttpServer server;
    private final Path outbox;
    private int lastId;

    public SmsGateway(int port, Path outbox) throws IOException {
        this.outbox = outbox;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sms", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], UTF_8) : "");
        }
        String to = form.getOrDefault("to", "");
        String text = form.getOrDefault("text", "");
        int status = 400;
        String answer;
        if (!to.matches("\\+?[0-9]+")) {
            answer = "Not a phone number: '" + to + "'";
        } else if (text.isEmpty()) {
            answer = "Empty text";
        } else {
            status = 200;
            answer = "Message id " + ++lastId;
            String line = answer + " to " + to + ": " + text;
            Files.writeString(outbox, line + System.lineSeparator(), UTF_8, CREATE, APPEND);
            System.out.println(line);
        }
        byte[] body = answer.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new SmsGateway(8787, Path.of(args.length > 0 ? args[0] : "outbox.txt"));
        System.out.println("SMS gateway stand-in listening on http://localhost:8787/sms");
    }
}
