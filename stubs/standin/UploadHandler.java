// Stand-in for the uniform upload server (a small working stand-in): takes the multipart form that
// com.iflytek.mobilex.uniform.VolleyWrapper posts (fields method and args, file parts), stores the files and answers.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves {@link #PATH}. Each request's files go to a new folder under a temp folder, as field/file name.
 * The answer is the uniform JSON: status "1", errCode, errMsg, method (the form's), and result, the JSON text of
 * the stored files ([{field, name, size, path}]). A request it cannot handle (not a multipart POST, no method,
 * args not a JSON object, no file) gets status "0" with errCode "400" and errMsg saying why.
 */
public class UploadHandler implements HttpHandler {

    public static final String PATH = "/rest/upload";

    private final File mRoot;

    public UploadHandler() throws IOException {
        mRoot = Files.createTempDirectory("standin-upload").toFile();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (!"POST".equals(exchange.getRequestMethod()) || type == null || !type.startsWith("multipart/form-data")) {
                throw new IllegalArgumentException("a multipart/form-data POST is expected");
            }
            String boundary = "--" + param(type, "boundary");
            byte[] body = GatewayHandler.readAll(exchange.getRequestBody());
            // ISO-8859-1 keeps one char per byte, so positions in the text are positions in the body
            String text = new String(body, StandardCharsets.ISO_8859_1);
            File dir = Files.createTempDirectory(mRoot.toPath(), "request").toFile();
            JSONArray files = new JSONArray();
            String method = null;
            String args = "{}";
            for (int pos = text.indexOf(boundary); pos >= 0 && !text.startsWith("--", pos + boundary.length()); ) {
                int headEnd = text.indexOf("\r\n\r\n", pos);
                int next = text.indexOf("\r\n" + boundary, headEnd);
                String head = text.substring(pos + boundary.length() + 2, headEnd);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
                String name = param(head, "name");
                String filename = param(head, "filename");
                if (filename != null) {
                    File file = new File(new File(dir, name), new File(filename).getName());
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), content);
                    files.add(new JSONObject().fluentPut("field", name).fluentPut("name", file.getName())
                            .fluentPut("size", content.length).fluentPut("path", file.getAbsolutePath()));
                } else if ("method".equals(name)) {
                    method = new String(content, StandardCharsets.UTF_8);
                } else if ("args".equals(name)) {
                    args = new String(content, StandardCharsets.UTF_8);
                }
                pos = next + 2;
            }
            if (method == null || method.isEmpty()) {
                throw new IllegalArgumentException("no method");
            }
            if (!(JSON.parse(args) instanceof JSONObject)) {
                throw new IllegalArgumentException("args is not a JSON object");
            }
            if (files.isEmpty()) {
                throw new IllegalArgumentException("no file");
            }
            answer.fluentPut("status", "1").fluentPut("errCode", "").fluentPut("errMsg", "")
                    .fluentPut("method", method).fluentPut("result", files.toJSONString());
        } catch (RuntimeException e) {
            answer.fluentPut("status", "0").fluentPut("errCode", "400").fluentPut("errMsg", e.getMessage());
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A header parameter: key=value or key="value" after a ';', null when absent. */
    private static String param(String header, String key) {
        Matcher m = Pattern.compile(";\\s*" + key + "=(\"([^\"]*)\"|[^;\\s]+)").matcher(header);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }
}
