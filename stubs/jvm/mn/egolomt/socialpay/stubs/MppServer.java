/*
 * Stand-in for the issuer's Mobile Payment Platform (MPP) and its back end, which cannot be had
 * here. It listens on the address of the SDK setting mpp.url and does the MPP's work: unwraps
 * the DEKs sent to it with its private key (stubs/jvm/mpp_private_key.pem), checks the login MAC,
 * issues session keys, reads and answers JWE payloads, makes limited-use keys, stores uploaded
 * transactions and replenish notifications. As the issuer's back end it encrypts a card for a
 * device from its SDK properties and makes key lists from a LUK secret.
 */
package mn.egolomt.socialpay.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MppServer implements AutoCloseable {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final HttpServer server;
    private final PrivateKey privateKey;
    private final byte[] requesterKey;
    private final Map<String, byte[]> sessions = new ConcurrentHashMap<>();
    private final Map<String, Integer> atcs = new ConcurrentHashMap<>();
    public final List<JsonObject> uploads = new CopyOnWriteArrayList<>();
    public final List<String> notifications = new CopyOnWriteArrayList<>();
    /** How many secure messages to answer with "login expired". */
    public volatile int expireLogins;
    /** Answer replenish requests with "05" (refused). */
    public volatile boolean refuseReplenish;

    /** requesterKey: the requester key the app signs its logins with. */
    public MppServer(String requesterKey) throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("src/main/assets/hcesdk.properties")) {
            settings.load(in);
        }
        URL url = new URL(settings.getProperty("mpp.url"));
        String pem = new String(Files.readAllBytes(Paths.get("stubs/jvm/mpp_private_key.pem")), StandardCharsets.US_ASCII);
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
        this.requesterKey = MessageDigest.getInstance("SHA-256").digest(requesterKey.getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        route(url.getPath() + "login", this::login);
        route(url.getPath() + "secure", this::secure);
        server.start();
    }

    private void route(String path, UnaryOperator<JsonObject> handler) {
        server.createContext(path, exchange -> {
            byte[] answer;
            try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                answer = handler.apply(JsonParser.parseReader(in).getAsJsonObject()).toString().getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
    }

    private JsonObject login(JsonObject request) {
        StringBuilder signed = new StringBuilder();
        for (String field : new String[]{"messageType", "version", "requestorID", "stan", "clientID", "mppPubKeyId",
                "encryptedDEK", "datetime"}) {
            signed.append(text(request, field));
        }
        if (!hex(hmac(requesterKey, signed.toString().getBytes(StandardCharsets.UTF_8))).equals(text(request, "mac"))) {
            return answer("05");
        }
        byte[] dek = unwrapDek(text(request, "encryptedDEK"));
        String encKey = hex(random(16));
        String macKey = hex(random(16));
        String sessionID = UUID.randomUUID().toString();
        sessions.put(sessionID, (macKey + encKey).getBytes(StandardCharsets.US_ASCII));
        JsonObject answer = answer("00");
        answer.addProperty("sessionID", sessionID);
        answer.addProperty("encKey", encrypt(Arrays.copyOf(dek, 16), encKey.getBytes(StandardCharsets.US_ASCII)));
        answer.addProperty("macKey", encrypt(Arrays.copyOf(dek, 16), macKey.getBytes(StandardCharsets.US_ASCII)));
        return answer;
    }

    private JsonObject secure(JsonObject request) {
        byte[] sessionKey = sessions.get(text(request, "sessionID"));
        if (sessionKey == null) {
            return answer("82");
        }
        if (expireLogins > 0) {
            expireLogins--;
            sessions.remove(text(request, "sessionID"));
            return answer("81");
        }
        try {
            JWEObject jwe = JWEObject.parse(text(request, "payload"));
            jwe.decrypt(new DirectDecrypter(sessionKey));
            JsonObject reply = handle(JsonParser.parseString(jwe.getPayload().toString()).getAsJsonObject());
            JWEObject sealed = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A256CBC_HS512)
                    .contentType("msg").build(), new Payload(reply.toString()));
            sealed.encrypt(new DirectEncrypter(sessionKey));
            JsonObject answer = answer("00");
            answer.addProperty("payload", sealed.serialize());
            return answer;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private JsonObject handle(JsonObject message) {
        String tokenID = text(message, "tokenID");
        switch (text(message, "messageType")) {
            case "OTP":
                JsonObject otp = answer("00");
                otp.addProperty("enrolID", text(message, "enrolID"));
                otp.addProperty("idvExpiry", "300");
                otp.addProperty("idvLength", "6");
                otp.addProperty("idvMaxAttempt", "3");
                return otp;
            case "REPLENISH":
                if (refuseReplenish) {
                    return answer("05");
                }
                JsonObject keys = answer("00");
                keys.addProperty("tokenID", tokenID);
                keys.add("tokenKey", keys(tokenID, unwrapDek(text(message, "encryptedDEK")),
                        Integer.parseInt(text(message, "numKeys"))));
                return keys;
            case "TRANSACTION_UPLOAD":
                uploads.add(message);
                return answer("00");
            case "TRANSACTION_DOWNLOAD":
                for (int i = uploads.size() - 1; i >= 0; i--) {
                    JsonObject upload = uploads.get(i);
                    if (tokenID.equals(text(upload, "tokenID"))) {
                        JsonObject transaction = answer("00");
                        transaction.addProperty("transAmount", text(upload, "amount"));
                        transaction.addProperty("currencyCode", text(upload, "currencyCode"));
                        transaction.addProperty("transDate", text(upload, "datetime"));
                        transaction.addProperty("transType", text(upload, "transType"));
                        transaction.addProperty("transStatus", "APPROVED");
                        return transaction;
                    }
                }
                return answer("25");
            case "NOTIFY_REPLENISH":
                notifications.add(text(message, "status"));
                return answer("00");
            default:
                return answer("12");
        }
    }

    /** The issuer's back end: a new card for the device whose SDK properties these are, encrypted for it. */
    public String encryptCard(String sdkProperties, String pan, int keyCount) {
        JsonObject properties = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(sdkProperties),
                StandardCharsets.UTF_8)).getAsJsonObject();
        byte[] dek = unwrapDek(text(properties, "encryptedDEK"));
        StringBuilder tokenPan = new StringBuilder("4");
        while (tokenPan.length() < 16) {
            tokenPan.append(RANDOM.nextInt(10));
        }
        String tokenID = "TKN" + tokenPan.substring(10);
        JsonObject card = new JsonObject();
        card.addProperty("tokenID", tokenID);
        card.addProperty("maskedRealPan", pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4));
        card.addProperty("aid", "A0000000031010");
        card.addProperty("panSeq", "01");
        card.addProperty("track2", tokenPan + "D2912201000000000F");
        card.add("tokenKey", keys(tokenID, dek, keyCount));
        return encrypt(Arrays.copyOf(dek, 16), card.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The issuer's back end: keys for a token, sent under the DEK of the LUK secret. */
    public String keyList(String lukSecret, String tokenID, int count) {
        JsonObject list = new JsonObject();
        list.add("tokenKey", keys(tokenID, unwrapDek(lukSecret), count));
        return list.toString();
    }

    private JsonArray keys(String tokenID, byte[] dek, int count) {
        byte[] dek2 = Arrays.copyOfRange(dek, 16, 32);
        JsonArray keys = new JsonArray();
        for (int i = 0; i < count; i++) {
            JsonObject key = new JsonObject();
            String atc = String.format("%04X", atcs.merge(tokenID, 1, Integer::sum));
            key.addProperty("atc", atc);
            key.addProperty("limitedUseKey", encrypt(dek2, hex(random(16)).getBytes(StandardCharsets.US_ASCII)));
            key.addProperty("limitedUseKey2", encrypt(dek2, hex(random(16)).getBytes(StandardCharsets.US_ASCII)));
            key.addProperty("derivationData", hex(random(8)));
            key.addProperty("ttl", "86400");
            keys.add(key);
        }
        return keys;
    }

    private byte[] unwrapDek(String wrapped) {
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            return rsa.doFinal(Base64.getMimeDecoder().decode(wrapped));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String encrypt(byte[] key, byte[] plain) {
        try {
            byte[] iv = random(16);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] sealed = aes.doFinal(plain);
            byte[] out = Arrays.copyOf(iv, 16 + sealed.length);
            System.arraycopy(sealed, 0, out, 16, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** A field as the app's StringBuilder appends it: absent or null reads "null". */
    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "null";
    }

    private static JsonObject answer(String respCode) {
        JsonObject answer = new JsonObject();
        answer.addProperty("respCode", respCode);
        return answer;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
