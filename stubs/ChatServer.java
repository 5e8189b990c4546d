// Stand-in for Slack's incoming webhooks and Telegram's Bot API (sendMessage); it prints each
// message it takes. Run: java stubs/ChatServer.java PORT   (listens on 127.0.0.1)
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.util.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ChatServer {

    static int messageId = 0;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // Slack: a JSON body whose field "text" is the message.
        server.createContext("/slack", exchange -> {
            Matcher text = Pattern.compile("\"text\"\\s*:\\s*\"((\\\\.|[^\"\\\\])+)\"").matcher(read(exchange));
            if (!text.find()) {
                answer(exchange, 400, "no_text");
                return;
            }
            System.out.println("Slack:\n" + unescape(text.group(1)));
            answer(exchange, 200, "ok");
        });
        // Telegram: /bot<token>/sendMessage with the form fields chat_id and text.
        server.createContext("/bot", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String field : read(exchange).split("&")) {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], UTF_8), URLDecoder.decode(pair.length > 1 ? pair[1] : "", UTF_8));
            }
            String text = form.getOrDefault("text", "");
            if (text.isEmpty()) {
                // Telegram's own reply here also carries error_code 400. This stub accepts any bot
                // token and chat_id, where Telegram rejects unknown ones.
                answer(exchange, 400, "{\"ok\":false,\"description\":\"Bad Request: message text is empty\"}");
                return;
            }
            System.out.println("Telegram to " + form.get("chat_id") + ":\n" + text);
            // Telegram returns chat.id as a number and adds fields such as date; the stub quotes
            // whatever chat_id was sent.
            answer(exchange, 200, "{\"ok\":true,\"result\":{\"message_id\":" + ++messageId
                    + ",\"chat\":{\"id\":" + quote(form.get("chat_id")) + "},\"text\":" + quote(text) + "}}");
        });
        server.start();
    }

    static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), UTF_8);
    }

    static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // Undoes a JSON string's escapes.
    static String unescape(String s) {
        return Pattern.compile("\\\\(u(....)|.)").matcher(s).replaceAll(e -> {
            int k = "bfnrt".indexOf(e.group(1));
            char c = e.group(2) != null ? (char) Integer.parseInt(e.group(2), 16) : k < 0 ? e.group(1).charAt(0) : "\b\f\n\r\t".charAt(k);
            return Matcher.quoteReplacement("" + c);
        });
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(s).toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : "" + c);
        }
        return out.append('"').toString();
    }
}
