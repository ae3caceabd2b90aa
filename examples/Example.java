/*
 * Runs one round of each primitive on a fixed UTF-8 message. It generates an SM2 key pair, signs
 * and verifies with it, then encrypts to the public key and decrypts with the private key. Last,
 * it encrypts and decrypts the same message with SM4 in CBC mode under a fixed key and IV,
 * printing the hex of each output.
 */
import com.norrira.identification.gm.SM2KeyPair;
import com.norrira.identification.gm.SM2Utils;
import com.norrira.identification.gm.SM4Utils;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;

/**
 * SM2 sign, verify, encrypt and decrypt, then SM4-CBC encrypt and decrypt, printing each result.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        byte[] message = "Hello, SM2 and SM4".getBytes(StandardCharsets.UTF_8);

        SM2KeyPair keyPair = SM2Utils.genKeyPair();
        System.out.println("SM2 public key:  " + Hex.toHexString(keyPair.getPublicKey()));

        byte[] signature = SM2Utils.sign(keyPair.getPrivateKey(), message);
        System.out.println("SM2 signature:   " + Hex.toHexString(signature));
        System.out.println("SM2 verified:    " + SM2Utils.verifySign(keyPair.getPublicKey(), message, signature));

        byte[] cipher = SM2Utils.encrypt(keyPair.getPublicKey(), message);
        System.out.println("SM2 cipher:      " + Hex.toHexString(cipher));
        byte[] plain = SM2Utils.decrypt(keyPair.getPrivateKey(), cipher);
        System.out.println("SM2 decrypted:   " + new String(plain, StandardCharsets.UTF_8));

        // Both values decode to 16 bytes, which is the SM4 key size and block size.
        byte[] key = Hex.decode("0123456789abcdeffedcba9876543210");
        byte[] iv = Hex.decode("000102030405060708090a0b0c0d0e0f");
        byte[] sm4Cipher = SM4Utils.encryptDataCBC(message, key, iv);
        System.out.println("SM4-CBC cipher:  " + Hex.toHexString(sm4Cipher));
        // Decryption needs the same key and IV that produced the ciphertext.
        byte[] sm4Plain = SM4Utils.decryptDataCBC(sm4Cipher, key, iv);
        System.out.println("SM4-CBC decrypted: " + new String(sm4Plain, StandardCharsets.UTF_8));
    }
}
