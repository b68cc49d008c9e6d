/*
 * Encrypts and decrypts strings with RSA or AES between two parties and returns ciphertext as
 * Base64Coder text. For RSA, one party generates a key pair and passes its hex modulus and public
 * exponent to the other. That party encrypts with them, and only the holder of the private
 * exponent can decrypt. For AES, one party produces a Base64Coder key that the other installs with
 * initAESCipher. Keys live as strings in instance fields; Cipher objects are built from them on
 * first use and cached until an init method clears them. process routes each algorithm and
 * direction to the matching method.
 */
package com.norbebex.utils;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Comunicator {
    private static final Logger logger = Logger.getLogger(Comunicator.class.getName());
    private static final String DEFAULT_CHARSET_NAME = "UTF-8";
    private static final Charset DEFAULT_CHARSET = Charset.forName(DEFAULT_CHARSET_NAME);
    private static final Logger LOG = Logger.getLogger(Comunicator.class.getName());
    /**
     * Bit length given to the AES KeyGenerator: 128 bits gives a 16-byte key. Because the IV is
     * copied from the key bytes, this also gives the 16-byte IV that AES/CBC needs.
     */
    private static final int KEY_LENGTH = 128;

    /**
     * Runs both flows between two instances. For RSA, c1 makes the key pair and c2 gets only the
     * public modulus and exponent, so c2 encrypts and c1 decrypts. For AES, c2 makes the key and
     * c1 installs it, so c1 encrypts and c2 decrypts. Any failure is logged as a warning and not
     * propagated.
     */
    public static void main(String... args) {
        LOG.setLevel(Level.ALL);
        String example = "Cadena de ejemplo";
        Comunicator c1 = new Comunicator(), c2 = new Comunicator();

        System.out.println("Example: [" + example + "]");

        try {
            LOG.log(Level.INFO, " ----------------------------------- RSA ------------------------------- ");
            LOG.log(Level.INFO, "Se genera una llave privada y su contrparte pública en C1");
            c1.generateRSAPublicKey();
            LOG.log(Level.INFO, "\nrsaPublicKey: {0}\n rsaPublicExp: {1}\n rsaPrivateKey: {2}\nrsaPrivateExp: {3}\n",
                    new Object[]{c1.rsaPublicKey, c1.rsaPublicExp, c1.rsaPrivateKey, c1.rsaPrivateExp});
            LOG.log(Level.INFO, "Se inicializa C2 con los datos públicos");
            // c2 never receives the private exponent; this call also clears c2's cached RSAEncoder
            // so it is built from these values.
            c2.initRSAPublicKey(c1.getPublicKey(), c1.getPublicExp());

            String RSAExample = c2.process(Algorithm.RSA, Process.ENCODE, example);
            LOG.log(Level.INFO, "Encoded by C2: [{0}]", RSAExample);
            LOG.log(Level.INFO, "Decoded by C1: [{0}]", c1.process(Algorithm.RSA, Process.DECODE, RSAExample));

            LOG.log(Level.INFO, " ----------------------------------- AES ------------------------------- ");
            LOG.log(Level.INFO, "Se genera una llave privada C2");
            String key = c2.generateAESKey();
            LOG.log(Level.INFO, "Se incializa C1 con la llave privada de C2 ([{0}])", key);
            // c2 kept the generated key in its own aesKey, so c2's decoder is later built from the
            // same bytes that c1 installs here.
            c1.initAESCipher(key);
            String AESExample = c1.process(Algorithm.AES, Process.ENCODE, example);
            
            LOG.log(Level.INFO, "Encoded by C1: [{0}]", AESExample);
            LOG.log(Level.INFO, "Decoded by C2: [{0}]", c2.process(Algorithm.AES, Process.DECODE, AESExample));
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Error al procesar", ex);
        }
    }

    public enum Process { ENCODE, DECODE };

    public enum Algorithm { RSA, AES };

    /**
     * Each pairing of the two enums sets response from one method. Any exception those methods
     * throw is logged and rethrown as IllegalStateException. The AES methods catch doFinal
     * failures themselves and return an empty string, so a bad AES input gives "" and not an
     * exception. A null algorithm or process makes the switch throw NullPointerException, which is
     * wrapped the same way.
     */
    public String process(Algorithm algorithm, Process process, String plainText) {
        String response = "";
        try {
            switch(algorithm) {
                case RSA:
                    switch(process) {
                        case ENCODE:
                            response = encriptRSA(plainText);
                            break;
                        case DECODE:
                            response = decriptRSA(plainText);
                            break;
                    }
                    break;
                case AES:
                    switch(process) {
                        case ENCODE:
                            response = encriptAES(plainText);
                            break;
                        case DECODE:
                            response = decritpAES(plainText);
                            break;
                    }
                    break;
            }
        } catch(Exception ex) {
            LOG.log(Level.WARNING, "Error al procesar ", ex);
            throw new IllegalStateException("Error al procesar", ex);
        }
        return response;
    }
    
    /**
     * Ciphers are cached per instance: each is built on first use by its getter and set to null by
     * initRSAPrivateKey, initRSAPublicKey or initAESCipher, so the next call rebuilds it from the
     * new key strings.
     */
    private transient Cipher AESEncoder, AESDecoder, RSAEncoder, RSADecoder;
    private transient KeyPair kp;
    private transient RSAPrivateKeySpec prKey;
    private transient KeyPairGenerator kpg;
    private transient RSAPublicKeySpec pbKey;
    /**
     * Hexadecimal strings from BigInteger.toString(16). rsaPublicKey and rsaPrivateKey each hold a
     * modulus, and the two exponents complete the public and private keys.
     */
    private String rsaPublicKey, rsaPublicExp, rsaPrivateKey, rsaPrivateExp;
    /**
     * Shared by getAESEncoder and getAESDecoder; each overwrites it with the key bytes before
     * using it.
     */
    private byte iv[];
    /**
     * Base64Coder text of the raw AES key. Null or blank means the next cipher build generates a
     * fresh key and stores it here.
     */
    private String aesKey;

    /**
     * If a private modulus and exponent are already present, only the public side is derived: the
     * modulus is shared, and the exponent is set to hex 10001, which is 65537. That matches the
     * private exponent only if its pair was created with 65537. Otherwise a new pair is generated
     * and all four hex strings are filled in. The cached ciphers are not reset here.
     */
    public void generateRSAPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory fact = KeyFactory.getInstance("RSA");
        if (rsaPrivateKey != null && rsaPrivateExp != null) {
            rsaPublicKey = rsaPrivateKey;
            rsaPublicExp = "10001";
        } else {
            kpg = KeyPairGenerator.getInstance("RSA");
            // A 2048-bit modulus gives a hex string of up to 512 characters.
            kpg.initialize(2048);
            kp = kpg.genKeyPair();
            // The public and private specs carry the same modulus, so rsaPublicKey and
            // rsaPrivateKey end up equal.
            pbKey = fact.getKeySpec(kp.getPublic(), RSAPublicKeySpec.class);
            prKey = fact.getKeySpec(kp.getPrivate(), RSAPrivateKeySpec.class);
            rsaPublicKey = pbKey.getModulus().toString(16);
            rsaPublicExp = pbKey.getPublicExponent().toString(16);
            rsaPrivateKey = prKey.getModulus().toString(16);
            rsaPrivateExp = prKey.getPrivateExponent().toString(16);
        }

        // Rebuilds the public key from the hex strings only to log its X.509 encoding. Nothing
        // here is stored, and any exception is discarded, so the method still returns normally.
        try {
            BigInteger modulus = new BigInteger(rsaPublicKey, 16);
            BigInteger exp = new BigInteger(rsaPublicExp, 16);

            RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, exp);
            RSAPublicKey pubkey = (RSAPublicKey) fact.generatePublic(publicKeySpec);

            String b64 = Base64Coder.encode(pubkey.getEncoded());
            LOG.log(Level.INFO, "\n pbK: \n {0}\n pbE: \n {1} \n b64: \n {2}",
                    new Object[] { rsaPublicKey, rsaPublicExp, b64 });

        } catch (Exception e) {

        }
    }

    /**
     * Stores a private key as hex modulus and exponent and drops the cached decoder. The strings
     * are only checked when getRSADecoder rebuilds it: non-hex text then throws
     * NumberFormatException.
     */
    public void initRSAPrivateKey(String rsaPrivateKey, String rsaPrivateExp) {
        this.rsaPrivateKey = rsaPrivateKey;
        this.rsaPrivateExp = rsaPrivateExp;
        RSADecoder = null;
    }

    /**
     * Stores the hex modulus and exponent and clears RSAEncoder so the next encryption uses them.
     */
    public void initRSAPublicKey(String rsaPublicKey, String rsaPublicExp) {
        this.rsaPublicKey = rsaPublicKey;
        this.rsaPublicExp = rsaPublicExp;
        RSAEncoder = null;
    }

    /**
     * Regresa el módulo de la llave pública en hexadecimal
     *
     * @return
     */
    public String getPublicKey() {
        return rsaPublicKey;
    }

    public String getPublicExp() {
        return rsaPublicExp;
    }

    public String getAesKey() {
        return aesKey;
    }

    /**
     * The arguments are read only while no encoder is cached. Once one is built, later calls
     * return that same cipher whatever values they pass, until initRSAPublicKey clears it.
     */
    public Cipher getRSAEncoder(String publicKey, String publicExp)
            throws NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchPaddingException, InvalidKeyException {

        if (RSAEncoder == null) {
            // se deberán obtener los valores.
            BigInteger modulus = new BigInteger(publicKey, 16);
            BigInteger exp = new BigInteger(publicExp, 16);

            RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, exp);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);

            RSAEncoder = Cipher.getInstance("RSA");
            RSAEncoder.init(Cipher.ENCRYPT_MODE, key);
        }
        return RSAEncoder;
    }

    /**
     * Builds the decrypting cipher from rsaPrivateKey and rsaPrivateExp on first use. Errors in
     * parsing the hex or making the key propagate. A failure in Cipher.getInstance or init is only
     * logged and leaves RSADecoder null, which decriptRSA then reports instead of decrypting.
     */
    private Cipher getRSADecoder() throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (RSADecoder == null) {
            RSAPrivateKey rsakey = null;

            BigInteger modulus_ = new BigInteger(rsaPrivateKey, 16);
            BigInteger exponent_ = new BigInteger(rsaPrivateExp, 16);
            RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(modulus_, exponent_);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            rsakey = (RSAPrivateKey) keyFactory.generatePrivate(keySpec);
            if (rsakey != null) {
                try {
                    RSADecoder = Cipher.getInstance("RSA");
                    RSADecoder.init(Cipher.DECRYPT_MODE, rsakey);
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Error al inicializar la llave del servidor", ex);
                }
            } else {
                LOG.log(Level.WARNING, "rsakey == null");
            }
        }
        return RSADecoder;

    }

    /**
     * Descifra un texto que viene codificado en base64
     *
     * @param base64text
     * @return
     */
    public String decriptRSA(String base64text)
            throws NoSuchAlgorithmException, InvalidKeySpecException, Exception {
        return decriptRSA(base64text, DEFAULT_CHARSET);
    }

    /**
     * Descifra un texto codificado en base64 utilizando RSA
     * @param base64text
     * @param charset
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws Exception 
     */
    public String decriptRSA(String base64text, Charset charset) throws NoSuchAlgorithmException,
            InvalidKeySpecException, Exception {
        // Returns "" when no decoder could be built. Otherwise it decodes the Base64Coder text and
        // decrypts it in one doFinal; any failure, such as a wrong key or damaged ciphertext, is
        // logged and rethrown.
        String decoded = "";
        Cipher cipher = getRSADecoder();
        if (cipher != null) {
            try {
                byte[] byteText = Base64Coder.decode(base64text);

                decoded = new String(cipher.doFinal(byteText), charset);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Error al descifrar el texto", ex);
                throw ex;
            }
        } else {
            LOG.log(Level.WARNING, "El cipher está vacío!!!");
        }
        return decoded;
    }

    /**
     * Cifra un texto utilizando RSA y lo codifica en base64
     *
     * @param plainText
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws Exception si no es posible cifrar el texto, por ejemplo si es más largo que el bloque RSA
     */
    public String encriptRSA(String plainText) throws NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, Exception {
		return encriptRSA(plainText, DEFAULT_CHARSET);
	}

	/**
	 * Cifra un texto utilizando RSA y lo codifica en base64
     *
     * @param plainText texto con el mensaje que se cifrará
	 * @param charset charset que se usará para codificar el texto.
	 * @return
     * @throws NoSuchAlgorithmException si no es posible utilizar el algoritmo proporcionado
     * @throws InvalidKeySpecException si no es posible generar la llave pública
     * @throws NoSuchPaddingException si no es posible utilizar el padding proporcionado
     * @throws InvalidKeyException si la llave de cifrado no es valida
     * @throws Exception si no es posible cifrar el texto, por ejemplo si es más largo que el bloque RSA
     */
	public String encriptRSA(String plainText, Charset charset) throws NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, Exception {
		// The whole text goes through a single doFinal, so its encoded bytes must fit in one RSA
		// block. With the 2048-bit key generated here, that means under 256 bytes, less the
		// padding overhead.
		String b64Enc = "";
		Cipher cipher = getRSAEncoder(rsaPublicKey, rsaPublicExp);
		if (cipher != null) {
			try {
				b64Enc = Base64Coder.encode(cipher.doFinal(plainText.getBytes(charset)));
			} catch (Exception ex) {
				LOG.log(Level.WARNING, "Error al cifrar el texto", ex);
				throw ex;
			}
		}
		return b64Enc;
	}

    /**
     * Makes a fresh 128-bit key, stores its Base64Coder text in aesKey and returns it for sharing.
     * A cached AES cipher keeps its earlier key until initAESCipher clears it. On failure the
     * error is logged and the previous aesKey, possibly null, is returned.
     */
    public String generateAESKey() {
        try {
            KeyGenerator kg;
            kg = KeyGenerator.getInstance("AES");

            kg.init(KEY_LENGTH);
            SecretKey secret = null;
            secret = kg.generateKey();
            byte encoded[] = secret.getEncoded();
            aesKey = Base64Coder.encode(encoded);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Error al generar la llave AES", ex);
        }
        return aesKey;
    }

    /**
     * Clears both AES ciphers so the next encrypt or decrypt rebuilds them from this key. A null
     * or blank key makes the next build generate a new key instead.
     */
    public void initAESCipher(String aesKey) {
        this.aesKey = aesKey;
        AESEncoder = AESDecoder = null;
    }

    /**
     * If no key is set, the first build generates one and saves it in aesKey. A later
     * getAESDecoder on the same instance then picks up the same key, so the two round-trip without
     * initAESCipher.
     */
    public Cipher getAESEncoder() throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        if (AESEncoder == null) {
            KeyGenerator kg;
            // se debería obtener una llave 
            kg = KeyGenerator.getInstance("AES");
            kg.init(KEY_LENGTH);
            SecretKey secret = null;
            byte encoded[];
            // The installed key must decode to 16 bytes because it also becomes the IV. AES/CBC
            // accepts only a 16-byte IV, so a 24- or 32-byte key makes init throw
            // InvalidAlgorithmParameterException.
            if (aesKey != null && !aesKey.trim().isEmpty()) {
                encoded = Base64Coder.decode(aesKey);
                secret = new SecretKeySpec(encoded, "AES");
            } else {
                secret = kg.generateKey();
                encoded = secret.getEncoded();
                aesKey = Base64Coder.encode(encoded);
            }
            // el vector de inicialización se toma de los bytes de la llave
            iv = new byte[secret.getEncoded().length];
            System.arraycopy(secret.getEncoded(), 0, iv, 0, iv.length);
            AESEncoder = Cipher.getInstance("AES/CBC/PKCS5Padding");
            AESEncoder.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
        }
        return AESEncoder;
    }

    /**
     * Mirrors getAESEncoder step for step, so both derive the same key and IV from aesKey. A
     * change to one must be made to the other or ciphertext will no longer decrypt.
     */
    public Cipher getAESDecoder()
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        if (AESDecoder == null) {
            KeyGenerator kg;
            // se debería obtener una llave 
            kg = KeyGenerator.getInstance("AES");
            kg.init(KEY_LENGTH);
            SecretKey secret = null;
            byte encoded[];
            if (aesKey != null && !aesKey.trim().isEmpty()) {
                encoded = Base64Coder.decode(aesKey);
                secret = new SecretKeySpec(encoded, "AES");
            } else {
                secret = kg.generateKey();
                encoded = secret.getEncoded();
                aesKey = Base64Coder.encode(encoded);
            }

            // el vector de inicialización se toma de los bytes de la llave
            iv = new byte[secret.getEncoded().length];
            System.arraycopy(secret.getEncoded(), 0, iv, 0, iv.length);
            AESDecoder = Cipher.getInstance("AES/CBC/PKCS5Padding");
            AESDecoder.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));
        }
        return AESDecoder;
    }

    public String decritpAES(String base64text) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {

        return decritpAES(base64text, DEFAULT_CHARSET);
    }

    public String decritpAES(String base64text, Charset charset) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        // Failures in decoding or doFinal, such as bad padding from a wrong key, are logged and
        // give "", so callers cannot tell them from an empty plaintext. A null base64text throws
        // NullPointerException at the replace call.
        String decoded = "";
        // Turns spaces back into '+', since '+' is a Base64 character and a space is not, so text
        // whose plus signs became spaces still decodes.
        base64text = base64text.replace(' ', '+');
        Cipher cipher = getAESDecoder();
        if (cipher != null) {

            try {
                decoded = new String(cipher.doFinal(Base64Coder.decode(base64text)), charset);
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "No se pudo descifrar utilizando rjndael utilizando charset = "
                        + charset, ex);
            }
        }
        return decoded;
    }

    public String encriptAES(String text)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        return encriptAES(text, DEFAULT_CHARSET);

    }

    public String encriptAES(String text, Charset charset) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // PKCS5 padding rounds up to a multiple of 16 bytes, so the 17-byte "Cadena de ejemplo"
        // encrypts to 32 bytes before Base64Coder encoding. Errors in doFinal, including a null
        // text, are logged and give "".
        String encoded = "";
        Cipher cipher = getAESEncoder();
        if (cipher != null) {
            try {
                encoded = Base64Coder.encode(cipher.doFinal(text.getBytes(charset)));
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "No se pudo cifrar utilizando rjndael", ex);
            }
        } else {
            LOG.log(Level.WARNING, "No se puede cifrar utilizando rjndael un texto nulo");
        }
        return encoded;
    }

}
