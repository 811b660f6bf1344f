// Stand-in for the relay backend, which is not rebuilt: a "translation" is the text marked with its direction,
// a call's transcript its length. Run: java stubs/RelayServer.java PORT [MINUTES] [DAILY_LIMIT]
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.*;
import java.time.LocalDate;
import java.util.*;
import java.util.regex.*;

public class RelayServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args.length > 1 ? Double.parseDouble(args[1]) : 60, args.length > 2 ? Integer.parseInt(args[2]) : 100);
    }

    // Per device: minutes left (a new one gets the allowance), translations today.
    public static HttpServer start(int port, double allowance, int dailyLimit) throws IOException {
        Map<String, Double> minutes = new HashMap<>();
        Map<String, Integer> translations = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/overlay/", ex -> {
            String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            boolean isMinutes = path.startsWith("/overlay/minutes/");
            String device = isMinutes ? path.substring(17) : field(body, "deviceId"), text = field(body, "text"), error = null;
            int code = 200;
            double left = minutes.getOrDefault(device, allowance), seconds = -1;
            String reply = "\"minutesLeft\":" + left;
            if (path.equals("/overlay/translate")) {
                if (text.isBlank()) { code = 400; error = "empty_text"; }
                else if (translations.merge(LocalDate.now() + device, 1, Integer::sum) > dailyLimit) { code = 429; error = "daily_limit"; }
                reply = "\"text\":" + quote("[" + field(body, "from") + "\u2192" + field(body, "to") + "] " + text);
            } else if (path.equals("/overlay/call")) {
                try {
                    ByteBuffer wav = ByteBuffer.wrap(Base64.getDecoder().decode(field(body, "audio"))).order(ByteOrder.LITTLE_ENDIAN);
                    // "RIFF" and "WAVE", then data size over byte rate.
                    if (wav.getInt(0) == 0x46464952 && wav.getInt(8) == 0x45564157) seconds = (double) wav.getInt(40) / wav.getInt(28);
                } catch (RuntimeException e) {
                }
                String source = String.format(Locale.ROOT, "%.1f s of speech", seconds);
                if (!(seconds >= 0 && seconds < 1e9)) { code = 400; error = "bad_audio"; }
                else if (left <= 0) { code = 402; error = "no_minutes"; }
                else minutes.put(device, left = Math.max(0, left - seconds / 60));
                reply = "\"source\":" + quote(source) + ",\"translation\":" + quote("[" + field(body, "dir") + "] " + source) + ",\"minutesLeft\":" + left;
            } else if (!isMinutes) {
                code = 404;
                error = "not_found";
            }
            byte[] out = ("{" + (error == null ? reply : "\"error\":\"" + error + "\"") + "}").getBytes("UTF-8");
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        return server;
    }

    // A string field of a flat JSON object, unescaped; "" when missing.
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"(.*?)(?<!\\\\)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/").translateEscapes() : "";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
