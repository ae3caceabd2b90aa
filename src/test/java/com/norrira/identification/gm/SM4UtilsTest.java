/*
 * Checks SM4Utils' CBC and ECB wrappers with a fixed 16-byte key and IV shared by every test.
 * Grouped encryption splits plaintext into groups of at most 65535 bytes, and each group starts
 * with its data length and is rounded up to whole 16-byte blocks. The grouped CBC layout is
 * checked by decrypting the first block directly with Bouncy Castle's SM4Engine. The NoGroup ECB
 * variant is checked separately for its padding and for its first block against a fixed expected
 * block.
 */
package com.norrira.identification.gm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class SM4UtilsTest {

    /**
     * SM4 uses a 128-bit key and a 16-byte block, so both constants are exactly 16 bytes.
     */
    private static final byte[] KEY = Hex.decode("0123456789abcdeffedcba9876543210");
    private static final byte[] IV = Hex.decode("000102030405060708090a0b0c0d0e0f");

    @Test
    void cbcRoundTripsAndLaysOutLengthPrefixedGroups() throws Exception {
        byte[] plaintext = "SM4 in CBC mode".getBytes();
        byte[] cipher = SM4Utils.encryptDataCBC(plaintext, KEY, IV);
        // 15 bytes of text plus the group overhead exceed one block, so the group rounds up to two
        // blocks, 32 bytes.
        assertEquals(32, cipher.length);
        assertArrayEquals(plaintext, SM4Utils.decryptDataCBC(cipher, KEY, IV));

        SM4Engine engine = new SM4Engine();
        // Decrypts only the first cipher block with the raw engine and XORs in the IV, which is
        // how CBC recovers the first plaintext block, exposing the group header.
        engine.init(false, new KeyParameter(KEY));
        byte[] firstBlock = new byte[16];
        engine.processBlock(cipher, 0, firstBlock, 0);
        for (int i = 0; i < 16; i++) {
            firstBlock[i] ^= IV[i];
        }
        // Each group starts with its data length, two bytes little-endian.
        assertEquals(plaintext.length, SM4Utils.littleEndianToShort(firstBlock, 0));
    }

    @Test
    void ecbRoundTripsAndEmptyPlaintextMakesOneGroup() throws Exception {
        byte[] plaintext = "SM4 in ECB mode".getBytes();
        assertArrayEquals(plaintext, SM4Utils.decryptDataECB(SM4Utils.encryptDataECB(plaintext, KEY), KEY));

        // Even an empty plaintext produces one 16-byte group whose length field is zero, and
        // decryption turns it back into an empty array in both modes.
        byte[] emptyCipher = SM4Utils.encryptDataECB(new byte[0], KEY);
        assertEquals(16, emptyCipher.length);
        assertEquals(0, SM4Utils.decryptDataECB(emptyCipher, KEY).length);
        assertEquals(0, SM4Utils.decryptDataCBC(SM4Utils.encryptDataCBC(new byte[0], KEY, IV), KEY, IV).length);
    }

    @Test
    void plaintextOver65535BytesSplitsIntoTwoGroups() throws Exception {
        // 65555 bytes, 20 more than one group may hold, so the data must split into two groups.
        // The (byte) i pattern makes any misplaced or reordered byte fail the comparison.
        byte[] plaintext = new byte[65535 + 20];
        for (int i = 0; i < plaintext.length; i++) {
            plaintext[i] = (byte) i;
        }
        byte[] cipher = SM4Utils.encryptDataCBC(plaintext, KEY, IV);
        // 65535 + 3 rounds up to 65552; 20 + 3 rounds up to 32.
        assertEquals(65552 + 32, cipher.length);
        assertArrayEquals(plaintext, SM4Utils.decryptDataCBC(cipher, KEY, IV));
    }

    @Test
    void ecbNoGroupMatchesTheStandardVectorAndPadsAWholeBlock() throws Exception {
        // Encrypts the key under itself. A 16-byte input still gets a whole extra padding block,
        // giving 32 bytes, and only the first block is compared with the expected value.
        byte[] cipher = SM4Utils.encryptDataECBNoGroup(KEY, KEY);
        assertEquals(32, cipher.length);
        assertArrayEquals(Hex.decode("681edf34d206965e86b3e94f536e4246"), Arrays.copyOf(cipher, 16));
        assertArrayEquals(KEY, SM4Utils.decryptDataECBNoGroup(cipher, KEY));

        byte[] shortText = "abc".getBytes();
        // Three bytes pad out within a single block, so the ciphertext is 16 bytes.
        byte[] shortCipher = SM4Utils.encryptDataECBNoGroup(shortText, KEY);
        assertEquals(16, shortCipher.length);
        assertArrayEquals(shortText, SM4Utils.decryptDataECBNoGroup(shortCipher, KEY));
    }
}
