/*
 * Implements a JCA signature engine that verifies SM2 signatures over SM3. engineInitVerify stores
 * an EC public key, computes its Z value with a fixed user ID and feeds Z into the digest.
 * engineUpdate adds message bytes, and engineVerify hashes the data, feeds Z in again and checks a
 * raw 64-byte r||s signature. The digest, signer, key and Z are per-instance state, so calls must
 * run in the order initVerify, update, verify on one thread. Only the verify path carries logic.
 */
package com.norrira.identification.iki;

import com.norrira.identification.ans1.SM2PublicKey;
import com.norrira.identification.gm.SM2Signer;
import com.norrira.identification.gm.SM2Utils;
import com.norrira.identification.gm.SM3Digest;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IKI 签名算法
 */
public class IKISignatureSpi extends SignatureSpi{

    private static final Logger logger = LoggerFactory.getLogger(IKISignatureSpi.class);

    /**
     * sm3 算法
     */
    private Digest digest = new SM3Digest();
    /**
     * sm2 签名算法
     */
    private SM2Signer signer = new SM2Signer();
    /**
     * Must be set by engineInitVerify before engineVerify, which reads its point and domain
     * parameters.
     */
    private BCECPublicKey publicKey;
    /**
     * Z of the public key, fed again after each verify so that the next verify starts from it.
     */
    private byte[] z;


    /**
     * 初始化验签
     * 公钥验签
     * @param publicKey
     * @throws InvalidKeyException
     */
    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        // Only a Bouncy Castle EC public key passes this cast; any other key type fails with
        // ClassCastException.
        this.publicKey = (BCECPublicKey) publicKey;
        // Drops bytes from any unfinished earlier message, so the digest starts again from Z.
        digest.reset();
        // Z depends on the fixed 16-byte ASCII user ID and the key's point, so a signature made
        // with a different ID hashes to a different value and fails verification.
        SM2PublicKey pubKey = new SM2PublicKey(this.publicKey.getQ());

        // 注意验签时,同样需要做下Z值置换过程
        z = SM2Utils.Z("1234567812345678".getBytes(), pubKey);
        digest.update(z, 0, z.length);
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        // Rebuilds the low-level key parameters on every verify by copying the curve, generator,
        // order, cofactor and seed.
        ECPublicKeyParameters ecParam = new ECPublicKeyParameters(this.publicKey.getQ(),
                new ECDomainParameters(this.publicKey.getParameters().getCurve(),
                        this.publicKey.getParameters().getG(),
                        this.publicKey.getParameters().getN(),
                        this.publicKey.getParameters().getH(),
                        this.publicKey.getParameters().getSeed()));
        signer.init( ecParam);

        // Sized by the digest, which is 32 bytes for SM3.
        byte[] hash = new byte[digest.getDigestSize()];
        // The digest covers Z plus every byte passed to engineUpdate since the last
        // engineInitVerify or engineVerify; doFinal resets it, so Z is fed again.
        digest.doFinal(hash, 0);
        digest.update(z, 0, z.length);
        try {
            // A failure while decoding or verifying is logged and rethrown as SignatureException;
            // for example, a signature under 64 bytes makes arraycopy throw. Otherwise the result
            // of verifySignature is returned as is.
            BigInteger[] sign = rawDecode(sigBytes);
            return signer.verifySignature(hash, sign[0], sign[1]);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            throw new SignatureException(e.getMessage());
        }
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {

    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        digest.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        digest.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        return null;
    }

    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    @Override
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    /**
     * 解析二进制签名
     * @param encoding
     * @return
     * @throws IOException
     */
    private BigInteger[] rawDecode(
            byte[] encoding)
            throws IOException
    {
        // Reads r from bytes 0-31 and s from bytes 32-63; bytes past 64 are ignored, and fewer
        // than 64 bytes throw IndexOutOfBoundsException.
        byte[] rBytes = new byte[32];
        byte[] sBytes = new byte[32];
        System.arraycopy(encoding,0,rBytes,0,32);
        System.arraycopy(encoding,32,sBytes,0,32);

        // Signum 1 reads the bytes as unsigned, so a first byte of 0x80 or higher still gives a
        // positive value.
        BigInteger r = new BigInteger(1,rBytes);
        BigInteger s = new BigInteger(1,sBytes);
        return new BigInteger[] {r,s};
    }
}
