/*
 * Loads one key store when the class loads and uses it for two jobs: signing outgoing plain text
 * with the merchant's private key, and checking the platform's signature on replies with the
 * certificate held under the paygate alias. getSign and getVerify each build a fresh KeyProvider
 * over the shared static keyStore, so both depend on the static block having loaded it. Reply XML
 * becomes a JSONObject in one of two ways: through the library XML converter, or through a dom4j
 * read that keeps only the root's direct children as name to trimmed-text pairs.
 */
package com.alrilin.bank.psbc;

import com.psbc.payment.client.core.KeyProvider;
import com.psbc.payment.client.core.Signature;
import com.alrilin.bank.psbc.html5.PSBCConfig;
import com.alrilin.json.JSONObject;
import com.alrilin.json.XML;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.StringReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class PSBCUtils extends PSBCConfig {
    /**
     * Set once in the static block and shared by every signing and verifying call. If loading
     * throws, the stack trace is printed and the field stays null.
     */
    private static KeyStore keyStore;
    static {
        try {
            // Registers the JSSE provider before the key store is opened.
            Security.addProvider(new Provider());
            keyStore = KeyProvider.getInstance(JKS_FILE(), JKS_PASSWORD());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns hex text into bytes, two characters per byte, so "0a1f" gives {0x0a, 0x1f}. Null or
     * blank input gives an empty array, and a pair that is not hex makes Integer.parseInt throw
     * NumberFormatException.
     */
    private static byte[] hexToBytes(final String value) {
        if (value == null || value.trim().length() == 0) {
            return new byte[0];
        }

        byte[] bytes = new byte[value.length() / 2];
        for (int i = 0; i < value.length() / 2; i++) {
            bytes[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 获取本机私钥签名
     * 
     * @param plain
     */

    public static String getSign(final String plain) throws Exception {
        KeyProvider keyProvider = new KeyProvider(keyStore);

        // The alias and key password are read from configuration on each call, not cached.
        PrivateKey privateKey = keyProvider.getPrivateKey(MERCHANT_KEY_ALIAS(),
                MERCHANT_KEY_PASSWORD());
        return new Signature().sign(plain, privateKey);
    }

    /**
     * 验证
     * 
     * @param plain
     * @param signature
     * @param publicKey
     */
    private static boolean verify(final String plain, final String signature, final PublicKey publicKey)
            throws Exception {
        java.security.Signature sign;
        // These checks run before the try block, so a missing argument reaches the caller as
        // IllegalArgumentException rather than rewrapped.
        notNull(plain, "plain is null.");
        notNull(signature, "signature is null.");
        notNull(publicKey, "publicKey is null.");
        try {
            // The platform's signature is expected as hex of an MD5withRSA signature over the
            // plain text's bytes in the platform default charset.
            sign = java.security.Signature.getInstance("MD5withRSA");
            sign.initVerify(publicKey);
            sign.update(plain.getBytes());
            return sign.verify(hexToBytes(signature));
        } catch (Exception e) {
            // Any failure inside the try, including a bad hex pair, is rewrapped so callers get an
            // Exception with the original as its cause.
            throw new Exception(e);
        }
    }

    /**
     * 验证
     * 
     * @param plain
     * @param signature
     * @return 结果
     * @throws Exception
     */
    static public boolean getVerify(final String plain, final String signature) throws Exception {

        // get the certificate of paygate
        KeyProvider kp = new KeyProvider(keyStore);
        // The platform's public key comes from the same key store that holds the merchant's
        // private key, looked up by the paygate alias.
        Certificate certificate = kp.getCertificate(PAYGATE_KEY_ALIAS());

        notNull(certificate, "can't get the certificate of paygate.");

        // Use public key to check signature
        return verify(plain, signature, certificate.getPublicKey());
    }

    public static void notNull(Object obj, String message) throws Exception {
        if (obj == null)
            throw new IllegalArgumentException(message);
    }

    /**
     * Uses the library's XML converter directly and sets no parser features, unlike
     * xmlstringToJson.
     */
    public static JSONObject xmlToJson(String xmlstr) {
        return XML.toJSONObject(xmlstr);
    }

    @SuppressWarnings("unchecked")
    public static JSONObject xmlstringToJson(String xmlstr) throws Exception {
        SAXReader reader = new SAXReader();
        // external entities and DTDs are not resolved
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = reader.read(new StringReader(xmlstr));
        Element root = document.getRootElement();
        JSONObject object = new JSONObject();

        // Reads only the root's direct children, and for each one keeps only its own trimmed text;
        // deeper elements and attributes are not carried over.
        for (Iterator<Element> i = root.elementIterator(); i.hasNext();) {
            Element ele = i.next();
            object.put(ele.getName(), ele.getTextTrim());
        }
        return object;
    }
}
