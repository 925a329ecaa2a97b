// Stand-in for Pgyer's upload API and its storage, for runs and tests; Pgyer's servers can't be reached here.
// Run: java stubs/PgyerStub.java <port> <apiKey> <storeDir>   (listens on 127.0.0.1)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PgyerStub {
    private static final Map<String, List<String>> tokens = new ConcurrentHashMap<>(); // key -> signature, security token

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String apiKey = args[1];
        Path store = Files.createDirectories(Path.of(args[2]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/apiv2/app/getCOSToken", ex -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : body(ex).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(decode(kv[0]), decode(kv[1]));
            }
            if (!apiKey.equals(form.get("_api_key"))) { answer(ex, 403, "wrong _api_key"); return; }
            if (form.get("buildType") == null) { answer(ex, 400, "no buildType"); return; }
            String key = UUID.randomUUID() + ".apk", signature = UUID.randomUUID().toString(), token = UUID.randomUUID().toString();
            tokens.put(key, List.of(signature, token));
            answer(ex, 200, "{\"code\":0,\"message\":\"\",\"data\":{\"key\":\"" + key + "\",\"endpoint\":\"http://127.0.0.1:" + port
                    + "/cos\",\"params\":{\"key\":\"" + key + "\",\"signature\":\"" + signature + "\",\"x-cos-security-token\":\"" + token + "\"}}}");
        });
        server.createContext("/cos", ex -> {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
            Map<String, String> parts = new HashMap<>();
            String body = body(ex);
            // Each part: headers, a blank line, its content, CRLF before the next boundary.
            for (int at = body.indexOf(boundary); at >= 0; ) {
                int next = body.indexOf(boundary, at + boundary.length());
                if (next < 0) break;
                String part = body.substring(at + boundary.length() + 2, next - 2);
                int split = part.indexOf("\r\n\r\n");
                String headers = part.substring(0, split);
                int name = headers.indexOf("name=\"") + "name=\"".length();
                parts.put(headers.substring(name, headers.indexOf('"', name)), part.substring(split + 4));
                at = next;
            }
            List<String> issued = parts.containsKey("key") ? tokens.get(parts.get("key")) : null;
            if (issued == null || !issued.equals(List.of(String.valueOf(parts.get("signature")), String.valueOf(parts.get("x-cos-security-token"))))) {
                answer(ex, 403, "no such token"); return;
            }
            if (!parts.containsKey("file")) { answer(ex, 400, "no file"); return; }
            Files.write(store.resolve(parts.get("key")), parts.get("file").getBytes(StandardCharsets.ISO_8859_1));
            answer(ex, 204, "");
        });
        server.start();
        System.out.println("PgyerStub listening on 127.0.0.1:" + port);
    }

    /** The body as ISO-8859-1, one char a byte, so that file bytes come back unchanged. */
    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, code == 204 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
    }
}
