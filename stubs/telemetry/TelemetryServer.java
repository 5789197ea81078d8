// Stand-in for the analytics server, which can't be had here: it serves the paths that the SDK
// calls on 127.0.0.1, keeps what arrives in memory and prints a line for each request.
// Run: java stubs/telemetry/TelemetryServer.java PORT STARTING_EVENTS BITRATE_KBPS FRAMERATE SECONDS CHUNK_TIME ERROR_LOG_LEVEL
// STARTING_EVENTS is a comma-separated list of the event names that start a session.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves five loopback paths. Each handler reads the request body and returns a JSON fragment, and
 * answer wraps it as {"data":{...}} with status 200. main must set the starting events, recording
 * request and error log level before the server starts, since the handlers read them. A log event
 * named as a starting event opens a session with an empty chunk list, which resume then accepts,
 * and upload adds each chunk to its session. Other events, single or batched, are kept per device.
 */
public final class TelemetryServer {

    private static List<String> startingEvents;
    private static String request;
    private static String errorLogLevel;
    // Session id to the chunks uploaded for it; device id to the events it logged.
    private static final Map<String, List<String>> sessions = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> events = new ConcurrentHashMap<>();

    public static void main(final String[] args) throws IOException {
        // Splits on bare commas with no trimming, so "open, launch" keeps " launch" with its
        // leading space, and that name won't match.
        startingEvents = List.of(args[1].split(","));
        // The arguments go in unquoted, so they must be JSON numbers: 2000 30 60 10 gives
        // {"bitrate":2000,"framerate":30,"seconds":60,"chunkTime":10}.
        request = "{\"bitrate\":" + args[2] + ",\"framerate\":" + args[3] + ",\"seconds\":" + args[4] + ",\"chunkTime\":" + args[5] + "}";
        errorLogLevel = args[6];
        // Port 0 lets the system pick a free port, which the startup message reads back from the
        // bound address; backlog 0 takes the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/device/session/start", exchange -> answer(exchange, start(read(exchange))));
        server.createContext("/device/log/batch", exchange -> answer(exchange, batch(read(exchange))));
        // HttpServer routes a request to the context with the longest matching prefix, so
        // /device/log/batch reaches batch and not this handler, whatever the registration order.
        server.createContext("/device/log", exchange -> answer(exchange, log(read(exchange))));
        server.createContext("/device/session/resume", exchange -> answer(exchange, resume(read(exchange))));
        server.createContext("/device/session/upload", exchange -> answer(exchange, upload(exchange)));
        server.start();
        System.out.println("telemetry stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static String start(final String body) {
        print("/device/session/start", body, "startingEvents " + startingEvents);
        return "\"success\":true,\"startingEvents\":[\"" + String.join("\",\"", startingEvents) + "\"]";
    }

    // One event: a starting event makes a session; any other, or a LogcatDump, is kept.
    private static String log(final String body) {
        final String name = field(body, "name");
        if (startingEvents.contains(name)) {
            final String id = UUID.randomUUID().toString();
            sessions.put(id, new ArrayList<>());
            print("/device/log", body, "event " + name + " starts session " + id);
            return "\"success\":true,\"session\":{\"id\":\"" + id + "\"},\"request\":" + request + ",\"errorLogLevel\":\"" + errorLogLevel + "\"";
        }
        keep(body, name);
        print("/device/log", body, "LogcatDump".equals(name)
                ? "LogcatDump of " + count(body.substring(body.indexOf("\"data\"")), "\"(?:[^\"\\\\]|\\\\.)*\"[,\\]]") + " lines" : "event " + name);
        return "\"success\":true";
    }

    private static String batch(final String body) {
        final List<String> names = new ArrayList<>();
        // Only a name key directly followed by a timestamp key, with no spaces, counts as an
        // event.
        final Matcher m = Pattern.compile("\\{\"name\":\"([^\"]*)\",\"timestamp\"").matcher(body);
        while (m.find()) {
            names.add(m.group(1));
            // keep takes the first device field of the whole body, so every event in a batch goes
            // to that one device.
            keep(body, m.group(1));
        }
        print("/device/log/batch", body, "events " + names);
        return "\"success\":true";
    }

    private static String resume(final String body) {
        final String session = field(body, "session");
        if (!sessions.containsKey(session)) {
            print("/device/session/resume", body, "unknown session");
            // The 404 is only inside the JSON; the HTTP status that answer sends is still 200.
            return "\"error\":{\"code\":404,\"message\":\"Unknown session " + session + "\"}";
        }
        print("/device/session/resume", body, "resumed");
        return "\"success\":true,\"session\":{\"id\":\"" + session + "\"}";
    }

    // A multipart chunk: its JSON part and its video part, kept under its session.
    private static String upload(final HttpExchange exchange) throws IOException {
        // Drops everything up to and including boundary=, so multipart/form-data; boundary=XYZ
        // gives XYZ.
        final String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
        // ISO-8859-1 maps each byte to one char, so binary video survives and its length in chars
        // equals its byte count.
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String json = "";
        int video = 0;
        for (final String part : body.split("--" + Pattern.quote(boundary))) {
            // A part's headers end at the first blank line; the preamble and the closing "--"
            // piece have none and are skipped.
            final int start = part.indexOf("\r\n\r\n");
            if (start < 0) continue;
            // The last two chars are the CRLF that comes before the next delimiter, not content.
            final String content = part.substring(start + 4, part.length() - 2);
            if (part.contains("name=\"chunk\"")) json = content;
            if (part.contains("name=\"video\"")) video = content.length();
        }
        final String session = field(json, "session");
        // computeIfAbsent also creates sessions that were never started through log, and resume
        // then accepts them.
        sessions.computeIfAbsent(session, id -> new ArrayList<>()).add(json);
        print("/device/session/upload", json, "chunk " + field(json, "chunk") + ", " + field(json, "seconds") + " s, "
                + json.length() + " bytes of JSON, " + count(json, "\"action\"") + " touches, " + video + " bytes of video");
        return "\"success\":true";
    }

    private static void keep(final String body, final String name) {
        events.computeIfAbsent(field(body, "device"), device -> new ArrayList<>()).add(name);
    }

    // The first value of a string or number field.
    private static String field(final String json, final String name) {
        // A string value is cut at its first inner quote; "chunk": 3 gives "3", and if no
        // occurrence of the key has a string or integer value, the result is null.
        final Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))").matcher(json);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    private static int count(final String text, final String regex) {
        final Matcher m = Pattern.compile(regex).matcher(text);
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    private static void print(final String path, final String body, final String what) {
        System.out.println("[telemetry] " + path + " device " + field(body, "device") + " session " + field(body, "session") + ": " + what);
    }

    private static String read(final HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(final HttpExchange exchange, final String data) throws IOException {
        // The fragment "success":true becomes {"data":{"success":true}}; the length is sent up
        // front and close ends the exchange.
        final byte[] reply = ("{\"data\":{" + data + "}}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }
}
