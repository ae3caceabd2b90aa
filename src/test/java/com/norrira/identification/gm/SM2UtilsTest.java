/*
 * Exercises the SM2 and SM3 helpers in SM2Utils against each other and against the Bouncy Castle
 * provider. The tests cover key generation, both encryption APIs, signing with the default and a
 * custom user ID, KDF output lengths, scalar and point range checks, and repeat SM3 digests. The
 * BC provider is installed once before any test because the interoperability test looks up "EC"
 * and "SM3withSM2" under the name "BC". Each test makes its own key pair with SM2Utils.genKeyPair,
 * so the tests share nothing but the fixed MESSAGE bytes.
 */
package com.norrira.identification.gm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrira.identification.ans1.SM2Cipher;
import com.norrira.identification.ans1.SM2PrivateKey;
import com.norrira.identification.ans1.SM2PublicKey;
import com.norrira.identification.utils.CryptoProviderTools;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SM2UtilsTest {

    /**
     * Fixed plaintext used by both the encryption and the signing tests.
     */
    private static final byte[] MESSAGE = "message digest".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void installProviders() {
        // Must run before the tests that call KeyFactory.getInstance or Signature.getInstance with
        // "BC"; without a registered BC provider those lookups throw NoSuchProviderException.
        CryptoProviderTools.installBCProviderIfNotAvailable();
    }

    @Test
    void genKeyPairGivesMatchingPrivateAndPublicKey() {
        SM2KeyPair keyPair = SM2Utils.genKeyPair();
        // The raw public key is 64 bytes, two 32-byte coordinates without the one-byte prefix of
        // the 65-byte uncompressed form that bytesToPoint also accepts below.
        assertEquals(64, keyPair.getPublicKey().length);

        // The private key bytes are read as an unsigned big-endian scalar d, so the matching
        // public point must be d·G.
        BigInteger d = new BigInteger(1, keyPair.getPrivateKey());
        ECPoint expected = SM2.getInstance().getEccPointG().multiply(d);
        assertEquals(expected, SM2Utils.bytesToPoint(keyPair.getPublicKey()));
    }

    @Test
    void encryptThenDecryptGivesTheDataBack() {
        SM2KeyPair keyPair = SM2Utils.genKeyPair();
        byte[] cipher = SM2Utils.encrypt(keyPair.getPublicKey(), MESSAGE);
        // Byte-array API: the ciphertext from encrypt must decrypt back to the exact input.
        assertArrayEquals(MESSAGE, SM2Utils.decrypt(keyPair.getPrivateKey(), cipher));

        // The same raw keys, wrapped in ASN.1 objects, drive the overloads that take and return
        // SM2Cipher. Both paths must agree on the key formats.
        SM2PublicKey publicKey = new SM2PublicKey(new DERBitString(keyPair.getPublicKey()));
        SM2Cipher cipherObject = SM2Utils.encrypt(publicKey, MESSAGE);
        // BigInteger(1, ...) keeps the scalar positive even when the top bit of the first byte is
        // set.
        SM2PrivateKey privateKey = new SM2PrivateKey(new ASN1Integer(new BigInteger(1, keyPair.getPrivateKey())));
        assertArrayEquals(MESSAGE, SM2Utils.decrypt(privateKey, cipherObject));
    }

    @Test
    void decryptReturnsNullForAChangedCipherAndEncryptNullForNoData() throws Exception {
        SM2KeyPair keyPair = SM2Utils.genKeyPair();
        byte[] cipher = SM2Utils.encrypt(keyPair.getPublicKey(), MESSAGE);
        // Flipping the lowest bit of the last byte is enough for decrypt to report failure by
        // returning null rather than throwing.
        cipher[cipher.length - 1] ^= 0x01;
        assertNull(SM2Utils.decrypt(keyPair.getPrivateKey(), cipher));

        SM2Cipher good = SM2Utils.encrypt(new SM2PublicKey(new DERBitString(keyPair.getPublicKey())), MESSAGE);
        // Copies a valid ciphertext but replaces the y coordinate with y + 1, so the point it
        // carries is no longer the one encryption produced.
        SM2Cipher offCurve = new SM2Cipher(good.getXCoordinate(),
                new ASN1Integer(good.getYCoordinate().getPositiveValue().add(BigInteger.ONE)), good.getHASH(),
                good.getCipherText());
        // Re-encoded to bytes so the byte-array decrypt has to parse it and reject it, returning
        // null.
        assertNull(SM2Utils.decrypt(keyPair.getPrivateKey(), offCurve.getEncoded()));

        // An empty plaintext yields a null ciphertext, not an empty one.
        assertNull(SM2Utils.encrypt(keyPair.getPublicKey(), new byte[0]));
    }

    @Test
    void signatureVerifiesWithDefaultAndOwnUserId() {
        SM2KeyPair keyPair = SM2Utils.genKeyPair();
        // The two-argument sign uses the default user ID. The same signature must fail for a
        // different message.
        byte[] signature = SM2Utils.sign(keyPair.getPrivateKey(), MESSAGE);
        assertTrue(SM2Utils.verifySign(keyPair.getPublicKey(), MESSAGE, signature));
        assertFalse(SM2Utils.verifySign(keyPair.getPublicKey(), "other".getBytes(), signature));

        byte[] userId = "ALICE123@YAHOO.COM".getBytes(StandardCharsets.US_ASCII);
        // SM2 hashes the user ID into the value being signed, so this signature verifies only with
        // the same ID and fails under the default ID on the next check.
        byte[] ownSignature = SM2Utils.sign(userId, keyPair.getPrivateKey(), MESSAGE);
        assertTrue(SM2Utils.verifySign(userId, keyPair.getPublicKey(), MESSAGE, ownSignature));
        assertFalse(SM2Utils.verifySign(keyPair.getPublicKey(), MESSAGE, ownSignature));
    }

    @Test
    void signaturesInteroperateWithBouncyCastle() throws Exception {
        SM2KeyPair keyPair = SM2Utils.genKeyPair();
        SM2 sm2 = SM2.getInstance();
        // Rebuilds the raw key bytes as JCA keys on the curve spec from SM2.getEccBcSpec, so BC
        // works on the same curve as SM2Utils.
        KeyFactory keyFactory = KeyFactory.getInstance("EC", "BC");
        PrivateKey privateKey = keyFactory.generatePrivate(
                new ECPrivateKeySpec(new BigInteger(1, keyPair.getPrivateKey()), sm2.getEccBcSpec()));
        PublicKey publicKey = keyFactory.generatePublic(
                new ECPublicKeySpec(SM2Utils.bytesToPoint(keyPair.getPublicKey()), sm2.getEccBcSpec()));

        // Checks both directions: BC must accept a signature from SM2Utils.sign, and
        // SM2Utils.verifySign must accept one from BC. Both therefore need the same signature
        // encoding and the same default user ID.
        Signature verifier = Signature.getInstance("SM3withSM2", "BC");
        verifier.initVerify(publicKey);
        verifier.update(MESSAGE);
        assertTrue(verifier.verify(SM2Utils.sign(keyPair.getPrivateKey(), MESSAGE)));

        Signature signer = Signature.getInstance("SM3withSM2", "BC");
        signer.initSign(privateKey);
        signer.update(MESSAGE);
        assertTrue(SM2Utils.verifySign(keyPair.getPublicKey(), MESSAGE, signer.sign()));
    }

    @Test
    void kdfKeepsOnlyTheTopBitsOfAPartialLastByte() {
        // 512 bits give 64 bytes, and the first 32 equal SM3 of z followed by the 32-bit
        // big-endian counter 1.
        byte[] z = Hex.decode("00112233");
        byte[] full = SM2Utils.KDF(z, 512);
        assertEquals(64, full.length);
        byte[] block1 = new SM3Digest().sm3Digest(Hex.decode("0011223300000001"));
        assertArrayEquals(block1, Arrays.copyOf(full, 32));

        // 300 bits are 37 whole bytes plus 4 bits, so 38 bytes come back. The first 37 match the
        // longer output. Byte 37 keeps only its top 4 bits: if full[37] were 0xAB, partial[37]
        // would be 0xA0.
        byte[] partial = SM2Utils.KDF(z, 300);
        assertEquals(38, partial.length);
        assertArrayEquals(Arrays.copyOf(full, 37), Arrays.copyOf(partial, 37));
        assertEquals(full[37] & 0xF0, partial[37] & 0xFF);

        // A request for zero bits gives an empty array.
        assertEquals(0, SM2Utils.KDF(z, 0).length);
    }

    @Test
    void validSM2BigIntegerAcceptsOnlyOneToNMinusOne() {
        // The accepted range is 1 to n − 1 inclusive. Both ends are checked along with the values
        // just outside them, 0 and n.
        BigInteger n = SM2.getInstance().getEccN();
        assertFalse(SM2Utils.validSM2BigInteger(BigInteger.ZERO));
        assertTrue(SM2Utils.validSM2BigInteger(BigInteger.ONE));
        assertTrue(SM2Utils.validSM2BigInteger(n.subtract(BigInteger.ONE)));
        assertFalse(SM2Utils.validSM2BigInteger(n));
    }

    @Test
    void curvePointCheckRejectsCoordinatesOutsideTheFieldOrOffTheCurve() {
        SM2 sm2 = SM2.getInstance();
        // G's own coordinates return G. An x equal to the field characteristic p, which lies
        // outside 0..p−1, gives null, and so does G's y plus one.
        assertEquals(sm2.getEccPointG(), SM2Utils.validSM2ECCurvePoint(sm2.getEccGx(), sm2.getEccGy()));
        BigInteger p = sm2.getEccCurve().getField().getCharacteristic();
        assertNull(SM2Utils.validSM2ECCurvePoint(p, sm2.getEccGy()));
        assertNull(SM2Utils.validSM2ECCurvePoint(sm2.getEccGx(), sm2.getEccGy().add(BigInteger.ONE)));

        // getEncoded(false) gives the 65-byte uncompressed form, and bytesToPoint must accept that
        // as well as the 64-byte raw key.
        byte[] uncompressed = sm2.getEccPointG().getEncoded(false);
        assertEquals(sm2.getEccPointG(), SM2Utils.bytesToPoint(uncompressed));
    }

    @Test
    void sm3MatchesTheStandardVectorOnEachCall() {
        // One SM3Digest instance hashes the same input twice and must give the same bytes both
        // times, so sm3Digest leaves no state behind that would change the next result.
        SM3Digest sm3 = new SM3Digest();
        byte[] expected = Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0");
        assertArrayEquals(expected, sm3.sm3Digest("abc".getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals(expected, sm3.sm3Digest("abc".getBytes(StandardCharsets.US_ASCII)));
    }
}
