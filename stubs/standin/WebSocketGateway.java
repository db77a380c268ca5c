// Stand-in for the API gateway's WebSocket endpoint (a small working stand-in): the RFC 6455 handshake and framing
// over a plain ServerSocket. Each message is checked the way RequestUtil.buildWsRequestData signs it, and answered.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accepts any path. Every text or binary message is answered in a frame of the same kind with JSON:
 * accepted (the signature matches, app {@link GatewayHandler#APP_ID}), path, stage and body (as text).
 * A close frame is answered with a close frame and the connection ends.
 */
public class WebSocketGateway {

    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final ServerSocket server;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    private WebSocketGateway(ServerSocket server) {
        this.server = server;
    }

    /** Listens on 127.0.0.1; port 0 picks a free port (read it from getPort()). */
    public static WebSocketGateway start(int port) throws IOException {
        final WebSocketGateway gateway = new WebSocketGateway(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
        Thread accept = new Thread(() -> {
            while (!gateway.server.isClosed()) {
                try {
                    final Socket socket = gateway.server.accept();
                    gateway.open.add(socket);
                    Thread serve = new Thread(() -> serve(socket));
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return gateway;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Stops listening and ends the open connections. */
    public void stop() throws IOException {
        server.close();
        for (Socket socket : open) {
            socket.close();
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String key = null;
            // Only the Sec-WebSocket-Key header is looked at, so any request line, path or set of
            // headers gets a 101 answer, even with no key at all; RFC 6455 instead has the server
            // refuse a handshake that lacks the Upgrade, Connection, key or version headers.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("sec-websocket-key:")) {
                    key = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            String accept = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            while (true) {
                int opcode = in.readUnsignedByte() & 0x0f;   // FIN is assumed: the client sends whole messages
                int second = in.readUnsignedByte();
                long length = second & 0x7f;
                if (length == 126) {
                    length = in.readUnsignedShort();
                } else if (length == 127) {
                    length = in.readLong();
                }
                byte[] mask = new byte[4];
                // An unmasked client frame is accepted here, with its payload used as sent,
                // whereas RFC 6455 has a server close the connection when a client frame arrives
                // without a mask.
                if ((second & 0x80) != 0) {
                    in.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                if (opcode == 0x8) {
                    writeFrame(out, 0x8, payload);
                    return;
                } else if (opcode == 0x9) {
                    writeFrame(out, 0xA, payload);
                } else if (opcode == 0x1 || opcode == 0x2) {
                    writeFrame(out, opcode, answer(payload).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String answer(byte[] payload) throws Exception {
        JSONObject msg = JSON.parseObject(new String(payload, StandardCharsets.UTF_8));
        JSONObject auth = msg.getJSONObject("headers");
        String path = msg.getString("path");
        String expected = GatewayHandler.sign(GatewayHandler.APP_SECRET, path, null, auth.getString("S-Auth-Nonce"),
                auth.getString("S-Auth-Timestamp"), auth.getString("S-Auth-AppId"), null);
        JSONArray array = msg.getJSONArray("body");
        byte[] body = new byte[array.size()];
        for (int i = 0; i < body.length; i++) {
            body[i] = array.getByteValue(i);
        }
        JSONObject answer = new JSONObject();
        answer.put("accepted", GatewayHandler.APP_ID.equals(auth.getString("S-Auth-AppId"))
                && expected.equals(auth.getString("S-Auth-Signature")));
        answer.put("path", path);
        answer.put("stage", auth.getString("S-Auth-Stage"));
        answer.put("body", new String(body, StandardCharsets.UTF_8));
        return answer.toJSONString();
    }

    /** A server frame: FIN set, not masked. */
    private static void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        out.write(0x80 | opcode);
        if (payload.length < 126) {
            out.write(payload.length);
        } else if (payload.length < 65536) {
            out.write(126);
            out.write(payload.length >>> 8);
            out.write(payload.length & 0xff);
        } else {
            out.write(127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) ((long) payload.length >>> shift) & 0xff);
            }
        }
        out.write(payload);
        out.flush();
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("connection closed in the handshake");
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
}
