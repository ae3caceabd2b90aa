/*
 * Checks SM2 signatures against a public key. init must run first to store the key.
 * verifySignature then takes a digest that is already computed, plus r and s, and recomputes r
 * from s·G + t·Q.
 */
package com.norrira.identification.gm;

import java.math.BigInteger;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2验签器的实现
 */
public class  SM2Signer {

    /**
     * Set only by init; if init was never called, verifySignature throws a NullPointerException
     * when it reads this field.
     */
    private ECKeyParameters keyParam;

    /**
     * 初始化验签所用的公钥参数
     *
     * @param param 必须为 ECPublicKeyParameters
     */
    public void init(CipherParameters param) {
        this.keyParam = (ECPublicKeyParameters) param;
    }

    /**
     * 未实现签名，始终返回 null
     *
     * @return null
     */
    public BigInteger[] generateSignature(byte[] digest) {

        return null;
    }

    public boolean verifySignature(byte[] digest, BigInteger r, BigInteger s) {

        ECPublicKeyParameters pubKey = (ECPublicKeyParameters) keyParam;
        BigInteger n = pubKey.getParameters().getN();
        ECPoint G = pubKey.getParameters().getG();
        ECPoint P_A = pubKey.getQ();
        if (!SM2Utils.validSM2BigInteger(r) || !SM2Utils.validSM2BigInteger(s)) {
            return false;
        }
        // The digest is used directly as e, read as an unsigned big-endian integer; no hashing
        // happens here.
        BigInteger e = new BigInteger(1, digest);
        BigInteger t = r.add(s).mod(n);
        if (t.equals(BigInteger.ZERO)) {
            return false;
        }
        // For a genuine signature this point equals k·G, so e plus its x coordinate, mod n, gives
        // back r.
        ECPoint x1y1 = G.multiply(s).add(P_A.multiply(t));
        BigInteger R = e.add(x1y1.normalize().getXCoord().toBigInteger()).mod(n);
        return R.equals(r);
    }

}
