// Stand-in server program: one local HTTP server that plays every outside server the app talks to.
// Each outside server is one handler on its own path; tests and runs start it on a free local port.
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class StandInServer {

    /** The update server (check and APK download); tests publish their release on it. */
    public static final UpdateServer UPDATE = new UpdateServer();

    /**
     * Starts the server on 127.0.0.1; port 0 picks a free port (read it from getAddress()).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(GatewayHandler.PATH, new GatewayHandler());
        server.createContext("/sdk-release/", UPDATE);
        server.createContext(GeocoderHandler.PATH, new GeocoderHandler());
        server.createContext(UploadHandler.PATH, new UploadHandler());
        server.createContext(FileServer.PATH, new FileServer());
        server.createContext(TokenServer.PATH, new TokenServer());
        server.createContext(ObjectStorage.PATH, new ObjectStorage());
        server.start();
        return server;
    }

    /**
     * The API gateway over HTTPS (the app trusts only src/main/assets/gateway.cer); port 0 picks a free port.
     */
    public static HttpsServer startHttps(int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(GatewayHandler.sslContext()));
        server.createContext(GatewayHandler.PATH, new GatewayHandler());
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("stand-in server on http://127.0.0.1:" + server.getAddress().getPort());
        HttpsServer gateway = startHttps(args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        System.out.println("API gateway on https://127.0.0.1:" + gateway.getAddress().getPort() + GatewayHandler.PATH
                + ", public key " + GatewayHandler.publicKey());
        WebSocketGateway ws = WebSocketGateway.start(args.length > 2 ? Integer.parseInt(args[2]) : 8090);
        System.out.println("API gateway WebSocket on ws://127.0.0.1:" + ws.getPort());
    }
}
