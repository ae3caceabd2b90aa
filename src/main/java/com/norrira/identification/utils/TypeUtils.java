/*
 * Hex text decoding delegated to BouncyCastle's Hex decoder.
 */
package com.norrira.identification.utils;

import org.bouncycastle.util.encoders.Hex;

/**
 * 类型转换工具
 */
public class TypeUtils {

    /**
     * 十六进制字符串（大小写均可）转字节数组
     */
    public static byte[] hexStringToBinary(String hex) {
        return Hex.decode(hex);
    }
}
