/*
 * A small stand-in for the radio stations' Shoutcast-style stream servers.
 * It is used by the tests and the start harness only; it is not part of the app.
 *
 * It serves, on 127.0.0.1 only:
 *   /stream, /stream/<name>  endless live MP3 (silent frames, paced at the bitrate)
 *   /7.html                  Shoutcast v1 status line computed from the live state
 *   /playlist.pls            PLS playlist pointing at two streams on this server
 *   /playlist.m3u            extended M3U playlist pointing at two streams on this server
 *   /track.mp3               a short MP3 with an ID3v2.3 tag, made in memory at start
 * Anything else answers 404. Plain JDK, no external libraries.
 */
package com.braralio.radio.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class StreamServer {

    public static final int DEFAULT_PORT = 18080;
    public static final int BITRATE_KBPS = 128;
    /**
     * Only reported on the status page. stream() accepts every connection, whereas a Shoutcast
     * server refuses listeners beyond its maximum.
     */
    public static final int MAX_LISTENERS = 32;
    public static final String STATION_NAME = "Stub Radio";
    public static final String DEFAULT_SONG_TITLE = "Stub Artist - Live Song";

    /** MPEG-1 Layer III, no CRC, 128 kbps, 44.1 kHz, no padding, joint stereo. */
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0x64};
    /** 144 * 128000 / 44100, rounded down (no padding bit). */
    private static final int FRAME_LENGTH = 417;
    /** 1152 samples per frame at 44.1 kHz. */
    private static final double FRAME_MILLIS = 1152 * 1000.0 / 44100;
    private static final int FRAMES_PER_BATCH = 8;

    private static final byte[] SILENT_FRAME = silentFrame();
    private static final byte[] TRACK_MP3 = buildTrack();

    private final ServerSocket serverSocket;
    private final Set<Socket> openSockets = new HashSet<>();
    /** Live stream connections and the remote IP of each. */
    private final Map<Socket, InetAddress> listeners = new HashMap<>();
    private int peakListeners;
    /**
     * No code here changes songTitle, so the status page always shows DEFAULT_SONG_TITLE. A
     * Shoutcast server shows the title that is currently playing.
     */
    private volatile String songTitle = DEFAULT_SONG_TITLE;
    private volatile boolean running = true;

    private StreamServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /** Binds 127.0.0.1:port (0 picks a free port) and starts serving. */
    public static StreamServer start(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        StreamServer server = new StreamServer(socket);
        daemon(server::acceptLoop, "stub-stream-accept").start();
        return server;
    }

    /** Closes the listening socket and every open connection; open streams end. */
    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        Set<Socket> toClose;
        synchronized (this) {
            toClose = new HashSet<>(openSockets);
        }
        for (Socket s : toClose) {
            closeQuietly(s);
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public synchronized int getListeners() {
        return listeners.size();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim())
                : Integer.getInteger("stub.port", DEFAULT_PORT);
        StreamServer server = start(port);
        System.out.println("Stub stream server running at " + server.url(""));
        for (String path : new String[] {"/stream", "/stream/<name>", "/7.html",
                "/playlist.pls", "/playlist.m3u", "/track.mp3"}) {
            System.out.println("  " + server.url(path));
        }
        Thread.currentThread().join(); // until killed
    }

    // ---- connection handling ----

    private void acceptLoop() {
        while (running) {
            try {
                Socket client = serverSocket.accept();
                synchronized (this) {
                    openSockets.add(client);
                }
                if (!running) {
                    closeQuietly(client); // stop() raced with this accept
                }
                daemon(() -> handle(client), "stub-stream-client").start();
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void handle(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            String line;
            // Request headers are ignored, so a client that sends Icy-MetaData: 1 gets no
            // icy-metaint header and no in-stream titles. Shoutcast interleaves metadata blocks
            // for such clients.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // headers are not needed
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String path = parts.length > 1 ? parts[1] : "/";
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            boolean head = method.equals("HEAD");
            OutputStream out = client.getOutputStream();

            if (path.equals("/stream") || path.startsWith("/stream/")) {
                stream(client, out, head);
            } else if (path.equals("/7.html")) {
                send(out, "200 OK", "text/html", text(statusPage()), head);
            } else if (path.equals("/playlist.pls")) {
                send(out, "200 OK", "audio/x-scpls", text(pls()), head);
            } else if (path.equals("/playlist.m3u")) {
                send(out, "200 OK", "audio/x-mpegurl", text(m3u()), head);
            } else if (path.equals("/track.mp3")) {
                send(out, "200 OK", "audio/mpeg", TRACK_MP3, head);
            } else {
                send(out, "404 Not Found", "text/plain", text("Not Found\n"), head);
            }
        } catch (IOException e) {
            // client went away or server stopped
        } finally {
            synchronized (this) {
                openSockets.remove(client);
            }
        }
    }

    private void stream(Socket client, OutputStream out, boolean head) throws IOException {
        // Answers with an HTTP/1.0 status line, where a Shoutcast v1 server answers "ICY 200 OK".
        String headers = "HTTP/1.0 200 OK\r\n"
                + "Content-Type: audio/mpeg\r\n"
                + "icy-name: " + STATION_NAME + "\r\n"
                + "icy-br: " + BITRATE_KBPS + "\r\n"
                + "Cache-Control: no-cache\r\n"
                + "Connection: close\r\n\r\n";
        out.write(text(headers));
        out.flush();
        if (head) {
            return;
        }
        synchronized (this) {
            listeners.put(client, client.getInetAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            byte[] batch = new byte[FRAME_LENGTH * FRAMES_PER_BATCH];
            for (int i = 0; i < FRAMES_PER_BATCH; i++) {
                System.arraycopy(SILENT_FRAME, 0, batch, i * FRAME_LENGTH, FRAME_LENGTH);
            }
            long startNanos = System.nanoTime();
            long framesSent = 0;
            while (running) {
                out.write(batch);
                out.flush();
                framesSent += FRAMES_PER_BATCH;
                // keep about one batch ahead of real time
                long dueMillis = (long) ((framesSent - FRAMES_PER_BATCH) * FRAME_MILLIS);
                long elapsedMillis = (System.nanoTime() - startNanos) / 1_000_000;
                if (dueMillis > elapsedMillis) {
                    Thread.sleep(dueMillis - elapsedMillis);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally { // a failed write (listener left) ends up here too
            synchronized (this) {
                listeners.remove(client);
            }
        }
    }

    private static void send(OutputStream out, String status, String type, byte[] body,
                             boolean head) throws IOException {
        String headers = "HTTP/1.0 " + status + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(text(headers));
        if (!head) {
            out.write(body);
        }
        out.flush();
    }

    // ---- bodies ----

    private synchronized String statusPage() {
        int unique = new HashSet<>(listeners.values()).size();
        // The second field, the stream status, is always 1 here. Shoutcast reports 0 when no
        // source is connected. Unique listeners are counted by distinct remote IP.
        return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS
                + "," + unique + "," + BITRATE_KBPS + "," + songTitle + "</body></html>";
    }

    private String pls() {
        return "[playlist]\n"
                + "File1=" + url("/stream/pls1") + "\n"
                + "Title1=" + STATION_NAME + " (PLS 1)\n"
                + "Length1=-1\n"
                + "File2=" + url("/stream/pls2") + "\n"
                + "Title2=" + STATION_NAME + " (PLS 2)\n"
                + "Length2=-1\n"
                + "NumberOfEntries=2\n"
                + "Version=2\n";
    }

    private String m3u() {
        return "#EXTM3U\n"
                + "#EXTINF:-1," + STATION_NAME + " (M3U 1)\n"
                + url("/stream/m3u1") + "\n"
                + "#EXTINF:-1," + STATION_NAME + " (M3U 2)\n"
                + url("/stream/m3u2") + "\n";
    }

    private static byte[] silentFrame() {
        byte[] frame = new byte[FRAME_LENGTH]; // zero side info and main data = silence
        System.arraycopy(FRAME_HEADER, 0, frame, 0, FRAME_HEADER.length);
        return frame;
    }

    /** ID3v2.3 tag (TIT2, TPE1, TALB, TYER) followed by about one second of silent frames. */
    private static byte[] buildTrack() {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", "Sample Track");
        textFrame(frames, "TPE1", "Stub Artist");
        textFrame(frames, "TALB", "Stub Album");
        textFrame(frames, "TYER", "2024");
        int size = frames.size();

        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        mp3.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0, // version 2.3.0, no flags
                (byte) ((size >> 21) & 0x7F), (byte) ((size >> 14) & 0x7F),
                (byte) ((size >> 7) & 0x7F), (byte) (size & 0x7F)}); // syncsafe size
        mp3.writeBytes(frames.toByteArray());
        for (int i = 0; i < 40; i++) {
            mp3.writeBytes(SILENT_FRAME);
        }
        return mp3.toByteArray();
    }

    private static void textFrame(ByteArrayOutputStream out, String id, String value) {
        byte[] content = value.getBytes(StandardCharsets.ISO_8859_1);
        int size = content.length + 1; // encoding byte + text
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8),
                (byte) size, 0, 0}); // plain 32-bit size, no flags
        out.write(0); // ISO-8859-1
        out.writeBytes(content);
    }

    // ---- helpers ----

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static Thread daemon(Runnable task, String name) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        return t;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
