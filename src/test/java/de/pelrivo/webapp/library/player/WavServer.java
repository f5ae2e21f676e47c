/*
 * Serves generated silent WAV files over HTTP on a loopback port. The constructor binds port 0 so
 * that the system picks a free port, which base reads back. url builds a path that FILE parses
 * again in serve to get the length. wav writes a 44-byte PCM header and leaves the zero-filled
 * sample bytes as silence.
 */
package de.pelrivo.webapp.library.player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves silent PCM WAV files (8 kHz, mono, 16 bit) from 127.0.0.1: /NAME-SECONDS.wav; any other
 * path answers with a text that is no audio.
 */
public class WavServer implements AutoCloseable {

    /**
     * Matched against the whole path; the last hyphen before the digits splits name from length,
     * so /a-30.wav gives 30.
     */
    private static final Pattern FILE = Pattern.compile("/[^/]+-(\\d+)\\.wav");
    private final HttpServer server;

    public WavServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url(String name, int seconds) {
        return base() + name + "-" + seconds + ".wav";
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        Matcher file = FILE.matcher(exchange.getRequestURI().getPath());
        byte[] body = file.matches() ? wav(Integer.parseInt(file.group(1)))
                : "this is no audio".getBytes(StandardCharsets.US_ASCII);
        // The type follows the same match as the body; any other path still gets status 200 with
        // text/plain.
        exchange.getResponseHeaders().add("Content-Type", file.matches() ? "audio/wav" : "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] wav(int seconds) {
        int rate = 8000;
        // Two bytes per 16-bit mono sample, so 30 s gives 8000 * 2 * 30 = 480000 data bytes.
        int size = rate * 2 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data,
        // which is 480036 for 30 s.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        // In order: chunk size 16, PCM format 1, one channel, sample rate, byte rate rate * 2,
        // block align 2, and 16 bits per sample.
        wav.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        return wav.array();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
