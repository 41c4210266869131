/*
 * Stand-in for the Cloud Recognition Server (CRS): a small working replacement, JDK only.
 * Run as: java stubs/crs/CRSServer.java PORT COLLECTION_DIR
 * COLLECTION_DIR holds collection.json ({"token": "...", "items": [{"image": "a.png", "item": {...}}]})
 * and the reference pictures. A query matches a reference when both, scaled to 16x16 grey, differ
 * by a mean of at most a tenth of the grey range (score = 1 - mean difference / 255 >= 0.9).
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class CRSServer {
    static final int SIDE = 16;
    static final double MIN_SCORE = 0.9;

    static String token;
    static List<Map<String, String>> items = new ArrayList<>();
    static List<int[]> signatures = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[1]);
        Map<String, String> collection = parts(Files.readString(dir.resolve("collection.json")));
        token = string(collection.get("token"));
        for (String reference : parts(collection.get("items")).values()) {
            Map<String, String> parts = parts(reference);
            items.add(parts(parts.get("item")));
            signatures.add(signature(ImageIO.read(dir.resolve(string(parts.get("image"))).toFile())));
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v1/timestamp", CRSServer::timestamp);
        server.createContext("/v1/search", CRSServer::search);
        server.start();
        System.out.println("CRS stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void timestamp(HttpExchange exchange) throws IOException {
        String form = "&" + new String(exchange.getRequestBody().readAllBytes(), UTF_8) + "&";
        if (!form.contains("&token=" + URLEncoder.encode(token, UTF_8) + "&"))
            answer(exchange, 403, "{\"error\":{\"message\":\"Invalid token\"}}");
        else
            answer(exchange, 200, "{\"timestamp\":" + System.currentTimeMillis() / 1000 + "}");
    }

    static void search(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = multipart(exchange);
        if (!parts.containsKey("token") || !token.equals(new String(parts.get("token"), UTF_8))) {
            answer(exchange, 403, "{\"error\":{\"message\":\"Invalid token\"}}");
            return;
        }
        BufferedImage query = parts.containsKey("image") ? ImageIO.read(new ByteArrayInputStream(parts.get("image"))) : null;
        if (query == null) {
            answer(exchange, 400, "{\"error\":{\"message\":\"The image is missing or is not a picture\"}}");
            return;
        }
        int[] querySignature = signature(query);
        List<SimpleEntry<Double, String>> results = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            double score = score(querySignature, signatures.get(i));
            if (score < MIN_SCORE)
                continue;
            StringBuilder item = new StringBuilder();
            for (Map.Entry<String, String> member : items.get(i).entrySet()) {
                if ((member.getKey().equals("custom") && !parts.containsKey("embed_custom"))
                        || (member.getKey().equals("tracking") && !parts.containsKey("embed_tracking")))
                    continue;
                item.append(item.length() > 0 ? "," : "").append('"').append(member.getKey()).append("\":").append(member.getValue());
            }
            String bbox = ",\"bbox\":{\"x\":0,\"y\":0,\"width\":" + query.getWidth() + ",\"height\":" + query.getHeight() + "}";
            results.add(new SimpleEntry<>(score, "{\"item\":{" + item + "},\"score\":" + score + (parts.containsKey("bboxes") ? bbox : "") + "}"));
        }
        answer(exchange, 200, "{\"results\":[" + results.stream().sorted(Map.Entry.comparingByKey(Comparator.reverseOrder()))
                .map(Map.Entry::getValue).collect(Collectors.joining(",")) + "]}");
    }

    /** The picture scaled to SIDE x SIDE grey levels */
    static int[] signature(BufferedImage picture) {
        BufferedImage grey = new BufferedImage(SIDE, SIDE, BufferedImage.TYPE_BYTE_GRAY);
        grey.getGraphics().drawImage(picture.getScaledInstance(SIDE, SIDE, Image.SCALE_AREA_AVERAGING), 0, 0, null);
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
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headersEnd >= 0 && nameAt >= 0 && nameAt < headersEnd)
                parts.put(part.substring(nameAt + 6, part.indexOf('"', nameAt + 6)),
                        part.substring(headersEnd + 4, part.length() - 2).getBytes(ISO_8859_1));
        }
        return parts;
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The members of a JSON object, or the elements of an array by index, each as its JSON text */
    static Map<String, String> parts(String json) {
        Map<String, String> parts = new LinkedHashMap<>();
        int at = spaces(json, 0) + 1;
        while ("}]".indexOf(json.charAt(at = spaces(json, at))) < 0) {
            String name = String.valueOf(parts.size());
            int end = skip(json, at);
            if (json.charAt(spaces(json, end)) == ':') {
                name = string(json.substring(at, end));
                at = spaces(json, spaces(json, end) + 1);
                end = skip(json, at);
            }
            parts.put(name, json.substring(at, end));
            at = spaces(json, end);
            if (json.charAt(at) == ',')
                at++;
        }
        return parts;
    }

    /** The end of the JSON value that starts at the given place */
    static int skip(String json, int at) {
        char c = json.charAt(at);
        if (c == '"') {
            for (at++; json.charAt(at) != '"'; at++)
                if (json.charAt(at) == '\\')
                    at++;
            return at + 1;
        }
        if (c == '{' || c == '[') {
            for (at++; "}]".indexOf(json.charAt(at = spaces(json, at))) < 0; )
                at = ",:".indexOf(json.charAt(at)) >= 0 ? at + 1 : skip(json, at);
            return at + 1;
        }
        while (at < json.length() && ",:}] \t\r\n".indexOf(json.charAt(at)) < 0)
            at++;
        return at;
    }

    static int spaces(String json, int at) {
        while (at < json.length() && Character.isWhitespace(json.charAt(at)))
            at++;
        return at;
    }

    /** A JSON string's text; the collection's names, token and file names are taken as written */
    static String string(String json) {
        return json.substring(1, json.length() - 1);
    }
}
