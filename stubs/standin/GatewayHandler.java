// Stand-in for the API gateway (a small working stand-in): checks a request's S-Auth signature the way the SDK's
// RequestUtil builds it, decrypts an encrypted body with the gateway's RSA private key, and answers with what it received.
package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every path under {@link #PATH}. The one app it knows is {@link #APP_ID} with {@link #APP_SECRET};
 * the RSA key pair is made at start, its public half is {@link #publicKey()}. A request whose signature or
 * S-Content-MD5 does not match is answered 401. Otherwise the answer is JSON: method, path, query, headers
 * (names in lower case, first values), encrypted, body (as text, decrypted) and form (when the body is a form).
 */
public class GatewayHandler implements HttpHandler {

    public static final String PATH = "/gateway";
    public static final String APP_ID = "standin-app";
    public static final String APP_SECRET = "standin-secret";
    /** PKCS12 key store of the HTTPS gateway; its certificate is src/main/assets/gateway.cer. */
    public static final String KEY_STORE = "stubs/standin/gateway.p12";

    private static final KeyPair KEYS = rsaKeys();

    /** The gateway's RSA public key, Base64 of its X.509 encoding (the app's publicKey setting). */
    public static String publicKey() {
        return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Headers h = exchange.getRequestHeaders();
            URI uri = exchange.getRequestURI();
            byte[] body = readAll(exchange.getRequestBody());
            String pathWithQuery = uri.getPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            String randomKey = h.getFirst("S-Auth-RandomKey");
            String md5 = h.getFirst("S-Content-MD5");
            String expected = sign(APP_SECRET, pathWithQuery, randomKey, h.getFirst("S-Auth-Nonce"),
                    h.getFirst("S-Auth-Timestamp"), h.getFirst("S-Auth-AppId"), md5);
            boolean md5Ok = md5 == null
                    || md5.equals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body)));
            if (!APP_ID.equals(h.getFirst("S-Auth-AppId")) || !expected.equals(h.getFirst("S-Auth-Signature")) || !md5Ok) {
                reply(exchange, 401, "{\"error\":\"signature refused\"}");
                return;
            }
            if (randomKey != null) {
                body = decrypt(randomKey, body);
            }
            String text = new String(body, StandardCharsets.UTF_8);
            JSONObject echo = new JSONObject();
            echo.put("method", exchange.getRequestMethod());
            echo.put("path", uri.getPath());
            echo.put("query", split(uri.getRawQuery()));
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, List<String>> e : h.entrySet()) {
                headers.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().get(0));
            }
            echo.put("headers", headers);
            echo.put("encrypted", randomKey != null);
            echo.put("body", text);
            String type = h.getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                echo.put("form", split(text));
            }
            reply(exchange, 200, echo.toJSONString());
        } catch (Exception e) {
            reply(exchange, 400, new JSONObject().fluentPut("error", e.toString()).toJSONString());
        }
    }

    /** Base64(HmacSHA256(secret, the parts joined by "\n", null as "")). */
    static String sign(String secret, String pathWithQuery, String... parts) throws Exception {
        StringBuilder sb = new StringBuilder(pathWithQuery);
        for (String part : parts) {
            sb.append('\n').append(part == null ? "" : part);
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** The RSA-wrapped key opens the AES key; the body is Base64(IV + AES/CBC ciphertext). */
    private static byte[] decrypt(String randomKey, byte[] body) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
        byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(randomKey));
        byte[] data = Base64.getDecoder().decode(new String(body, StandardCharsets.UTF_8));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
        return aes.doFinal(data, 16, data.length - 16);
    }

    private static JSONObject split(String encoded) throws IOException {
        JSONObject map = new JSONObject();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** TLS context of the HTTPS gateway, from {@link #KEY_STORE} (password "standin"). */
    static SSLContext sslContext() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static KeyPair rsaKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
