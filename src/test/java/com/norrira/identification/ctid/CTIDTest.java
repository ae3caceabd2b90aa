/*
 * Exercises the CTID helpers and ASN.1 types end to end. Hashes and Base58 identifiers are checked
 * against values recomputed with BouncyCastle's SM3. Revocation entries and signed lists are
 * built, verified with SM3withSM2 and parsed back, and issue and verify-info structures are
 * round-tripped. The helpers at the bottom build a signed list, an SM2 key pair and a plain SM3
 * hash used by several tests.
 */
package com.norrira.identification.ctid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrira.identification.iki.IKIObjectIdentifiers;
import com.norrira.identification.utils.Base58Utils;
import com.norrira.identification.utils.CTIDUtils;
import com.norrira.identification.utils.CryptoProviderTools;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CTIDTest {

    /**
     * A fixed timestamp used as the revocation date of every entry and as thisUpdate in some
     * lists, so date comparisons are exact.
     */
    private static final Date REVOKED = new Date(1700000000000L);
    private static final X500Name ISSUER = new X500Name("CN=CTID Issuer,O=Example,C=CN");

    /**
     * Runs once before any test. Several tests request the provider named BC, and that lookup
     * fails unless such a provider is registered.
     */
    @BeforeAll
    static void installProviders() {
        CryptoProviderTools.installBCProviderIfNotAvailable();
    }

    @Test
    void ctidHashIsBase64OfSM3AndTranslateAddsAnSM3CheckCode() {
        byte[] ctid = "110101199001011234".getBytes();
        // The expected hash is recomputed independently, as Base64 of the 32-byte SM3 digest.
        assertEquals(Base64.toBase64String(sm3(ctid)), CTIDUtils.calculateCtidHash(ctid));

        // KDF of 160 bits is the first 20 bytes of SM3(h1 || 00000001).
        byte[] h1 = sm3(ctid);
        byte[] h2 = Arrays.copyOf(sm3(org.bouncycastle.util.Arrays.concatenate(h1, new byte[] {0, 0, 0, 1})), 20);
        // The check code is the first 4 bytes of SM3 applied twice to h2.
        byte[] check = Arrays.copyOf(sm3(sm3(h2)), 4);
        // The identifier is Base58 of 24 bytes: h2 followed by the check code.
        assertEquals(Base58Utils.encode(org.bouncycastle.util.Arrays.concatenate(h2, check)), CTIDUtils.translate(ctid));
    }

    @Test
    void bitconTestPrintsTheBase58CheckAddress() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // bitconTest writes to System.out, so its output is redirected into a buffer that can be
        // compared.
        System.setOut(new PrintStream(printed));
        try {
            CTIDUtils.bitconTest();
        } finally {
            System.setOut(out);
        }
        assertEquals("1PRTTaJesdNovgne6Ehcdu1fpEdX7913CK", printed.toString().trim());
    }

    @Test
    void revokedCtidReadsBackItsReason() throws Exception {
        String hash = CTIDUtils.calculateCtidHash("ctid".getBytes());
        RevokedCTID entry = CTIDUtils.genRevokedCTID(hash, REVOKED, CTIDReason.tidHold);
        assertTrue(entry.hasExtensions());
        assertEquals(CTIDReason.tidHold, entry.getReason());
        // The entry stores the raw digest bytes, so the Base64 text must decode to the same
        // octets.
        assertArrayEquals(Base64.decode(hash), entry.getCtidHash().getOctets());
        assertEquals(REVOKED, entry.getRevocationDate().getDate());

        // A two-element entry with 32 zero bytes and a time but no extensions, built directly
        // rather than through genRevokedCTID.
        RevokedCTID noReason = RevokedCTID.getInstance(
                new DERSequence(new ASN1Encodable[] {new DEROctetString(new byte[32]), new Time(REVOKED)}));
        assertFalse(noReason.hasExtensions());
        assertEquals(CTIDReason.unspecified, noReason.getReason());

        assertEquals("CTIDReason: cardUnHold", CTIDReason.lookup(CTIDReason.cardUnHold).toString());
        // A code with no named reason still has a lookup result, labelled invalid.
        assertEquals("CTIDReason: invalid", CTIDReason.lookup(7).toString());
    }

    @Test
    void signedRevocationListVerifiesAndParsesBack() throws Exception {
        KeyPair keyPair = sm2KeyPair();
        ContentSigner signer = new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(keyPair.getPrivate());

        CTIDList list = signedList(signer, new Time(new Date(1700000000000L)), new Time(new Date(1800000000000L)),
                CTIDReason.cardRevoke, CTIDReason.tidRevoke);

        // Verification uses the plain JCA Signature over the TBS encoding, independent of
        // CTIDUtils. This checks that the stored signature covers exactly those bytes.
        Signature verifier = Signature.getInstance("SM3withSM2", "BC");
        verifier.initVerify(keyPair.getPublic());
        verifier.update(list.getTBSCTIDList().getEncoded());
        assertTrue(verifier.verify(list.getSignature().getOctets()));

        // Equality between ASN1Object instances compares their ASN.1 primitives, so this asserts
        // that parsing reproduces the same structure.
        CTIDList parsed = CTIDList.getInstance(list.getEncoded());
        assertEquals(list, parsed);
        // getVersionNumber adds one to the encoded version, so 2 here means the encoded value is
        // 1.
        assertEquals(2, parsed.getVersionNumber());
        assertEquals(ISSUER, parsed.getIssuer());
        assertEquals(new Date(1700000000000L), parsed.getThisUpdate().getDate());
        assertEquals(new Date(1800000000000L), parsed.getNextUpdate().getDate());
        RevokedCTID[] entries = parsed.getRevokedCTIDs();
        assertEquals(2, entries.length);
        assertEquals(CTIDReason.cardRevoke, entries[0].getReason());
        assertEquals(CTIDReason.tidRevoke, entries[1].getReason());

        // This list has no nextUpdate and no reasons. An omitted or an empty revoked list both
        // give a zero-length array, so the next assert holds either way.
        CTIDList bare = CTIDList.getInstance(signedList(signer, new Time(REVOKED), null).getEncoded());
        assertNull(bare.getNextUpdate());
        assertEquals(0, bare.getRevokedCTIDs().length);
    }

    @Test
    void issueMessageParsesBackWithItsLists() throws Exception {
        ContentSigner signer = new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(
                sm2KeyPair().getPrivate());
        CTIDList list = signedList(signer, new Time(REVOKED), null, CTIDReason.cardHold);
        AlgorithmIdentifier algId = new AlgorithmIdentifier(IKIObjectIdentifiers.sm2_with_sm3);
        // The same list is placed twice, so lists[1] can be compared with the original.
        TBSCTIDISSUE tbs = new TBSCTIDISSUE(new DEROctetString("nonce".getBytes()),
                new ASN1GeneralizedTime(REVOKED), new CTIDList[] {list, list});
        CtidIssue issue = new CtidIssue(tbs, algId, new DERBitString(new byte[] {1, 2, 3}));

        CtidIssue parsed = CtidIssue.getInstance(issue.getEncoded());
        CTIDList[] lists = parsed.getTBSIssueInfo().getmCRL();
        assertEquals(2, lists.length);
        assertEquals(list, lists[1]);
        assertEquals(2, parsed.getTBSIssueInfo().getNumber().getValue().intValue());
        assertArrayEquals("nonce".getBytes(), parsed.getTBSIssueInfo().getTransNonce().getOctets());

        // Setters replace the algorithm and signature value of a parsed message. Re-encoding and
        // parsing below confirms that the change reaches the encoding.
        parsed.setSignature(new AlgorithmIdentifier(IKIObjectIdentifiers.sm_2_sign));
        parsed.setSignatureValue(new DERBitString(new byte[] {9}));
        CtidIssue resigned = CtidIssue.getInstance(parsed.getEncoded());
        assertEquals(IKIObjectIdentifiers.sm_2_sign, resigned.getSignatureAlgorithm().getAlgorithm());
        assertArrayEquals(new byte[] {9}, resigned.getSignatureValue().getOctets());
    }

    @Test
    void verifyInfoParsesAllSevenFieldsAndRejectsUnknownTags() throws Exception {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DEROctetString(new byte[] {0x01}));
        // Tags are added in descending order, 5 down to 0, so parsing must not depend on the order
        // of the tagged fields.
        for (int tag = 5; tag >= 0; tag--) {
            // Each tagged value is 0x10 plus its tag, so a getter's result shows which tag it
            // read: 0x10 is tag 0, 0x15 is tag 5 and 0x13 is tag 3.
            v.add(new DERTaggedObject(tag, new DEROctetString(new byte[] {(byte) (0x10 + tag)})));
        }
        CTIDVerifyInfo info = CTIDVerifyInfo.getInstance(new DERSequence(v).getEncoded());
        assertArrayEquals(new byte[] {0x10}, info.getBsn().getOctets());
        assertArrayEquals(new byte[] {0x15}, info.getIdCheck().getOctets());
        CTIDVerifyInfo again = CTIDVerifyInfo.getInstance(info.getEncoded());
        assertEquals(info, again);
        assertArrayEquals(new byte[] {0x13}, again.getFaceData().getOctets());

        // Tag 6 lies outside the tags 0 to 5 used above, and parsing must throw.
        byte[] unknownTag = new DERSequence(new ASN1Encodable[] {new DEROctetString(new byte[] {0x01}),
                new DERTaggedObject(6, new DEROctetString(new byte[1]))}).getEncoded();
        assertThrows(IllegalArgumentException.class, () -> CTIDVerifyInfo.getInstance(unknownTag));

        CTIDVerifyInfoNew token = new CTIDVerifyInfoNew(new DEROctetString("token".getBytes()),
                new DEROctetString("serial".getBytes()));
        CTIDVerifyInfoNew parsed = CTIDVerifyInfoNew.getInstance(token.getEncoded());
        assertArrayEquals("token".getBytes(), parsed.getCtidToken().getOctets());
        assertArrayEquals("serial".getBytes(), parsed.getCtidSerialNumber().getOctets());
    }

    /**
     * Builds one revocation entry per reason, each with the hash of a distinct single byte. It
     * wraps the entries with a cRLNumber extension into a TBS body, signs that body, then
     * assembles the signed list. The same algorithm identifier goes into both the body and the
     * outer list.
     */
    private static CTIDList signedList(ContentSigner signer, Time thisUpdate, Time nextUpdate, int... reasons)
            throws Exception {
        ASN1EncodableVector entries = new ASN1EncodableVector();
        for (int i = 0; i < reasons.length; i++) {
            entries.add(CTIDUtils.genRevokedCTID(CTIDUtils.calculateCtidHash(new byte[] {(byte) i}), REVOKED,
                    reasons[i]));
        }
        Extensions extensions = new Extensions(new Extension(Extension.cRLNumber, false, new byte[] {2, 1, 7}));
        TBSCTIDList tbs = CTIDUtils.generateTBSCTIDList(signer.getAlgorithmIdentifier(), ISSUER, thisUpdate,
                nextUpdate, entries, extensions);
        byte[] signature = CTIDUtils.generateSig(signer, tbs);
        return CTIDUtils.generateCTIDCRL(tbs, signer.getAlgorithmIdentifier(), signature);
    }

    private static KeyPair sm2KeyPair() throws Exception {
        // An EC generator on the named curve sm2p256v1 yields keys usable with SM3withSM2.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    /**
     * Reference SM3 computed with BouncyCastle's digest directly, not the gm helpers, producing 32
     * bytes.
     */
    private static byte[] sm3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] md = new byte[32];
        digest.doFinal(md, 0);
        return md;
    }
}
