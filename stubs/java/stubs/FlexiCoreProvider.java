/*
 * STAND-IN for the FlexiCore JCA provider that helper/CipherUtils asks for by name; no registry
 * serves it. It offers the RSA KeyPairGenerator and Cipher under the name "FlexiCore" by handing
 * on to the JDK's own. The caller registers it: Security.addProvider(new stubs.FlexiCoreProvider()).
 */
package stubs;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Registers two services under the name FlexiCore: RSA key-pair generation and the RSA cipher,
 * where the real FlexiCore provider offers many more algorithms. Each SPI builds one JDK object
 * when it is made, SunRsaSign's generator or SunJCE's RSA/ECB/PKCS1Padding cipher, and hands every
 * call on to it. A mode other than ECB or a padding other than PKCS1Padding throws.
 */
public class FlexiCoreProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public FlexiCoreProvider() {
        super("FlexiCore", 1.0, "Stand-in for FlexiCore: RSA from the JDK");
        put("KeyPairGenerator.RSA", RSAKeyPairGenerator.class.getName());
        put("Cipher.RSA", RSACipher.class.getName());
    }

    public static class RSAKeyPairGenerator extends KeyPairGeneratorSpi {
        private final KeyPairGenerator jdk;

        public RSAKeyPairGenerator() throws NoSuchAlgorithmException {
            jdk = KeyPairGenerator.getInstance("RSA", Security.getProvider("SunRsaSign"));
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            jdk.initialize(keysize, random);
        }

        @Override
        public KeyPair generateKeyPair() {
            return jdk.generateKeyPair();
        }
    }

    public static class RSACipher extends CipherSpi {
        private final Cipher jdk;

        public RSACipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
            jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", Security.getProvider("SunJCE"));
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!mode.equalsIgnoreCase("ECB")) throw new NoSuchAlgorithmException(mode);
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!padding.equalsIgnoreCase("PKCS1Padding")) throw new NoSuchPaddingException(padding);
        }

        @Override
        protected int engineGetBlockSize() {
            return jdk.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return jdk.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return jdk.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return jdk.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            jdk.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            jdk.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            jdk.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return jdk.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) throws ShortBufferException {
            return jdk.update(input, offset, len, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
            return jdk.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return jdk.doFinal(input, offset, len, output, outputOffset);
        }
    }
}
