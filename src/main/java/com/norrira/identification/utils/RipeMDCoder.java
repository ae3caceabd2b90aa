/*
 * Computes a RIPEMD-160 digest with a new BouncyCastle digest object per call, so calls share no
 * state.
 */
package com.norrira.identification.utils;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

/**
 * RIPEMD 摘要工具
 */
public class RipeMDCoder {

    /**
     * RIPEMD-160 摘要，20 字节
     */
    public static byte[] encodeRipeMD160(byte[] data) {
        RIPEMD160Digest digest = new RIPEMD160Digest();
        digest.update(data, 0, data.length);
        byte[] md = new byte[digest.getDigestSize()];
        digest.doFinal(md, 0);
        return md;
    }
}
