/*
 * Stand-in for the symbol-upload server that the symbol-table tool (SymtabToolIos -u) sends its
 * zip to; the real server can't be had here. A plain JDK HTTP server on loopback: it takes the
 * tool's multipart POST (text fields and one file part), stores the file under the name it was
 * given in the storage directory and answers with what it stored. Run:
 *   java -cp target/classes standin.SymbolUploadServer <port> [storage dir, default "uploads"]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class SymbolUploadServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args.length > 1 ? args[1] : "uploads");
        start(port, dir);
        System.out.println("Symbol upload stand-in on http://127.0.0.1:" + port + "/ storing in " + dir.getAbsolutePath());
    }

    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, dir);
            } catch (RuntimeException e) {
                answer(exchange, 400, "{\"rtcode\":1,\"msg\":\"" + e.getMessage() + "\"}");
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File dir) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(exchange.getRequestMethod()) || type == null || !type.contains("boundary=")) {
            answer(exchange, 400, "{\"rtcode\":1,\"msg\":\"expected a multipart POST\"}");
            return;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] file = null;
        // ISO-8859-1 maps each byte to one char, so part offsets are byte offsets
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (int at = text.indexOf(delimiter); at >= 0; ) {
            int start = at + delimiter.length();
            int next = text.indexOf("\r\n" + delimiter, start);
            if (next < 0 || text.startsWith("--", start)) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", start);
            String headers = text.substring(start, headersEnd);
            String name = param(headers, "name");
            String partFile = param(headers, "filename");
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            if (partFile != null) {
                fileName = new File(partFile).getName();
                file = content;
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next + 2;
        }
        if (file == null || fileName.isEmpty()) {
            answer(exchange, 400, "{\"rtcode\":1,\"msg\":\"no file part\"}");
            return;
        }
        dir.mkdirs();
        Files.write(new File(dir, fileName).toPath(), file);
        System.out.println("Stored " + fileName + " (" + file.length + " bytes) with " + fields);
        answer(exchange, 200, "{\"rtcode\":0,\"msg\":\"stored\",\"fileName\":\"" + fileName + "\",\"size\":" + file.length
                + ",\"appId\":\"" + fields.get("appId") + "\",\"version\":\"" + fields.get("version") + "\"}");
    }

    private static String param(String headers, String key) {
        int at = headers.indexOf("; " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int start = at + key.length() + 4;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
