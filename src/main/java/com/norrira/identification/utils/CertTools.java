/*
 * Reads values out of certificate structures: a named attribute from a distinguished-name string,
 * the public key bytes from a certificate, and the first value of a named attribute in the subject
 * directory attributes extension. Each method works alone with no shared state, and null comes
 * back when the requested part is absent.
 */
package com.norrira.identification.utils;

import com.norrira.identification.iki.IKIObjectIdentifiers;

import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.style.X500NameTokenizer;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;

/**
 * 证书相关工具
 */
public class CertTools {

    /**
     * 从证书主体字符串中得到某部分值，国家C、组织O等
     *
     * @param dn
     *            证书主体字符串
     * @param dnpart
     *            证书主体中的组成部分
     * @return dn中对应field的值
     */
    public static String getPartFromDN(String dn, String dnpart) {
        if (dn != null && dnpart != null) {
            String ret = null;
            // Matching is on the prefix dnpart plus '=', compared case-insensitively, and the
            // first matching token wins; for dn "C=CN,O=Test" and dnpart "o" the result is "Test".
            String searchstr = dnpart + "=";
            X500NameTokenizer xt = new X500NameTokenizer(dn);
            while (xt.hasMoreTokens()) {
                String token = xt.nextToken();
                // A token no longer than the prefix, such as "O=" with an empty value, is skipped,
                // so an empty value reads the same as an absent one.
                if (token.length() > searchstr.length()) {
                    if (token.substring(0, searchstr.length())
                            .equalsIgnoreCase(searchstr)) {
                        ret = token.substring(searchstr.length());
                        break;
                    }
                }
            }
            return ret;
        } else {
            return null;
        }
    }

    /**
     * 得到公钥组成部分
     *
     * @param cert
     * @param signFlag
     * @return
     */
    public static byte[] getPublicKeyBytes(Certificate cert, boolean signFlag) {
        byte[] publicKey = null;

        byte[] origPubKeyBytes = cert.getSubjectPublicKeyInfo().getPublicKeyData().getOctets();
        ASN1ObjectIdentifier algOid = cert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm();
        // Parameters that are absent or not an OID (such as RSA's NULL) mark a non-combined key.
        ASN1Encodable params = cert.getSubjectPublicKeyInfo().getAlgorithm().getParameters();

        // Only an EC key whose parameters equal sm_puk_combined is split; its key bits hold two
        // equal halves, the first returned for signFlag false and the second for signFlag true, so
        // a 128-byte key yields 64 bytes either way.
        if (IKIObjectIdentifiers.ecc_pub_key.getId().equals(algOid.getId())
                && IKIObjectIdentifiers.sm_puk_combined.equals(params)) {
            if (signFlag) {
                publicKey = new byte[origPubKeyBytes.length / 2];
                System.arraycopy(origPubKeyBytes, origPubKeyBytes.length / 2, publicKey, 0, publicKey.length);
            } else {
                publicKey = new byte[origPubKeyBytes.length / 2];
                System.arraycopy(origPubKeyBytes, 0, publicKey, 0, publicKey.length);
            }
        } else {
            publicKey = origPubKeyBytes;
        }

        return publicKey;
    }

    /**
     * 从扩展信息中获取SubjectDirectoryAttributes属性信息
     *
     * @param exts
     * @param sdaAttrOid
     * @return
     */
    public static ASN1Encodable getSubjectDirectoryAttributesAttr(Extensions exts, ASN1ObjectIdentifier sdaAttrOid) {
        Extension sdaExt = exts.getExtension(Extension.subjectDirectoryAttributes);

        // A certificate without the subject directory attributes extension gives null; exts itself
        // must not be null.
        if (null == sdaExt) {
            return null;
        }

        ASN1Encodable ret = null;

        SubjectDirectoryAttributes subDirAttrs = SubjectDirectoryAttributes.getInstance(sdaExt.getExtnValue()
                .getOctets());
        Vector<Attribute> attrs = subDirAttrs.getAttributes();

        for (Iterator<Attribute> ite = attrs.iterator(); ite.hasNext();) {
            Attribute attr = ite.next();
            if (sdaAttrOid.getId().equals(attr.getAttrType().getId())) {
                // Only the first value of the first attribute with a matching OID is returned;
                // further values or matches are ignored.
                ret = attr.getAttrValues().getObjectAt(0);
                break;
            }
        }

        return ret;
    }
}
