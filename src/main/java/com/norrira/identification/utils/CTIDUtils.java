/*
 * Builds and hashes CTID data: SM3 hashes are Base64-encoded into the string form that
 * genRevokedCTID decodes back into an OCTET STRING, and the list builders assemble DER SEQUENCEs
 * in a layout modelled on X.509 CRLs. The expected order is generateTBSCTIDList, then generateSig
 * over that structure with a ContentSigner, then generateCTIDCRL to join the to-be-signed list,
 * the algorithm identifier and the signature. translate and bitconTest derive short Base58 strings
 * with a four-byte hash checksum appended.
 */
package com.norrira.identification.utils;

import com.norrira.identification.ctid.CTIDList;
import com.norrira.identification.ctid.CTIDReason;
import com.norrira.identification.ctid.RevokedCTID;
import com.norrira.identification.ctid.TBSCTIDList;
import com.norrira.identification.gm.SM2Utils;
import com.norrira.identification.gm.SM3Digest;
import com.norrira.identification.iki.IKIObjectIdentifiers;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.util.encoders.Base64;

/**
 * CTIDUtil
 */
public class CTIDUtils {
    /**
     * 计算CTID哈希
     *
     * @param ctid CTID
     * @return
     */
    public static String calculateCtidHash(byte[] ctid) {
        // 计算哈希
        SM3Digest sm3 = new SM3Digest();
        // The digest bytes are returned as standard Base64 text, the same form genRevokedCTID
        // expects as its ctidHash argument.
        return Base64.toBase64String(sm3.sm3Digest(ctid));
    }

    /**
     * 比特币算法
     *
     * @throws Exception
     */
    public static void bitconTest() throws Exception {
        // 01字节版本
        byte[] version = {0x00};

        // 任意的压缩或非压缩公钥
        String pubkeyStr = "0202a406624211f2abbdc68da3df929f938c3399dd79fac1b51b0e4ad1d26a47aa";

        pubkeyStr = pubkeyStr.toUpperCase();
        byte[] pubkey = TypeUtils.hexStringToBinary(pubkeyStr);

        // 1-公钥SHA-256哈希
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] md1 = messageDigest.digest(pubkey);

        // 2-哈希160计算
        byte[] md2 = RipeMDCoder.encodeRipeMD160(md1);

        // 3-把版本编号放入信息最前
        byte[] data1 = new byte[version.length + md2.length];
        System.arraycopy(version, 0, data1, 0, version.length);
        // With a 20-byte RIPEMD-160 result, data1 is 21 bytes: the version byte followed by the
        // hash.
        System.arraycopy(md2, 0, data1, version.length, md2.length);

        // 4-256哈希2次计算
        messageDigest.reset();
        byte[] hash1 = messageDigest.digest(data1);
        messageDigest.reset();
        byte[] hash2 = messageDigest.digest(hash1);

        // 5-截取hash2中的4字节
        // 6-把这4字节添加到data1后面
        byte[] data2 = new byte[data1.length + 4];
        System.arraycopy(data1, 0, data2, 0, data1.length);
        // Only the first four bytes of the double hash are kept as a checksum, so data2 is 25
        // bytes before Base58 encoding.
        System.arraycopy(hash2, 0, data2, data1.length, 4);

        // 7-进行base58编码
        String retStr = Base58Utils.encode(data2);
        System.out.println(retStr);
    }

    /**
     * 转译计算
     */
    public static String translate(byte[] data) {
        // hash
        SM3Digest sm3 = new SM3Digest();
        byte[] h1 = sm3.sm3Digest(data);

        // 一次KDF
        int h2len = 20;
        // The KDF is asked for h2len*8 = 160 bits derived from the 32-byte SM3 hash h1.
        byte[] h2 = SM2Utils.KDF(h1, h2len * 8);

        byte[] tmpmd = sm3.sm3Digest(h2);
        // h3 is SM3 applied twice to h2; its first four bytes act as a checksum, so with a 20-byte
        // h2 the encoded data2 is 24 bytes.
        byte[] h3 = sm3.sm3Digest(tmpmd);

        // 把h3的前四位放入h2后面
        byte[] data2 = new byte[h2.length + 4];
        System.arraycopy(h2, 0, data2, 0, h2.length);
        System.arraycopy(h3, 0, data2, h2.length, 4);

        return Base58Utils.encode(data2);
    }

    /**
     * 生成撤销CTID
     *
     * @param ctidHash       CTID哈希
     * @param revocationDate 撤销时间
     * @param reason         撤销原因代码
     * @return
     * @throws IOException
     */
    public static RevokedCTID genRevokedCTID(String ctidHash, Date revocationDate, int reason) throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // ctidHash must be Base64 text; its decoded bytes become the OCTET STRING entry, followed
        // by the revocation time and the extensions.
        v.add(new DEROctetString(Base64.decode(ctidHash)));
        v.add(new Time(revocationDate));
        CTIDReason ctidReason = CTIDReason.lookup(reason);
        // The reason code is stored as a single non-critical extension whose value is the DER
        // encoding of the looked-up CTIDReason.
        Extension ext = new Extension(IKIObjectIdentifiers.id_wze, false, ctidReason.toASN1Primitive().getEncoded("DER"));
        Extensions exts = new Extensions(ext);
        v.add(exts);

        return RevokedCTID.getInstance(new DERSequence(v));
    }

    /**
     * 生成签名内容
     *
     * @param signer
     * @param tbsObj
     * @return
     * @throws IOException
     */
    public static byte[] generateSig(ContentSigner signer, ASN1Encodable tbsObj) throws IOException {
        OutputStream sOut = signer.getOutputStream();

        DEROutputStream dOut = new DEROutputStream(sOut);

        // The structure is written in DER, so the signature covers the same bytes a DER encoder
        // would produce for tbsObj.
        dOut.writeObject(tbsObj);

        // Closing the signer's stream ends the input before getSignature, so the signature is
        // taken only after all data has been written.
        sOut.close();

        return signer.getSignature();
    }

    /**
     * 生成CTID撤销列表
     *
     * @param tbsCtidList CTID列表
     * @param sigAlgId    CTID签名算法
     * @param signature   签名值
     * @return
     */
    public static CTIDList generateCTIDCRL(TBSCTIDList tbsCtidList, AlgorithmIdentifier sigAlgId, byte[] signature) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbsCtidList);
        v.add(sigAlgId);
        // Elements go in fixed order: the to-be-signed list, the algorithm identifier and the
        // signature as a BIT STRING, matching the shape of an X.509 CertificateList.
        v.add(new DERBitString(signature));
        return CTIDList.getInstance(new DERSequence(v));
    }

    /**
     * 生成CTID列表
     *
     * @param signature
     * @param issuer
     * @param thisUpdate
     * @param nextUpdate
     * @param ctidentries
     * @param extensions
     * @return
     */
    public static TBSCTIDList generateTBSCTIDList(AlgorithmIdentifier signature, X500Name issuer, Time thisUpdate,
                                                  Time nextUpdate, ASN1EncodableVector ctidentries, Extensions extensions) {
        ASN1Integer version = new ASN1Integer(1);
        // version is always 1; signature, issuer and thisUpdate are required and a missing one
        // throws IllegalStateException before anything is built.
        if ((signature == null) || (issuer == null) || (thisUpdate == null)) {
            throw new IllegalStateException("Not all mandatory fields set in V2 TBSCertList generator.");
        }

        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(signature);
        v.add(issuer);
        v.add(thisUpdate);
        if (nextUpdate != null) {
            v.add(nextUpdate);
        }

        // ctidentries must not be null; an empty vector leaves the entries SEQUENCE out entirely
        // rather than encoding an empty one.
        if (ctidentries.size() != 0) {
            v.add(new DERSequence(ctidentries));
        }

        if (extensions != null) {
            // Extensions are wrapped in an explicit context tag [0], so a parser must unwrap that
            // tag to reach them.
            v.add(new DERTaggedObject(0, extensions));
        }

        return new TBSCTIDList(new DERSequence(v));
    }
}
