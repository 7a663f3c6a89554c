/*
 * Stand-in for the server the search model is downloaded from, which can't be had here: a small
 * HTTP server on 127.0.0.1 that serves the files of one folder with Content-Length, HEAD, and byte
 * ranges (206 with Content-Range), so an interrupted download really resumes. The fields after the
 * constructor let a test cut a transfer midway, answer with an error, or change a file's advertised
 * size; requests are recorded.
 */
package net.fenmeno.gallery.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ModelServer implements AutoCloseable {
    private final HttpServer server;
    private final File root;
    /** "METHOD /name Range-header" of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Bytes after which the next GET is cut off (then reset); negative: never. */
    public volatile long cutAfter = -1;
    /** Status every request gets instead of the file; 0: none. */
    public volatile int failCode;
    /** Added to the size HEAD advertises. */
    public volatile long headDelta;

    public ModelServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of the folder, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange x) throws IOException {
        String range = x.getRequestHeaders().getFirst("Range");
        requests.add(x.getRequestMethod() + " " + x.getRequestURI().getPath() + " " + range);
        try (HttpExchange ex = x) {
            File f = new File(root, x.getRequestURI().getPath().substring(1));
            if (failCode != 0 || !f.isFile()) {
                ex.sendResponseHeaders(failCode != 0 ? failCode : 404, -1);
                return;
            }
            long length = f.length();
            if ("HEAD".equals(x.getRequestMethod())) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(length + headDelta));
                ex.sendResponseHeaders(200, -1);
                return;
            }
            long from = 0;
            if (range != null && range.matches("bytes=\\d+-")) from = Long.parseLong(range.substring(6, range.length() - 1));
            if (from >= length && from > 0) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            if (from > 0) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
                ex.sendResponseHeaders(206, length - from);
            } else {
                ex.sendResponseHeaders(200, length);
            }
            long cut = cutAfter;
            cutAfter = -1;
            try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
                in.seek(from);
                byte[] buf = new byte[16 * 1024];
                long sent = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (cut >= 0 && sent + n > cut) {
                        out.write(buf, 0, (int) (cut - sent));
                        out.flush();
                        throw new IOException("cut off after " + cut + " bytes");
                    }
                    out.write(buf, 0, n);
                    sent += n;
                }
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
