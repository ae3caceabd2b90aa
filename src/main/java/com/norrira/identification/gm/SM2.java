/*
 * Holds the sm2p256v1 curve parameters from BouncyCastle as a single shared instance. It exposes
 * them as a curve, the order, the coefficients and the base point, together with a JCE parameter
 * spec and a key-pair generator already set up for that curve.
 */
package com.norrira.identification.gm;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2 推荐曲线参数（GM/T 0003，sm2p256v1）
 */
public class SM2 {

    /**
     * Created eagerly when the class loads, so every caller of getInstance shares the same
     * generator and its random source.
     */
    private static final SM2 instance = new SM2();

    private final X9ECParameters params = GMNamedCurves.getByName("sm2p256v1");

    private final ECKeyPairGenerator eccKeyPairGenerator = new ECKeyPairGenerator();

    private final ECParameterSpec eccBcSpec;

    private SM2() {
        // The generator needs the parameters as a domain object: curve, base point G, order N and
        // cofactor H.
        ECDomainParameters domain = new ECDomainParameters(params.getCurve(), params.getG(), params.getN(),
                params.getH());
        // Initialised once here with a new SecureRandom, so callers can generate key pairs without
        // any further setup.
        eccKeyPairGenerator.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
        eccBcSpec = new ECParameterSpec(params.getCurve(), params.getG(), params.getN(), params.getH());
    }

    public static SM2 getInstance() {
        return instance;
    }

    public ECCurve getEccCurve() {
        return params.getCurve();
    }

    public BigInteger getEccN() {
        return params.getN();
    }

    public BigInteger getEccA() {
        return params.getCurve().getA().toBigInteger();
    }

    public BigInteger getEccB() {
        return params.getCurve().getB().toBigInteger();
    }

    public BigInteger getEccGx() {
        return params.getG().getAffineXCoord().toBigInteger();
    }

    public BigInteger getEccGy() {
        return params.getG().getAffineYCoord().toBigInteger();
    }

    public ECPoint getEccPointG() {
        return params.getG();
    }

    public ECKeyPairGenerator getEccKeyPairGenerator() {
        return eccKeyPairGenerator;
    }

    public ECParameterSpec getEccBcSpec() {
        return eccBcSpec;
    }
}
