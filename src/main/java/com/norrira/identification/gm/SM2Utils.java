/*
 * Implements SM2 key generation, encryption, decryption, signing and verification with Bouncy
 * Castle point arithmetic and SM3 hashing. Every method fetches curve constants and the key-pair
 * generator from SM2.getInstance() and keeps no state of its own. Byte-level entry points parse or
 * build ASN.1 objects and hand off to object-level overloads. Encryption and decryption share KDF
 * to turn the shared point into a keystream, and signing and verification share Z and H to turn a
 * user ID, public key and message into e.
 */
package com.norrira.identification.gm;

import com.norrira.identification.ans1.SM2Cipher;
import com.norrira.identification.ans1.SM2PrivateKey;
import com.norrira.identification.ans1.SM2PublicKey;
import com.norrira.identification.ans1.SM2Signature;
import com.norrira.identification.utils.ConvertorUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Pack;

/**
 * SM2 加密算法工具类
 * 使用Bcprov进行SM2相关的计算
 */
public class SM2Utils {
    /**
     * 验证SM2曲线中的点，无效时返回 null
     */
    public static ECPoint validSM2ECCurvePoint(BigInteger X, BigInteger Y) {
        SM2 sm2 = SM2.getInstance();
        try {
            // Any exception from validatePoint becomes null, so decrypt can reject bad C1
            // coordinates with a null check.
            return sm2.getEccCurve().validatePoint(X, Y);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 验证SM2曲线中的大整数是否有效（位于 [1, n-1] 区间）
     */
    public static boolean validSM2BigInteger(BigInteger k) {
        SM2 sm2 = SM2.getInstance();
        // Accepts exactly 1 ≤ k ≤ n−1 for the curve order n; both 0 and n are rejected, and
        // verification relies on this before using r and s.
        if (!((BigInteger.ONE.compareTo(k) <= 0) && (k.compareTo(sm2.getEccN().subtract(BigInteger.ONE)) <= 0))) {
            return false;
        }
        return true;
    }

    /**
     * 字节数组转成点，64字节时补上未压缩标志 0x04
     */
    public static ECPoint bytesToPoint(byte[] bytes) {
        SM2 sm2 = SM2.getInstance();
        byte[] formatedPubKey;
        // A raw 64-byte X||Y key gets the 0x04 uncompressed-point prefix that decodePoint expects;
        // input of any other length is decoded as given.
        if (bytes.length == 64) {
            formatedPubKey = new byte[65];
            formatedPubKey[0] = 0x04;
            System.arraycopy(bytes, 0, formatedPubKey, 1, bytes.length);
        } else {
            formatedPubKey = bytes;
        }
        return sm2.getEccCurve().decodePoint(formatedPubKey);
    }

    /**
     * Returns the private scalar from BigInteger.toByteArray, which is two's-complement and can
     * carry a leading zero byte, and the public key as the X encoding followed directly by the Y
     * encoding.
     */
    public static SM2KeyPair genKeyPair() {
        SM2 sm2 = SM2.getInstance();
        AsymmetricCipherKeyPair keyPair = sm2.getEccKeyPairGenerator().generateKeyPair();
        ECPrivateKeyParameters ecpriv = (ECPrivateKeyParameters) keyPair.getPrivate();
        ECPublicKeyParameters ecpub = (ECPublicKeyParameters) keyPair.getPublic();

        BigInteger privateKey = ecpriv.getD();
        ECPoint publicKey = ecpub.getQ();

        byte[] bXCoord = publicKey.normalize().getXCoord().getEncoded();
        byte[] bYCoord = publicKey.normalize().getYCoord().getEncoded();

        byte[] pubKeyArr = new byte[64];
        System.arraycopy(bXCoord, 0, pubKeyArr, 0, bXCoord.length);
        System.arraycopy(bYCoord, 0, pubKeyArr, bXCoord.length, bYCoord.length);
        return new SM2KeyPair(privateKey.toByteArray(), pubKeyArr);
    }

    /**
     * Computes SM3(ENTL || ID || a || b || Gx || Gy || xA || yA), with each curve and key value
     * passed through ConvertorUtils.byteConvert32Bytes; signer and verifier must use the same ID.
     */
    public static byte[] Z(byte[] ID, SM2PublicKey Q) {
        SM3Digest sm3 = new SM3Digest();
        SM2 sm2 = SM2.getInstance();

        // ENTL is the ID length in bits as two big-endian bytes: the default 16-byte ID gives 128,
        // written 0x00 0x80. Only the low 16 bits are kept, so an ID of 8192 bytes or more wraps.
        int len = ID.length * 8;
        sm3.update((byte) (len >> 8 & 0xFF));
        sm3.update((byte) (len & 0xFF));
        sm3.update(ID, 0, ID.length);

        byte[] p = ConvertorUtils.byteConvert32Bytes(sm2.getEccA());
        sm3.update(p, 0, p.length);
        p = ConvertorUtils.byteConvert32Bytes(sm2.getEccB());
        sm3.update(p, 0, p.length);
        p = ConvertorUtils.byteConvert32Bytes(sm2.getEccGx());
        sm3.update(p, 0, p.length);
        p = ConvertorUtils.byteConvert32Bytes(sm2.getEccGy());
        sm3.update(p, 0, p.length);
        p = ConvertorUtils.byteConvert32Bytes(Q.getXCoordinate().getPositiveValue());
        sm3.update(p, 0, p.length);
        p = ConvertorUtils.byteConvert32Bytes(Q.getYCoordinate().getPositiveValue());
        sm3.update(p, 0, p.length);

        byte[] md = new byte[sm3.getDigestSize()];
        sm3.doFinal(md, 0);
        return md;
    }

    /**
     * Gives the signing input SM3(Z || M), with Z hashed first.
     */
    public static byte[] H(byte[] Z, byte[] M) {
        SM3Digest sm3 = new SM3Digest();
        sm3.update(Z, 0, Z.length);
        sm3.update(M, 0, M.length);
        byte[] md = new byte[32];
        sm3.doFinal(md, 0);
        return md;
    }

    /**
     * 计算对称密钥（KDF）
     * 1、计算klen（Zlen+4）比特长的数据：得到长整数klen/v以及小整数klen mod v，如果klen mod v为0，则nt=klen/v；否则nt=[klen/v]。其中[klen/v]表示不小于klen/v的最小整数。
     * 2、计算Hai(1<=i<=nt)；记SM3(Z || ct)为Hai，其中ct为长度32比特的计数器ct=0x00000001、 ... 0x00000002、0x00000003；
     * 3、计算Hnt：记Hnt'为Hant；如果klen mod v为0，则Hnt=Hnt’；否则Hnt为从左边开始取klen-(v*└klen/v┘)比特的值。
     * 其中└klen/v┘表示不多于klen/v的最大整数。
     * 4、计算K=Ha1 || Ha2 ||... || Hant-1 ||Hnt'。
     *
     * @param Z
     * @param klen 密钥的比特长度
     * @return
     */
    public static byte[] KDF(byte[] Z, int klen) {
        // 32字节是256位， SM3算法的长度算法
        final int sm3_v = 256;
        // Counts the 256-bit SM3 blocks needed, rounded up; klen = 0 gives zero blocks and an
        // empty key.
        int hashNum = (int) Math.ceil((double) klen / (double) sm3_v);
        boolean isInt = (klen % sm3_v == 0);
        SM3Digest sm3 = new SM3Digest();
        int ct = 1;

        byte[] tempK = new byte[hashNum * 32];
        int realByteNum = 0;
        for (int i = 1; i <= hashNum; i++) {
            // The counter starts at 1 and is hashed as 4 big-endian bytes after Z, so block i is
            // SM3(Z || i); reset clears the reused digest between blocks.
            byte[] ctBytes = Pack.intToBigEndian(ct);
            sm3.reset();
            sm3.update(Z, 0, Z.length);
            sm3.update(ctBytes, 0, ctBytes.length);
            byte[] Ha = new byte[32];
            sm3.doFinal(Ha, 0);
            ct++;
            // Only the last block is truncated, and only when klen is not a multiple of 256.
            // Example: klen = 300 gives 2 blocks and leaves 44 bits for the last, which is 5 whole
            // bytes plus the top 4 bits of byte 5 under mask 0xF0, so 38 bytes are returned.
            if ((hashNum == i) && !isInt) {
                int floor = (int) Math.floor((double) klen / (double) sm3_v);
                int lastHashBitNum = (klen - (sm3_v * floor));
                int maskedByteLen = lastHashBitNum / 8;
                System.arraycopy(Ha, 0, tempK, (i - 1) * 32, maskedByteLen);
                realByteNum += maskedByteLen;

                if (0 != (lastHashBitNum % 8)) {
                    int maskedBitLen = 8 - (lastHashBitNum % 8);
                    byte maskByte = (byte) ~((1 << maskedBitLen) - 1);
                    tempK[(i - 1) * 32 + maskedByteLen] = (byte) (maskByte & Ha[maskedByteLen]);
                    realByteNum += 1;
                }
            } else {
                System.arraycopy(Ha, 0, tempK, (i - 1) * 32, Ha.length);
                realByteNum += 32;
            }
        }

        byte[] k = new byte[realByteNum];
        System.arraycopy(tempK, 0, k, 0, realByteNum);
        return k;
    }

    /**
     * SM2算法加密，使用指定的公钥加密，返回DER编码的密文
     *
     * @param publicKey
     * @param data
     * @return
     */
    public static byte[] encrypt(byte[] publicKey, byte[] data) {

        // Wraps the raw key bytes in a DER bit string to build the SM2PublicKey. Null comes back
        // for every failure of the overload below and for an encoding IOException.
        SM2PublicKey Q = new SM2PublicKey(new DERBitString(publicKey));

        SM2Cipher cipherObj = encrypt(Q, data);
        if (null == cipherObj) return null;
        try {
            return cipherObj.getEncoded();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * SM2算法加密
     *
     * @param Q
     * @param m
     * @return
     */
    public static SM2Cipher encrypt(SM2PublicKey Q, byte[] m) {
        if (Q == null) {
            return null;
        }

        // Null or empty plaintext returns null, so KDF is never asked for zero bits here.
        if (m == null || m.length == 0) {
            return null;
        }
        SM2 sm2 = SM2.getInstance();
        ECPoint P_B = sm2.getEccCurve().decodePoint(Q.getEncoded());
        // A fresh key pair supplies the ephemeral scalar k and C1 = k·G, so each call produces a
        // different ciphertext for the same input.
        AsymmetricCipherKeyPair key = sm2.getEccKeyPairGenerator().generateKeyPair();
        ECPrivateKeyParameters ecpriv = (ECPrivateKeyParameters) key.getPrivate();
        ECPublicKeyParameters ecpub = (ECPublicKeyParameters) key.getPublic();

        BigInteger k = ecpriv.getD();
        ECPoint C1 = ecpub.getQ();
        // If h times the recipient point is at infinity, encryption returns null.
        ECPoint S = P_B.multiply(sm2.getEccBcSpec().getH());
        if (S.isInfinity()) {
            return null;
        }

        // k·P_B equals d_B·C1, which is what lets decrypt rebuild x2 and y2 from the private key
        // alone.
        ECPoint x2y2 = P_B.multiply(k);
        byte[] x2 = x2y2.normalize().getXCoord().getEncoded();
        byte[] y2 = x2y2.normalize().getYCoord().getEncoded();

        byte[] z = new byte[x2.length + y2.length];
        System.arraycopy(x2, 0, z, 0, x2.length);
        System.arraycopy(y2, 0, z, x2.length, y2.length);
        // The keystream is as long as the message: a 40-byte message asks for 320 bits, which is
        // two SM3 blocks with the second cut to 8 bytes.
        byte[] t = KDF(z, m.length * 8);
        byte[] C2 = new byte[m.length];
        System.arraycopy(m, 0, C2, 0, m.length);
        for (int i = 0; i < C2.length; i++) {
            C2[i] ^= t[i];
        }

        // C3 = SM3(x2 || m || y2) over the plaintext lets decrypt detect a wrong key or an altered
        // ciphertext.
        SM3Digest sm3 = new SM3Digest();
        sm3.update(x2, 0, x2.length);
        sm3.update(m, 0, m.length);
        sm3.update(y2, 0, y2.length);
        byte[] C3 = new byte[32];
        sm3.doFinal(C3, 0);

        ASN1Integer XCoordinate = new ASN1Integer(C1.normalize().getXCoord().toBigInteger());
        ASN1Integer YCoordinate = new ASN1Integer(C1.normalize().getYCoord().toBigInteger());

        ASN1OctetString HASH = new DEROctetString(C3);
        ASN1OctetString CipherText = new DEROctetString(C2);
        return new SM2Cipher(XCoordinate, YCoordinate, HASH, CipherText);
    }


    /**
     * SM2算法解密
     *
     * @param privateKey
     * @param encryptedData
     * @return
     */
    public static byte[] decrypt(byte[] privateKey, byte[] encryptedData) {
        // Reads the key bytes as unsigned, so a leading zero byte from genKeyPair is harmless. The
        // ciphertext must be a DER sequence that SM2Cipher.getInstance accepts.
        BigInteger key = new BigInteger(1, privateKey);
        SM2Cipher c = SM2Cipher.getInstance(ASN1Sequence.getInstance(encryptedData));
        SM2PrivateKey d = new SM2PrivateKey(new ASN1Integer(key));

        return decrypt(d, c);
    }

    /**
     * SM2算法解密，校验失败时返回 null
     *
     * @param d
     * @param c
     * @return
     */
    public static byte[] decrypt(SM2PrivateKey d, SM2Cipher c) {
        BigInteger x = c.getXCoordinate().getPositiveValue();
        BigInteger y = c.getYCoordinate().getPositiveValue();

        SM2 sm2 = SM2.getInstance();
        // C1 must lie on the curve; off-curve coordinates make decryption return null.
        ECPoint C1 = validSM2ECCurvePoint(x, y);
        if (C1 == null) {
            return null;
        }
        ECPoint S = C1.multiply(sm2.getEccBcSpec().getH());
        if (S.isInfinity()) {
            return null;
        }
        // d·C1 reproduces the encryptor's k·P_B, giving the same x2, y2 and KDF keystream, so the
        // XOR below undoes encryption.
        ECPoint x2y2 = C1.multiply(d.getKey().getPositiveValue());

        byte[] x2 = x2y2.normalize().getXCoord().getEncoded();
        byte[] y2 = x2y2.normalize().getYCoord().getEncoded();

        byte[] z = new byte[x2.length + y2.length];
        System.arraycopy(x2, 0, z, 0, x2.length);
        System.arraycopy(y2, 0, z, x2.length, y2.length);
        byte[] C2 = c.getCipherText().getOctets();

        byte[] t = KDF(z, C2.length * 8);

        byte[] m = new byte[C2.length];
        System.arraycopy(C2, 0, m, 0, m.length);
        for (int i = 0; i < m.length; i++) {
            m[i] ^= t[i];
        }

        SM3Digest sm3 = new SM3Digest();
        sm3.update(x2, 0, x2.length);
        sm3.update(m, 0, m.length);
        sm3.update(y2, 0, y2.length);
        byte[] u = new byte[32];
        sm3.doFinal(u, 0);

        byte[] C3 = c.getHASH().getOctets();
        // The plaintext is returned only when the recomputed hash matches the stored C3; any
        // mismatch gives null.
        if (Arrays.equals(u, C3)) {
            return m;
        } else {
            return null;
        }
    }

    /**
     * Uses the fixed 16-byte default ID, the same one used by the three-argument verifySign.
     */
    public static byte[] sign(byte[] privateKey, byte[] sourceData) {
        String defaultId = "1234567812345678";
        return sign(defaultId.getBytes(), privateKey, sourceData);
    }

    public static byte[] sign(byte[] userId, byte[] privateKey, byte[] sourceData) {
        SM2 sm2 = SM2.getInstance();
        BigInteger d_A = new BigInteger(1, privateKey);
        SM2PrivateKey d = new SM2PrivateKey(new ASN1Integer(d_A));
        // Z needs the public key, so it is derived here as d·G from the private scalar.
        ECPoint P_A = sm2.getEccPointG().multiply(d_A);
        SM2PublicKey Q = new SM2PublicKey(P_A);
        byte[] z = Z(userId, Q);
        byte[] H = H(z, sourceData);
        SM2Signature signData = sign(d, H);
        try {
            return signData.getEncoded();
        } catch (Exception ex) {
            return null;
        }
    }

    private static SM2Signature sign(SM2PrivateKey d, byte[] H) {
        SM2 sm2 = SM2.getInstance();
        BigInteger r = null;
        BigInteger s = null;
        ECPoint x1y1 = null;

        BigInteger e = new BigInteger(1, H);
        BigInteger d_A = d.getKey().getPositiveValue();

        // Each pass draws a new random k. The loop repeats until r is nonzero, r + k differs from
        // n, and s is nonzero.
        boolean loop = false;
        do {
            loop = false;
            AsymmetricCipherKeyPair key = sm2.getEccKeyPairGenerator().generateKeyPair();
            ECPrivateKeyParameters ecpriv = (ECPrivateKeyParameters) key.getPrivate();
            ECPublicKeyParameters ecpub = (ECPublicKeyParameters) key.getPublic();
            BigInteger k = ecpriv.getD();
            x1y1 = ecpub.getQ();
            BigInteger x1 = x1y1.normalize().getXCoord().toBigInteger();
            // r = (e + x1) mod n, where x1 is the x coordinate of k·G.
            r = e.add(x1);
            r = r.mod(sm2.getEccN());

            if (BigInteger.ZERO.equals(r) || r.add(k).equals(sm2.getEccN())) {
                loop = true;
            } else {
                // Computes s = (1 + d)^-1 · (k − r·d) mod n. k − r·d can be negative, but
                // BigInteger.mod still lands in [0, n−1]. modInverse throws ArithmeticException if
                // 1 + d shares a factor with n.
                BigInteger tmp1 = r.multiply(d_A);
                BigInteger tmp2 = k.subtract(tmp1);
                tmp1 = BigInteger.ONE.add(d_A);
                tmp1 = tmp1.modInverse(sm2.getEccN());
                s = tmp1.multiply(tmp2);
                s = s.mod(sm2.getEccN());

                if (BigInteger.ZERO.equals(s)) {
                    loop = true;
                }
            }
        } while (loop);
        return new SM2Signature(new ASN1Integer(r), new ASN1Integer(s));
    }

    public static boolean verifySign(byte[] publicKey, byte[] sourceData, byte[] signData) {
        String defaultId = "1234567812345678";
        return verifySign(defaultId.getBytes(), publicKey, sourceData, signData);
    }

    /**
     * The signature must be DER that SM2Signature.getInstance accepts, and userId must match the
     * one used when signing, or Z and H differ.
     */
    public static boolean verifySign(byte[] userId, byte[] publicKey, byte[] sourceData, byte[] signData) {
        SM2Signature sign = SM2Signature.getInstance(signData);
        SM2PublicKey Q = new SM2PublicKey(new DERBitString(publicKey));
        byte[] z = Z(userId, Q);
        byte[] H = H(z, sourceData);
        return verifySign(H, sign, Q);
    }

    private static boolean verifySign(byte[] H, SM2Signature sign, SM2PublicKey Q) {
        SM2 sm2 = SM2.getInstance();

        BigInteger r = sign.getR().getPositiveValue();
        BigInteger s = sign.getS().getPositiveValue();

        if (!SM2Utils.validSM2BigInteger(r) || !SM2Utils.validSM2BigInteger(s)) {
            return false;
        }

        // t = 0 would drop the public-key term from the point sum, so such signatures are
        // rejected.
        BigInteger t = r.add(s);
        t = t.mod(sm2.getEccN());
        if (BigInteger.ZERO.equals(t)) {
            return false;
        }

        ECPoint P_A = sm2.getEccCurve().createPoint(Q.getXCoordinate().getPositiveValue(), Q.getYCoordinate().getPositiveValue());
        ECPoint x1y1 = sm2.getEccPointG().multiply(s).add(P_A.multiply(t));
        BigInteger e = new BigInteger(1, H);
        // For a valid signature, s·G + t·P_A equals k·G, so (e + x1) mod n gives back r; equality
        // with r is the only condition for acceptance.
        BigInteger R = e.add(x1y1.normalize().getXCoord().toBigInteger()).mod(sm2.getEccN());
        return R.equals(r);
    }

}
