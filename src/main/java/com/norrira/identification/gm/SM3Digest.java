/*
 * Adds a one-shot SM3 call that resets the digest first, discarding any input fed in through
 * earlier update calls.
 */
package com.norrira.identification.gm;

/**
 * SM3 摘要，在 BouncyCastle 实现上增加一次性计算方法
 */
public class SM3Digest extends org.bouncycastle.crypto.digests.SM3Digest {

    /**
     * 计算数据的 SM3 摘要，每次调用只对本次输入计算
     */
    public byte[] sm3Digest(byte[] data) {
        reset();
        update(data, 0, data.length);
        byte[] md = new byte[getDigestSize()];
        doFinal(md, 0);
        return md;
    }
}
