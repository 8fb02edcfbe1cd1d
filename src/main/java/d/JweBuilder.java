package d;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;

import java.text.ParseException;

import javax.crypto.spec.SecretKeySpec;

/**
 * Secure-messaging payloads as compact JWE (dir, A256CBC-HS512): the content key is the session's
 * MAC key followed by its ENC key (both hex, as Codec gives them), the key ID the session ID and
 * the content type names what is carried.
 */
public final class JweBuilder {
    private JweBuilder() {
    }

    public static String encrypt(String encKey, String macKey, String sessionID, String contentType, String payload)
            throws JOSEException {
        JWEObject jwe = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A256CBC_HS512)
                .keyID(sessionID).contentType(contentType).build(), new Payload(payload));
        jwe.encrypt(new DirectEncrypter(contentKey(encKey, macKey)));
        return jwe.serialize();
    }

    public static String decrypt(String encKey, String macKey, String jwe, String contentType)
            throws ParseException, JOSEException {
        JWEObject object = JWEObject.parse(jwe);
        if (!contentType.equals(object.getHeader().getContentType())) {
            throw new JOSEException("Unexpected content type " + object.getHeader().getContentType());
        }
        object.decrypt(new DirectDecrypter(contentKey(encKey, macKey)));
        return object.getPayload().toString();
    }

    private static SecretKeySpec contentKey(String encKey, String macKey) {
        return new SecretKeySpec(Codec.decode(macKey + encKey), "AES");
    }
}
