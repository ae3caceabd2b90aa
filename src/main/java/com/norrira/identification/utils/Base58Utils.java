/*
 * Encodes bytes as Base58 text using the alphabet below, with no checksum added.
 */
package com.norrira.identification.utils;

import java.math.BigInteger;

/**
 * Base58 编码（比特币字母表）
 */
public class Base58Utils {

    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    private static final BigInteger BASE = BigInteger.valueOf(58);

    /**
     * 按大端无符号整数转为 58 进制，每个前导 0 字节写作 '1'
     */
    public static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // Signum 1 reads the bytes as an unsigned big-endian number. An empty array gives zero and
        // therefore an empty string.
        BigInteger value = new BigInteger(1, data);
        while (value.signum() > 0) {
            BigInteger[] divRem = value.divideAndRemainder(BASE);
            sb.append(ALPHABET.charAt(divRem[1].intValue()));
            value = divRem[0];
        }
        for (int i = 0; i < data.length && data[i] == 0; i++) {
            sb.append(ALPHABET.charAt(0));
        }
        // Digits were appended least significant first. For example, 00 3B is 59, which gives 2,
        // then 2, then 1 for the zero byte; reversed, that is 122.
        return sb.reverse().toString();
    }
}
