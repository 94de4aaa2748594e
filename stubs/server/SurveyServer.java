/*
 * Stand-in for the survey server and the log upload server, which can't be had here. It is not
 * the real server: a small program on the JDK's HttpServer that stores what it receives and
 * answers from a data folder.
 *
 *   java stubs/server/SurveyServer.java PORT DATA_FOLDER     (PORT 0 picks a free one)
 *
 * Data folder: devices/<IMEI>.json holds a known device's location_data list (written by whoever
 * starts the server); uploads/<CaseId>/ gets each case's files and fields.properties;
 * registrations.txt gets one line per push registration; logs/ gets uploaded log files.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SurveyServer {

    private final Path m_data;

    private SurveyServer(Path data) {
        m_data = data;
    }

    public static void main(String[] args) throws IOException {
        SurveyServer server = new SurveyServer(Path.of(args[1]).toAbsolutePath());
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("SurveyServer listening on http://127.0.0.1:" + http.getAddress().getPort()
                + " with data folder " + server.m_data);
        System.out.flush();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().toLowerCase(Locale.ROOT);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        try {
            if (path.endsWith("/client/getdistrict")) {
                reply(exchange, 200, getDistrict(form(body)));
            } else if (path.endsWith("/client/upload")) {
                reply(exchange, 200, upload(multipart(contentType, body)));
            } else if (path.endsWith("/pushnotification/registerdevice")) {
                reply(exchange, 200, register(form(body)));
            } else if (path.endsWith("/ecapture/upload_image_email.php")) {
                reply(exchange, 200, uploadLogs(multipart(contentType, body)));
            } else {
                reply(exchange, 404, "Not found: " + path);
            }
        } catch (IOException | RuntimeException e) {
            reply(exchange, 500, "Server error: " + e);
        }
    }

    private String getDistrict(Map<String, String> form) throws IOException {
        String imei = form.containsKey("Imei") ? form.get("Imei") : form.getOrDefault("imei", "");
        Path device = m_data.resolve("devices").resolve(imei + ".json");
        if (imei.isEmpty() || !imei.matches("[0-9]+") || !Files.isRegularFile(device)) {
            return envelope(false, "404", "Device " + imei + " is not registered.", null);
        }
        return envelope(true, "0", "Device " + imei + " is registered.", Files.readString(device).trim());
    }

    private String upload(List<Part> parts) throws IOException {
        String caseId = null;
        int files = 0;
        StringBuilder fields = new StringBuilder();
        for (Part part : parts) {
            if (part.m_fileName == null) {
                fields.append(part.m_name).append('=').append(part.text()).append('\n');
                if (part.m_name.equals("CaseId")) caseId = part.text().trim();
            } else if (part.m_name.equals("fileUploadMulti")) {
                files++;
            }
        }
        if (caseId == null || caseId.isEmpty() || !caseId.matches("[A-Za-z0-9_.-]+")) {
            return envelope(false, "400", "The case id is missing.", null);
        }
        if (files == 0) {
            return envelope(false, "400", "Case " + caseId + " has no files.", null);
        }
        Path caseDir = Files.createDirectories(m_data.resolve("uploads").resolve(caseId));
        for (Part part : parts) {
            if (part.m_fileName != null && part.m_name.equals("fileUploadMulti")) {
                Files.write(caseDir.resolve(Path.of(part.m_fileName).getFileName()), part.m_content);
            }
        }
        Files.writeString(caseDir.resolve("fields.properties"), fields);
        return envelope(true, "0", "Case " + caseId + " received with " + files + " file(s).", null);
    }

    private String register(Map<String, String> form) throws IOException {
        String line = String.join(";", form.getOrDefault("IMEI", ""), form.getOrDefault("registrationId", ""),
                form.getOrDefault("make", ""), form.getOrDefault("model", ""), form.getOrDefault("baseOs", ""),
                form.getOrDefault("type", "")) + "\n";
        Files.createDirectories(m_data);
        Files.writeString(m_data.resolve("registrations.txt"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return envelope(true, "0", "Device registered for push messages.", null);
    }

    private String uploadLogs(List<Part> parts) throws IOException {
        Path logs = Files.createDirectories(m_data.resolve("logs"));
        int count = 0;
        for (Part part : parts) {
            if (part.m_fileName != null && part.m_name.equals("userfile")) {
                Files.write(logs.resolve(Path.of(part.m_fileName.trim()).getFileName()), part.m_content);
                count++;
            }
        }
        return count + " log file(s) received.";
    }

    private static String envelope(boolean success, String code, String message, String locationData) {
        return "{\"response\":{\"success\":{\"status\":\"" + (success ? "success" : "fail") + "\",\"error_code\":\""
                + code + "\",\"error_msg\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}"
                + (locationData != null ? ",\"location_data\":" + locationData : "") + "}}";
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static final class Part {
        String m_name;
        String m_fileName;
        byte[] m_content;

        String text() {
            return new String(m_content, StandardCharsets.UTF_8);
        }
    }

    /** Splits a multipart/form-data body into its parts. */
    private static List<Part> multipart(String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) throw new IllegalArgumentException("Not a multipart request");
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 2 <= body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') break;
            headersStart += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Part part = new Part();
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            part.m_name = name.find() ? name.group(1) : "";
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            part.m_fileName = file.find() ? file.group(1) : null;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headersEnd + 4, Math.max(0, next - 2 - (headersEnd + 4)));
            part.m_content = content.toByteArray();
            parts.add(part);
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
