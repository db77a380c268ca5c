// Stand-in for the object storage (a small working stand-in): keeps objects in memory by bucket and key;
// a PUT must carry credentials issued by TokenServer and their signature, a GET reads an object back.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves {@link #PATH}&lt;bucket&gt;/&lt;key&gt;. PUT: header x-oss-security-token, and Authorization
 * "OSS &lt;AccessKeyId&gt;:&lt;Base64 HMAC-SHA1 under the secret of "PUT\n&lt;Content-Type&gt;\n&lt;token&gt;\n/&lt;bucket&gt;/&lt;key&gt;"&gt;";
 * stores the body and answers 200 with its MD5 as ETag, or 403 saying why. GET: the object, or 404.
 */
public class ObjectStorage implements HttpHandler {

    public static final String PATH = "/oss/";

    private final Map<String, byte[]> mObjects = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String resource = exchange.getRequestURI().getPath().substring(PATH.length() - 1);
        if ("GET".equals(exchange.getRequestMethod())) {
            byte[] object = mObjects.get(resource);
            if (object == null) {
                UpdateServer.send(exchange, 404, "text/plain", ("NoSuchKey " + resource).getBytes(StandardCharsets.UTF_8));
            } else {
                UpdateServer.send(exchange, 200, "application/octet-stream", object);
            }
            return;
        }
        byte[] body = UpdateServer.readAll(exchange.getRequestBody());
        String refused = check(exchange, resource);
        if (refused != null) {
            UpdateServer.send(exchange, 403, "text/plain", ("AccessDenied: " + refused).getBytes(StandardCharsets.UTF_8));
            return;
        }
        mObjects.put(resource, body);
        exchange.getResponseHeaders().set("ETag", "\"" + UpdateServer.md5(body) + "\"");
        UpdateServer.send(exchange, 200, "text/plain", new byte[0]);
    }

    /** Why the PUT is refused, or null. */
    private static String check(HttpExchange exchange, String resource) {
        String token = exchange.getRequestHeaders().getFirst("x-oss-security-token");
        String[] issued = token == null ? null : TokenServer.ISSUED.get(token);
        if (issued == null) {
            return "security token not issued by the token server";
        }
        String toSign = "PUT\n" + exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + token + "\n" + resource;
        String expected = "OSS " + issued[0] + ":" + sign(issued[1], toSign);
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? null : "signature does not match";
    }

    private static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
