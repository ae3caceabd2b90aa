package com.norrira.identification.utils;

import java.math.BigInteger;

/**
 * 数据转换工具
 */
public class ConvertorUtils {

    /**
     * 大整数转为 32 字节大端无符号数组：去掉符号字节，不足左补 0
     *
     * @param n 非负大整数
     * @return 32 字节数组
     */
    public static byte[] byteConvert32Bytes(BigInteger n) {
        return GmLibraryUtils.getStandardByte(n.toByteArray());
    }
}
