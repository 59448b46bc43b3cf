/*
 * Serves a small HTTP/1.1 endpoint on port 8765 from its own daemon thread, one connection at a
 * time. run accepts a socket and handle reads the header block with readHead. A POST to /upload
 * then reads the body with readN, parses it as CSV, stores the rows through HistoryStore.addAll
 * and tells the listener. A request for /shot.png returns the file in shot, and anything else gets
 * PAGE. The page's script sends the chosen file as the raw request body, which is what the upload
 * branch expects.
 */
package com.kj.seenit;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/**
 * A tiny web server so you can import your viewing history from your PHONE to the TV.
 *
 * Typing on a TV remote is miserable. So instead the TV shows an address such as
 * http://192.168.1.50:8765 . You open that on your phone, download "Download all" from Netflix,
 * choose the file, and it is sent.
 */
public final class ImportServer extends Thread {

    /**
     * Upload limit of 50 MiB, that is 52,428,800 bytes; a larger Content-Length gets a 400.
     */
    private static final int MAX_BODY = 50 * 1024 * 1024;

    public interface Listener {
        /**
         * Called on the server thread after a successful import, with the new count and the number
         * of rows read.
         */
        void onImported(int added, int total);
    }

    public static final int PORT = 8765;

    private final HistoryStore store;
    private final Listener listener;
    public volatile File shot;     // screenshot file served at /shot.png
    private volatile boolean running = true;
    /**
     * Volatile because shutdown reads it from another thread to close it.
     */
    private volatile ServerSocket server;

    public ImportServer(HistoryStore store, Listener listener) {
        this.store = store;
        this.listener = listener;
        setDaemon(true);
    }

    /**
     * Closing the socket makes a blocked accept throw; the loop catches that, sees running is
     * false and stops.
     */
    public void shutdown() {
        running = false;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        try {
            server = new ServerSocket(PORT);
        } catch (IOException e) {
            // Port in use or no network.
            return;
        }
        while (running) {
            // Connections are handled one after another on this thread, and each socket is closed
            // once handle returns.
            try (Socket s = server.accept()) {
                // A read that waits over 30 s throws, which the catch below treats like any other
                // failed client.
                s.setSoTimeout(30_000);
                handle(s);
            } catch (IOException ignored) {
                // One bad client must not stop the server.
            }
        }
        try {
            server.close();   // shutdown() may have come before the socket existed
        } catch (IOException ignored) {
        }
    }

    private void handle(Socket s) throws IOException {
        BufferedInputStream in = new BufferedInputStream(s.getInputStream());
        String head = readHead(in);
        // Null means the stream ended or the headers passed 16 KiB; the socket is then closed with
        // no reply.
        if (head == null) return;

        String[] lines = head.split("\r\n");
        String[] first = lines[0].split(" ");
        if (first.length < 2) return;
        String method = first[0];
        String path = first[1];

        int length = 0;
        for (String l : lines) {
            if (l.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                try {
                    // 15 is the length of "content-length:", so the rest is the number; a bad
                    // value is skipped, and a later valid header overrides an earlier one.
                    length = Integer.parseInt(l.substring(15).trim());
                } catch (NumberFormatException ignored) {
                }
            }
        }

        OutputStream out = s.getOutputStream();
        if ("POST".equals(method) && path.startsWith("/upload")) {
            // Requests with no Content-Length, such as chunked bodies, keep length 0 and are
            // refused.
            if (length <= 0 || length > MAX_BODY) {
                send(out, "400 Bad Request", "text/plain", "That file looks empty or too big.");
                return;
            }
            // The body is read from the same buffered stream as the headers, because bytes after
            // the blank line may already sit in its buffer.
            byte[] body = readN(in, length);
            String csv = new String(body, StandardCharsets.UTF_8);
            List<NetflixCsv.Row> rows = NetflixCsv.parse(csv);
            if (rows.isEmpty()) {
                send(out, "200 OK", "text/plain",
                        "No titles found. Make sure it's the CSV file from Netflix viewing activity.");
                return;
            }
            int added = store.addAll(rows, "Netflix");
            if (listener != null) listener.onImported(added, rows.size());
            send(out, "200 OK", "text/plain",
                    "Done. Read " + rows.size() + " rows, " + added + " were new. "
                            + "Your TV now has " + store.count() + " titles saved.");
        } else {
            // startsWith lets a path with a query, such as /shot.png?t=1, still match; a missing
            // file falls through to the page.
            if (path.startsWith("/shot.png") && shot != null && shot.exists()) {
                byte[] png = Files.readAllBytes(shot.toPath());
                String h = "HTTP/1.1 200 OK\r\nContent-Type: image/png\r\n"
                        + "Content-Length: " + png.length + "\r\n"
                        + "Cache-Control: no-store\r\nConnection: close\r\n\r\n";
                out.write(h.getBytes(StandardCharsets.ISO_8859_1));
                out.write(png);
                out.flush();
                return;
            }
            send(out, "200 OK", "text/html; charset=utf-8", PAGE);
        }
    }

    // ---- HTTP plumbing ----

    /** Read the request line and headers (until a blank line). */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int match = 0;
        while (true) {
            // Reading one byte at a time stops exactly after the blank line and leaves the body
            // unread in the stream.
            int b = in.read();
            if (b == -1) return null;
            buf.write(b);
            if (buf.size() > 16 * 1024) return null;
            // Stop at CRLFCRLF.
            if ((b == '\r' && (match == 0 || match == 2))
                    || (b == '\n' && (match == 1 || match == 3))) {
                // match counts how far into CR LF CR LF the latest bytes reach, and a byte out of
                // sequence resets it to 0, so "\r\n\r\n" takes it to 1, 2, 3, 4.
                match++;
            } else {
                match = 0;
            }
            if (match == 4) break;
        }
        // ISO-8859-1 maps each byte to one character, so decoding never alters the header text.
        return buf.toString("ISO-8859-1");
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        int read = 0;
        while (read < n) {
            // read may return fewer bytes than asked for, so the loop repeats until all n bytes
            // are in.
            int r = in.read(data, read, n - read);
            if (r < 0) throw new EOFException();   // the phone dropped out: import nothing
            read += r;
        }
        return data;
    }

    private static void send(OutputStream out, String status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(status).append("\r\n");
        h.append("Content-Type: ").append(type).append("\r\n");
        // Content-Length is the UTF-8 byte count, not the character count: "é" counts as two
        // bytes.
        h.append("Content-Length: ").append(bytes.length).append("\r\n");
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    /**
     * The script posts the file itself as the body, not as a form, so the upload branch can decode
     * the whole body as CSV.
     */
    private static final String PAGE =
            "<!doctype html><html lang='en-GB'><head><meta charset='utf-8'>"
                    + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                    + "<title>Seen It import</title>"
                    + "<style>body{font-family:system-ui,sans-serif;background:#14161c;color:#eee;"
                    + "padding:24px;max-width:520px;margin:auto}h1{color:#f5b400;font-size:24px}"
                    + "ol{line-height:1.6}button{background:#f5b400;border:0;padding:14px 20px;"
                    + "border-radius:10px;font-size:17px;font-weight:600;width:100%;margin-top:14px}"
                    + "input{margin-top:14px;width:100%}#r{margin-top:18px;font-size:17px}</style></head>"
                    + "<body><h1>Seen It: import your Netflix history</h1>"
                    + "<ol>"
                    + "<li>In Safari or Chrome (<b>not</b> the Netflix app), open "
                    + "<b>netflix.com/viewingactivity</b>, sign in and pick your profile.</li>"
                    + "<li>Scroll to the very bottom and tap <b>Download all</b>. If asked, choose Download.</li>"
                    + "<li>Come back to this page, tap <b>Choose file</b>, then Browse, then Downloads, and pick <b>NetflixViewingHistory.csv</b>.</li>"
                    + "<li>Tap <b>Send to TV</b> once and wait for the message.</li>"
                    + "</ol>"
                    + "<input type='file' id='f' accept='.csv,text/csv'>"
                    + "<button onclick='go()'>Send to TV</button>"
                    + "<div id='r'></div>"
                    + "<script>"
                    + "async function go(){const f=document.getElementById('f').files[0];"
                    + "const r=document.getElementById('r');"
                    + "if(!f){r.textContent='Pick the file first.';return}"
                    + "r.textContent='Sending...';"
                    + "try{const res=await fetch('/upload',{method:'POST',body:f});"
                    + "r.textContent=await res.text()}catch(e){"
                    + "r.textContent='Could not reach the TV. Check both are on the same Wi-Fi.'}}"
                    + "</script></body></html>";
}
