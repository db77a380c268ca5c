// Stand-in for the object storage's token server (a small working stand-in): each GET issues fresh
// STS-style temporary credentials, which ObjectStorage then accepts.
package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves {@link #PATH}: answers {StatusCode 200, AccessKeyId, AccessKeySecret, SecurityToken, Expiration}
 * (one hour on).
 */
public class TokenServer implements HttpHandler {

    public static final String PATH = "/sts/token";

    /** Issued credentials: security token to {AccessKeyId, AccessKeySecret}. */
    static final Map<String, String[]> ISSUED = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String id = "STS." + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String secret = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString();
        ISSUED.put(token, new String[]{id, secret});
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject answer = new JSONObject();
        answer.put("StatusCode", 200);
        answer.put("AccessKeyId", id);
        answer.put("AccessKeySecret", secret);
        answer.put("SecurityToken", token);
        answer.put("Expiration", iso.format(new Date(System.currentTimeMillis() + 3600 * 1000L)));
        UpdateServer.send(exchange, 200, "application/json", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }
}
