/*
 * Tests MKUtils: splitting an SM2 private key into two multiplicative factors, and moving public
 * keys between ECPoint, ECCPoint and fixed-size byte layouts of 132, 68 and 65 bytes. It also
 * converts a DER SM2 ciphertext to and from a flat byte layout and checks the exact lines printed
 * by MKUtils.main. Key pairs and ciphertexts come from SM2Utils, so every conversion is checked
 * against values SM2Utils itself can use.
 */
package com.norrira.identification.mk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrira.identification.ans1.ECCPoint;
import com.norrira.identification.ans1.SM2Cipher;
import com.norrira.identification.gm.SM2;
import com.norrira.identification.gm.SM2KeyPair;
import com.norrira.identification.gm.SM2Utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Pack;
import org.junit.jupiter.api.Test;

class MKUtilsTest {

    @Test
    void splitKeyFactorsMultiplyBackToTheKey() {
        BigInteger n = SM2.getInstance().getEccN();
        BigInteger da = MKUtils.genSm2Random();
        BigInteger d1 = MKUtils.genSm2Random();
        // genSm2Random must return a value strictly between 1 and n.
        assertTrue(da.compareTo(BigInteger.ONE) > 0 && da.compareTo(n) < 0);

        // getOtherD returns d2 such that d1·d2 ≡ da + 1 (mod n), which the next assertion checks.
        BigInteger d2 = MKUtils.getOtherD(da, d1);
        assertEquals(da.add(BigInteger.ONE).mod(n), d1.multiply(d2).mod(n));
    }

    @Test
    void publicKeyLayoutsRoundTrip() {
        SM2KeyPair keyPair = SM2Utils.genKeyPair();
        ECPoint point = MKUtils.bytesToECPoint(keyPair.getPublicKey());
        ECCPoint eccPoint = MKUtils.toSM2ECCPoint(point);
        assertEquals(point, MKUtils.toSM2ECPoint(eccPoint));

        // In the 132-byte layout, a 4-byte little-endian header holds 256. x begins a 64-byte slot
        // at offset 4, and y begins the next slot at offset 68.
        byte[] key132 = MKUtils.toSM2PublicKeyBytes(eccPoint, 132);
        assertEquals(256, Pack.littleEndianToInt(key132, 0));
        assertArrayEquals(Arrays.copyOf(keyPair.getPublicKey(), 32), Arrays.copyOfRange(key132, 4, 36));
        assertArrayEquals(Arrays.copyOfRange(keyPair.getPublicKey(), 32, 64), Arrays.copyOfRange(key132, 68, 100));
        // The 68-byte layout is a 4-byte header followed by the raw 64-byte x‖y key. The 65-byte
        // layout equals the standard uncompressed encoding.
        byte[] key68 = MKUtils.toSM2PublicKeyBytes(eccPoint, 68);
        assertArrayEquals(keyPair.getPublicKey(), Arrays.copyOfRange(key68, 4, 68));
        byte[] key65 = MKUtils.toSM2PublicKeyBytes(eccPoint, 65);
        assertArrayEquals(point.getEncoded(false), key65);

        // Each of the three layouts must parse back to the original point.
        for (byte[] key : new byte[][] {key132, key68, key65}) {
            assertEquals(point, MKUtils.toSM2ECPoint(MKUtils.toSM2ECCPoint(key)));
        }
        // Changing a header byte makes the parse return null rather than a point.
        key68[1] = 0;
        assertNull(MKUtils.toSM2ECCPoint(key68));

        // Integers are written as 32 big-endian bytes, left-padded with zeros. A value with the
        // top bit set, such as 2^255, still takes 32 bytes with no extra sign byte.
        assertArrayEquals(new byte[] {0, 0, 0, 5}, Arrays.copyOfRange(MKUtils.toBigIntegerBytes32(BigInteger.valueOf(5)), 28, 32));
        assertEquals(32, MKUtils.toBigIntegerBytes32(BigInteger.ONE.shiftLeft(255)).length);
    }

    @Test
    void deviceCipherLayoutDecrypts() throws Exception {
        SM2KeyPair keyPair = SM2Utils.genKeyPair();
        byte[] message = "device cipher".getBytes();
        // The DER bytes from SM2Utils.encrypt are parsed into an SM2Cipher so they can be
        // converted to the flat layout.
        SM2Cipher cipher = SM2Cipher.getInstance(ASN1Sequence.getInstance(
                SM2Utils.encrypt(keyPair.getPublicKey(), message)));

        byte[] device = MKUtils.toCihperBytes(cipher);
        // The flat layout has 164 fixed bytes plus the ciphertext, with the ciphertext length
        // stored little-endian at offset 160.
        assertEquals(164 + message.length, device.length);
        assertEquals(message.length, Pack.littleEndianToInt(device, 160));

        SM2Cipher back = MKUtils.toSM2Cipher(device);
        // Converting back and re-encoding must give a ciphertext that SM2Utils still decrypts to
        // the message.
        assertArrayEquals(message, SM2Utils.decrypt(keyPair.getPrivateKey(), back.getEncoded()));
    }

    @Test
    void mainPrintsTheKdfBlockSplit() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output. The finally block restores it even if main throws, so later
        // tests print normally.
        System.setOut(new PrintStream(printed));
        try {
            MKUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The output must be exactly these lines. \R splits on any line-break style, so the check
        // does not depend on the platform separator.
        assertEquals(Arrays.asList("isInt:false", "bSize:113", "leftSize:143", "byteSize:1", "14", "1"),
                Arrays.asList(printed.toString().trim().split("\\R")));
    }
}
