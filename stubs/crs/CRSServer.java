/*
 * Stand-in for the Cloud Recognition Server (CRS): a small working replacement, JDK only.
 * Run as: java stubs/crs/CRSServer.java PORT COLLECTION_DIR
 * COLLECTION_DIR holds collection.json ({"token": "...", "items": [{"image": "a.png", "item": {...}}]})
 * and the reference pictures. A query matches a reference when both, scaled to 16x16 grey, differ
 * by a mean of at most a tenth of the grey range (score = 1 - mean difference / 255 >= 0.9).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class CRSServer {
    static final int SIDE = 16;
    static final double MIN_SCORE = 0.9;

    static String token;
    static List<Map<String, Object>> items = new ArrayList<>();
    static List<int[]> signatures = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[1]);
        Map<String, Object> collection = (Map<String, Object>) new Json(Files.readString(dir.resolve("collection.json"))).value();
        token = (String) collection.get("token");
        for (Object entry : (List<Object>) collection.get("items")) {
            Map<String, Object> reference = (Map<String, Object>) entry;
            items.add((Map<String, Object>) reference.get("item"));
            signatures.add(signature(ImageIO.read(dir.resolve((String) reference.get("image")).toFile())));
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v1/timestamp", CRSServer::timestamp);
        server.createContext("/v1/search", CRSServer::search);
        server.start();
        System.out.println("CRS stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void timestamp(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2)
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        if (!token.equals(form.get("token")))
            error(exchange, 403, "Invalid token");
        else
            answer(exchange, 200, Map.of("timestamp", System.currentTimeMillis() / 1000));
    }

    static void search(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = multipart(exchange);
        if (!parts.containsKey("token") || !token.equals(new String(parts.get("token"), StandardCharsets.UTF_8))) {
            error(exchange, 403, "Invalid token");
            return;
        }
        BufferedImage query = parts.containsKey("image") ? ImageIO.read(new ByteArrayInputStream(parts.get("image"))) : null;
        if (query == null) {
            error(exchange, 400, "The image is missing or is not a picture");
            return;
        }
        int[] querySignature = signature(query);
        List<Map<String, Object>> results = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            double score = score(querySignature, signatures.get(i));
            if (score < MIN_SCORE)
                continue;
            Map<String, Object> item = new LinkedHashMap<>(items.get(i));
            if (!parts.containsKey("embed_custom"))
                item.remove("custom");
            if (!parts.containsKey("embed_tracking"))
                item.remove("tracking");
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("item", item);
            result.put("score", score);
            if (parts.containsKey("bboxes"))
                result.put("bbox", Map.of("x", 0, "y", 0, "width", query.getWidth(), "height", query.getHeight()));
            results.add(result);
        }
        results.sort((a, b) -> Double.compare((Double) b.get("score"), (Double) a.get("score")));
        answer(exchange, 200, Map.of("results", results));
    }

    /** The picture scaled to SIDE x SIDE grey levels */
    static int[] signature(BufferedImage picture) {
        BufferedImage grey = new BufferedImage(SIDE, SIDE, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = grey.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(picture.getScaledInstance(SIDE, SIDE, java.awt.Image.SCALE_AREA_AVERAGING), 0, 0, null);
        graphics.dispose();
        return grey.getRaster().getPixels(0, 0, SIDE, SIDE, (int[]) null);
    }

    static double score(int[] a, int[] b) {
        double difference = 0;
        for (int i = 0; i < a.length; i++)
            difference += Math.abs(a[i] - b[i]);
        return 1 - difference / a.length / 255;
    }

    /** The parts of a multipart/form-data body, by name */
    static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!type.contains("boundary="))
            return parts;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headersEnd >= 0 && nameAt >= 0 && nameAt < headersEnd)
                parts.put(part.substring(nameAt + 6, part.indexOf('"', nameAt + 6)),
                        part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    static void error(HttpExchange exchange, int status, String message) throws IOException {
        answer(exchange, status, Map.of("error", Map.of("message", message)));
    }

    static void answer(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] body = Json.write(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Just enough JSON: objects, arrays, strings, numbers, true, false and null */
    static class Json {
        final String text;
        int at = 0;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                while (peek() != '}') {
                    String name = (String) value();
                    peek();
                    at++;   // ':'
                    object.put(name, value());
                    if (peek() == ',')
                        at++;
                }
                at++;
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                while (peek() != ']') {
                    array.add(value());
                    if (peek() == ',')
                        at++;
                }
                at++;
                return array;
            }
            if (c == '"') {
                StringBuilder string = new StringBuilder();
                while ((c = text.charAt(++at)) != '"') {
                    if (c == '\\') {
                        c = text.charAt(++at);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else if ("bfnrt".indexOf(c) >= 0) {
                            c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                        }
                    }
                    string.append(c);
                }
                at++;
                return string.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0)
                at++;
            String word = text.substring(start, at);
            if (word.equals("true") || word.equals("false"))
                return Boolean.valueOf(word);
            if (word.equals("null"))
                return null;
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        /** The next character that is no space, not consumed */
        char peek() {
            while (Character.isWhitespace(text.charAt(at)))
                at++;
            return text.charAt(at);
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                    out.append(out.length() > 1 ? "," : "").append(write(entry.getKey())).append(':').append(write(entry.getValue()));
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object element : (List<?>) value)
                    out.append(out.length() > 1 ? "," : "").append(write(element));
                return out.append(']').toString();
            }
            if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray())
                    out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                return out.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
