// Stand-in for a plain file server (the download plugin's source of files): serves the files under
// its root directory by path, honours one byte Range (206 with Content-Range, 416 past the end),
// can limit its sending rate and keeps an access log.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileServer implements HttpHandler {

    public static final String PATH = "/files/";
    /** The directory served: PATH + name answers root/name. */
    public static volatile File root = new File(System.getProperty("standin.files", "."));
    /** Bytes per second sent on each response; 0 sends at full speed. */
    public static volatile int limitRate;
    /** True answers without a content length (chunked), as a server that does not know it. */
    public static volatile boolean chunked;
    /** One "METHOD path Range status" line per request. */
    public static final List<String> LOG = new CopyOnWriteArrayList<String>();

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{0,18})-(\\d{0,18})");

    /** Each response is sent on its own thread, so a slow one holds up no other request. */
    @Override
    public void handle(final HttpExchange ex) {
        new Thread(() -> {
            try {
                serve(ex);
            } catch (IOException e) {
                // the client went away before the body was sent
            } finally {
                ex.close();
            }
        }, "file-server").start();
    }

    private void serve(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        File file = new File(root, ex.getRequestURI().getPath().substring(PATH.length()));
        boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
        long size = file.length();
        long start = 0;
        long end = size - 1;
        int status = 200;
        Matcher m = RANGE.matcher(range == null ? "" : range.trim());
        if (!"GET".equals(ex.getRequestMethod())) {
            status = 405;
        } else if (!inside || !file.isFile()) {
            status = 404;
        } else if (m.matches() && !(m.group(1) + m.group(2)).isEmpty()
                && (m.group(1).isEmpty() || m.group(2).isEmpty()
                || Long.parseLong(m.group(1)) <= Long.parseLong(m.group(2)))) {
            // bytes=a-b, bytes=a- (to the end) or bytes=-n (the last n); an end past the file is its last byte
            if (m.group(1).isEmpty()) {
                start = Math.max(0, size - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                end = m.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(m.group(2)));
            }
            status = start <= end ? 206 : 416;
        }
        LOG.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + range + " " + status);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (status == 206) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        } else if (status == 416) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
        }
        if (status != 200 && status != 206) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        long left = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(status, chunked ? 0 : left > 0 ? left : -1);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            OutputStream out = ex.getResponseBody();
            in.seek(start);
            byte[] buf = new byte[8192];
            int n;
            while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                out.write(buf, 0, n);
                out.flush();
                left -= n;
                pace(n);
            }
        } finally {
            in.close();
        }
    }

    /** Waits as long as n bytes take at limitRate. */
    private static void pace(int n) throws IOException {
        int rate = limitRate;
        if (rate > 0) {
            try {
                Thread.sleep(n * 1000L / rate);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
    }
}
