/*
 * Tests the helpers in the utils package. These cover conversion between DER SM2 signatures and
 * 64-byte r‖s, fixed 32-byte integer encoding, the byte layout of an encrypted private-key
 * envelope, and the ASN.1 encode and parse helpers. They also cover the CertTools readers for DN
 * parts, public-key halves and subject directory attributes, and SM3-based key identifiers.
 * Certificates are built by the certificate helper and signed with a fresh BC SM2 key, which
 * sm2KeyPair creates after installing BC itself.
 */
package com.norrira.identification.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norrira.identification.ans1.SM2Signature;
import com.norrira.identification.gm.SM2KeyPair;
import com.norrira.identification.gm.SM2Utils;
import com.norrira.identification.iki.IKIObjectIdentifiers;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.Pack;
import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void signatureFormatsConvertBothWays() throws Exception {
        SM2KeyPair keyPair = SM2Utils.genKeyPair();
        byte[] message = "formats".getBytes();
        byte[] der = SM2Utils.sign(keyPair.getPrivateKey(), message);
        SM2Signature signature = SM2Signature.getInstance(der);

        // The raw form is r‖s, 32 bytes each, with r first.
        byte[] raw = GmLibraryUtils.sm2SignaturesTotandardByte(signature);
        assertEquals(64, raw.length);
        assertEquals(signature.getR().getPositiveValue(), new BigInteger(1, Arrays.copyOf(raw, 32)));
        // Converting the raw form back must reproduce the original DER bytes exactly.
        assertArrayEquals(der, GmLibraryUtils.standardByteToSM2Signature(raw).getEncoded());

        // validSignData turns DER into the raw form. An input starting with 0xA5 does not parse as
        // DER and comes back unchanged.
        assertArrayEquals(raw, AsnUtil.validSignData(der));
        byte[] notDer = raw.clone();
        notDer[0] = (byte) 0xA5;
        assertArrayEquals(notDer, AsnUtil.validSignData(notDer));
    }

    @Test
    void standardByteDropsTheSignByteOrPadsToThirtyTwo() {
        // 33 bytes with a leading zero sign byte: the first byte is dropped, so 0x80 moves to
        // index 0 of a 32-byte result.
        byte[] thirtyThree = new byte[33];
        thirtyThree[1] = (byte) 0x80;
        assertEquals((byte) 0x80, GmLibraryUtils.getStandardByte(thirtyThree)[0]);
        assertEquals(32, GmLibraryUtils.getStandardByte(thirtyThree).length);

        // 31 bytes are left-padded with one zero to 32, so 0x7F moves to index 1.
        byte[] thirtyOne = new byte[31];
        thirtyOne[0] = 0x7F;
        byte[] padded = GmLibraryUtils.getStandardByte(thirtyOne);
        assertEquals(32, padded.length);
        assertEquals(0, padded[0]);
        assertEquals(0x7F, padded[1]);
    }

    @Test
    void encryptedPrivateKeyEnvelopeRoundTrips() {
        // A 304-byte envelope: three little-endian ints at offsets 0, 4 and 8, zeros up to offset
        // 140, 64 bytes of encrypted value at 140..204, and the 100-byte encrypted symmetric key
        // after that.
        byte[] bytes = new byte[204 + 100];
        System.arraycopy(Pack.intToLittleEndian(133120), 0, bytes, 0, 4);
        System.arraycopy(Pack.intToLittleEndian(1026), 0, bytes, 4, 4);
        System.arraycopy(Pack.intToLittleEndian(256), 0, bytes, 8, 4);
        // Filling with (byte) i from offset 140 makes each section's bytes distinct, so a wrong
        // offset fails the comparison.
        for (int i = 140; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }

        EncryptedValue value = GmLibraryUtils.gmEncryptedBytesToEncryptedValue(bytes);
        assertEquals(IKIObjectIdentifiers.sm_4_cbc, value.getSymmAlg().getAlgorithm());
        assertEquals(IKIObjectIdentifiers.sm_2_encrypt, value.getKeyAlg().getAlgorithm());
        assertArrayEquals(Arrays.copyOfRange(bytes, 140, 204), value.getEncValue().getBytes());
        assertArrayEquals(Arrays.copyOfRange(bytes, 204, bytes.length), value.getEncSymmKey().getBytes());
        // Converting back must reproduce every byte, including the header and the zero region.
        assertArrayEquals(bytes, GmLibraryUtils.gmEncryptedValueToEncryptedBytes(value));
    }

    @Test
    void asn1HelpersEncodeAndParse() throws Exception {
        SM2Signature signature = new SM2Signature(new ASN1Integer(3), new ASN1Integer(4));
        byte[] encoded = AsnUtil.asn1ToByte(signature);
        assertArrayEquals(signature.getEncoded(), encoded);
        // A null input gives null rather than throwing.
        assertNull(AsnUtil.asn1ToByte(null));

        ASN1Sequence sequence = AsnUtil.byteToASN1Sequence(encoded);
        assertEquals(new ASN1Integer(4), sequence.getObjectAt(1));
        assertEquals(sequence, AsnUtil.inputStream2ASN1Obj(new ByteArrayInputStream(encoded)));
        // An empty stream yields null instead of an exception.
        assertNull(AsnUtil.inputStream2ASN1Obj(new ByteArrayInputStream(new byte[0])));
    }

    @Test
    void certificateHelpersReadDnKeyHalvesAndDirectoryAttributes() throws Exception {
        // The attribute name matches regardless of case, so "o" finds O. An empty value returns
        // null.
        assertEquals("Example", CertTools.getPartFromDN("CN=Alice,O=Example,C=CN", "o"));
        assertNull(CertTools.getPartFromDN("CN=Alice,O=,C=CN", "O"));

        byte[] encryptionKey = SM2Utils.genKeyPair().getPublicKey();
        byte[] signingKey = SM2Utils.genKeyPair().getPublicKey();
        SubjectPublicKeyInfo combined = new SubjectPublicKeyInfo(new AlgorithmIdentifier(
                IKIObjectIdentifiers.ecc_pub_key, IKIObjectIdentifiers.sm_puk_combined),
                org.bouncycastle.util.Arrays.concatenate(encryptionKey, signingKey));
        Vector<Attribute> attributes = new Vector<Attribute>();
        attributes.add(new Attribute(IKIObjectIdentifiers.tid_dn, new DERSet(new DERPrintableString("tid"))));
        Certificate cert = certificate(combined, new Extension(Extension.subjectDirectoryAttributes, false,
                new SubjectDirectoryAttributes(attributes).getEncoded()));

        // true selects the signing half, the second 64 bytes; false selects the encryption half,
        // the first 64 bytes.
        assertArrayEquals(signingKey, CertTools.getPublicKeyBytes(cert, true));
        assertArrayEquals(encryptionKey, CertTools.getPublicKeyBytes(cert, false));
        // Keys whose parameters are NULL or absent are not combined and come back whole.
        byte[] rsaKey = {1, 2, 3};
        assertArrayEquals(rsaKey, CertTools.getPublicKeyBytes(certificate(new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), rsaKey)), true));
        assertArrayEquals(signingKey, CertTools.getPublicKeyBytes(certificate(new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(IKIObjectIdentifiers.ecc_pub_key), signingKey)), true));
        // Reads the value stored under the given OID in the subject directory attributes
        // extension. An OID that is not present yields null.
        assertEquals(new DERPrintableString("tid"),
                CertTools.getSubjectDirectoryAttributesAttr(cert.getTBSCertificate().getExtensions(),
                        IKIObjectIdentifiers.tid_dn));
        assertNull(CertTools.getSubjectDirectoryAttributesAttr(cert.getTBSCertificate().getExtensions(),
                IKIObjectIdentifiers.tid_sign));
    }

    @Test
    void keyIdentifiersAreSM3OfTheKey() throws Exception {
        // The expected identifier is SM3 over the public-key bit string bytes alone, without the
        // surrounding SubjectPublicKeyInfo.
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(sm2KeyPair().getPublic().getEncoded());
        byte[] keyBytes = info.getPublicKeyData().getBytes();
        byte[] expected = new byte[32];
        SM3Digest sm3 = new SM3Digest();
        sm3.update(keyBytes, 0, keyBytes.length);
        sm3.doFinal(expected, 0);

        IKIX509ExtensionUtils utils = new IKIX509ExtensionUtils();
        // The subject and authority key identifiers are both that same SM3 value.
        assertArrayEquals(expected, utils.createSubjectKeyIdentifier(info).getKeyIdentifier());
        assertArrayEquals(expected, utils.createAuthorityKeyIdentifier(info).getKeyIdentifier());
    }

    private static Certificate certificate(SubjectPublicKeyInfo info, Extension... extensions) throws Exception {
        // Issuer and subject share one name. Serial 1 and validity from the epoch to 4000000000000
        // ms are fixed. The signing key is a new key pair each time, not the key being certified.
        X500Name name = new X500Name("CN=Alice,O=Example,C=CN");
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(0), new Date(4000000000000L), name, info);
        for (Extension extension : extensions) {
            builder.addExtension(extension);
        }
        return builder.build(new JcaContentSignerBuilder("SM3withSM2").build(sm2KeyPair().getPrivate()))
                .toASN1Structure();
    }

    private static KeyPair sm2KeyPair() throws Exception {
        CryptoProviderTools.installBCProviderIfNotAvailable();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
        // Uses the named SM2 curve, so the key works with the "SM3withSM2" signer.
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }
}
