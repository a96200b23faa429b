/*
 * Stand-in for the campus server's membership API, not the real server: the session's account,
 * app orders with WeChat Pay fields signed by a key it makes, and an order's status, over HTTPS
 * on 127.0.0.1:443. signIn stands in for sign-in, settle for WeChat Pay's notice to the server.
 */
package campus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CampusApi {
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Order number to {account, channel, status}. */
    private final Map<String, String[]> orders = new ConcurrentHashMap<>();
    private final Set<String> members = ConcurrentHashMap.newKeySet();
    private final String appId;
    private final String partnerId;
    private final KeyPair signingKey;
    private final HttpsServer server;

    public CampusApi(String keystore, String password, String appId, String partnerId) throws Exception {
        this.appId = appId;
        this.partnerId = partnerId;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // Unlike WeChat Pay, where app payment fields are signed with the merchant's registered
        // private key, this stub makes a new RSA key pair for each instance, so its sign values
        // cannot be checked against any merchant certificate and change meaning on every restart.
        signingKey = generator.generateKeyPair();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String signIn(String account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return token;
    }

    /** Paid makes the owner's membership active; or closed, failed, refunded. */
    public void settle(String orderNo, String status) {
        String[] order = orders.get(orderNo);
        order[2] = status;
        if ("paid".equals(status)) members.add(order[0]);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String account = auth == null || !auth.startsWith("Bearer ") ? null : sessions.get(auth.substring(7));
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String[] order = path.startsWith("/api/orders/") ? orders.get(path.substring(12)) : null;
        int code = 200;
        String body;
        if (account == null) {
            code = 401;
            body = "{\"error\":\"unauthorized\"}";
        } else if (path.equals("/api/session")) {
            body = "{\"account\":\"" + account + "\"}";
        } else if (path.equals("/api/orders") && "POST".equals(exchange.getRequestMethod())) {
            body = create(account, query != null && query.startsWith("channel=") ? query.substring(8) : "");
        } else if (order != null && order[0].equals(account)) {
            body = String.format("{\"orderNo\":\"%s\",\"account\":\"%s\",\"channel\":\"%s\",\"status\":\"%s\",\"active\":%b}",
                    path.substring(12), order[0], order[1], order[2], members.contains(account));
        } else {
            code = 404;
            body = "{\"error\":\"not found\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String create(String account, String channel) {
        String orderNo = "M" + UUID.randomUUID().toString().replace("-", "");
        orders.put(orderNo, new String[] {account, channel, "pending"});
        String prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String time = Long.toString(System.currentTimeMillis() / 1000);
        String sign;
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(signingKey.getPrivate());
            signer.update((appId + "\n" + time + "\n" + nonce + "\n" + prepayId + "\n").getBytes(StandardCharsets.UTF_8));
            sign = Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return String.format("{\"orderNo\":\"%s\",\"account\":\"%s\",\"channel\":\"%s\",\"pay\":{\"appId\":\"%s\","
                        + "\"partnerId\":\"%s\",\"prepayId\":\"%s\",\"nonceStr\":\"%s\",\"timeStamp\":\"%s\","
                        + "\"packageValue\":\"Sign=WXPay\",\"sign\":\"%s\",\"signType\":\"RSA\"}}",
                orderNo, account, channel, appId, partnerId, prepayId, nonce, time, sign);
    }
}
