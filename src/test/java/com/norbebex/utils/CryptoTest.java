/*
 * Exercises a two-sided key exchange with Comunicator and RSA key handling in CipherUtils. The
 * server makes an RSA key pair, and the client takes its modulus and exponent, makes an AES key
 * and sends it RSA-encrypted inside a JSON text. The server decrypts that text, and both sides
 * then share the AES key for their messages. The second test registers the FlexiCoreProvider
 * before CipherUtils makes any keys.
 */
package com.norbebex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.norbebex.helper.CipherUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;

import stubs.FlexiCoreProvider;

public class CryptoTest {

    @Test
    public void rsaThenAesRoundTripBetweenTwoSides() throws Exception {
        Comunicator server = new Comunicator(), client = new Comunicator();
        server.generateRSAPublicKey();
        client.initRSAPublicKey(server.getPublicKey(), server.getPublicExp());
        String key = client.generateAESKey();
        // The client holds only the public key, so encoding here and decoding on the server checks
        // that the two sides' keys match.
        String sent = client.process(Comunicator.Algorithm.RSA, Comunicator.Process.ENCODE, "{\"privateKey\":\"" + key + "\"}");
        assertEquals("{\"privateKey\":\"" + key + "\"}", server.process(Comunicator.Algorithm.RSA, Comunicator.Process.DECODE, sent));
        // a text longer than the RSA block is refused, not sent as ""
        char[] tooLong = new char[300];
        Arrays.fill(tooLong, 'a');
        assertThrows(IllegalStateException.class, () -> client.process(Comunicator.Algorithm.RSA, Comunicator.Process.ENCODE, new String(tooLong)));

        // The server takes the AES key as the client sent it, so both ends now hold the same key.
        server.initAESCipher(key);
        String answer = server.encriptAES("año ñandú");
        assertEquals("año ñandú", client.decritpAES(answer));
        // as Fetcher hands it on: URL-decoded, '+' turned to space
        assertEquals("año ñandú", client.decritpAES(answer.replace('+', ' ')));

        Comunicator other = new Comunicator();
        other.generateAESKey();
        // Another random AES key must not recover the text, and the call returns a value rather
        // than throwing.
        assertNotEquals("año ñandú", other.decritpAES(answer));
    }

    @Test
    public void cipherUtilsThroughTheFlexiCoreProvider() throws Exception {
        Security.addProvider(new FlexiCoreProvider());
        CipherUtils utils = new CipherUtils();
        KeyPair pair = utils.generateRSAKey();
        // The generated key pair has a 1024-bit modulus.
        assertEquals(1024, ((RSAPublicKey) pair.getPublic()).getModulus().bitLength());
        // descipherRSA returns a Cipher whose output the pair's private key decrypts through the
        // standard "RSA" cipher, which proves the two belong together.
        byte[] secret = utils.descipherRSA(pair).doFinal("hola".getBytes(StandardCharsets.UTF_8));
        Cipher decrypt = Cipher.getInstance("RSA");
        decrypt.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertEquals("hola", new String(decrypt.doFinal(secret), StandardCharsets.UTF_8));
    }
}
