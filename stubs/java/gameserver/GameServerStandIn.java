/*
 * Stand-in for the game's server (a host, not rebuilt): an HTTP server on 127.0.0.1 that echoes what
 * IAPManager.SendBufferToServer_POST posts. A form field json holding {"i": <hex>, "v": <hex>} is
 * decrypted with AES/CBC/PKCS5Padding, the server's key and the first 16 bytes of i, and the text is
 * sent back encrypted as {"iv": <hex>, "response": <hex>}; any other json field is echoed as it is.
 * A request that cannot be decrypted gets 400 with {"error": {"code": 400, "message": ...}}.
 * Its host (a test or the example) starts and stops it.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServerStandIn {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private final HttpServer server;
    private final SecretKeySpec key;

    /** Starts the server on a free port of 127.0.0.1, with the AES key that the game passes as encryptKey. */
    public GameServerStandIn(String encryptKey) throws IOException {
        key = new SecretKeySpec(encryptKey.getBytes(StandardCharsets.UTF_8), "AES");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String json = "";
        for (String field : form.split("&")) {
            if (field.startsWith("json=")) {
                json = URLDecoder.decode(field.substring("json=".length()), StandardCharsets.UTF_8);
            }
        }
        int status = 200;
        String reply = json;
        JSONObject request = null;
        try {
            request = new JSONObject(json);
        } catch (JSONException e) {
            // not an object: echoed as it is
        }
        if (request != null && request.has("i") && request.has("v")) {
            try {
                byte[] iv = Arrays.copyOf(HEX.parseHex(request.getString("i")), 16);
                byte[] text = crypt(Cipher.DECRYPT_MODE, iv, HEX.parseHex(request.getString("v")));
                byte[] replyIv = new byte[16];
                new SecureRandom().nextBytes(replyIv);
                reply = new JSONObject().put("iv", HEX.formatHex(replyIv))
                        .put("response", HEX.formatHex(crypt(Cipher.ENCRYPT_MODE, replyIv, text))).toString();
            } catch (GeneralSecurityException | JSONException | IllegalArgumentException e) {
                status = 400;
                reply = "{\"error\":{\"code\":400,\"message\":" + JSONObject.quote("Cannot decrypt the request: " + e) + "}}";
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] crypt(int mode, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
