/*
 * Tests the IKI JCA provider and its key factory. The tests cover installing and removing
 * providers through CryptoProviderTools, SM2 signature checks through Signature under "IKI" by
 * name and by OID, picking one half of a combined public key, and deriving an identity public key
 * from a matrix of points. Each key is wrapped by keyInfo as a SubjectPublicKeyInfo whose
 * algorithm is ecc_pub_key with an IKI OID as parameter, then handed to IKIKeyFactorySpi.SP. BC
 * and IKI are installed once up front. providersInstallAndRemove removes both and reinstalls them,
 * ending with BC, so later tests still find both.
 */
package com.norrira.identification.iki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrira.identification.gm.SM2;
import com.norrira.identification.gm.SM2KeyPair;
import com.norrira.identification.gm.SM2Utils;
import com.norrira.identification.utils.AsnUtil;
import com.norrira.identification.utils.CryptoProviderTools;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IKIProviderTest {

    private static final byte[] MESSAGE = "IKI signed message".getBytes();

    @BeforeAll
    static void installProviders() {
        CryptoProviderTools.installBCProviderIfNotAvailable();
        CryptoProviderTools.installIKIProviderIfNotAvailable();
    }

    @Test
    void providersInstallAndRemove() {
        // After removal, a lookup by name returns null.
        CryptoProviderTools.removeBCProvider();
        assertNull(Security.getProvider("BC"));
        // Clears BC's implicitlyCA curve setting first, so the check below proves
        // installBCProvider sets it to the SM2 curve, whose order n must match.
        new BouncyCastleProvider().setParameter(ConfigurableProvider.EC_IMPLICITLY_CA, null);
        CryptoProviderTools.installBCProvider();
        assertNotNull(Security.getProvider("BC"));
        assertEquals(SM2.getInstance().getEccN(), BouncyCastleProvider.CONFIGURATION.getEcImplicitlyCa().getN());

        CryptoProviderTools.removeIKIProvider();
        assertNull(Security.getProvider("IKI"));
        CryptoProviderTools.installIKIProviderIfNotAvailable();
        java.security.Provider iki = Security.getProvider("IKI");
        assertNotNull(iki);
        // A second IfNotAvailable call while IKI is registered keeps the same provider instance
        // instead of replacing it.
        CryptoProviderTools.installIKIProviderIfNotAvailable();
        assertSame(iki, Security.getProvider("IKI"));
        // Restores BC for the tests that run after this one.
        CryptoProviderTools.installBCProviderIfNotAvailable();
    }

    @Test
    void sm2KeyVerifiesSignatureThroughTheJca() throws Exception {
        SM2KeyPair keyPair = SM2Utils.genKeyPair();
        // With the sm_2 parameter, the key data is one 64-byte raw public key.
        PublicKey key = new IKIKeyFactorySpi.SP().generatePublic(
                keyInfo(IKIObjectIdentifiers.sm_2, keyPair.getPublicKey()));
        // validSignData turns the DER signature from SM2Utils.sign into the 64-byte r‖s form, and
        // that is the form the IKI verifier is given.
        byte[] signature = AsnUtil.validSignData(SM2Utils.sign(keyPair.getPrivateKey(), MESSAGE));

        Signature verifier = Signature.getInstance("SM3WITHSM2", "IKI");
        verifier.initVerify(key);
        verifier.update(MESSAGE);
        assertTrue(verifier.verify(signature));
        // verify resets to the state after initVerify, so a second verify works the same way.
        verifier.update(MESSAGE);
        assertTrue(verifier.verify(signature));
        verifier.update("another message".getBytes());
        // A different message must not verify against the same signature.
        assertFalse(verifier.verify(signature));

        // The same algorithm is also registered under the dotted OID string of sm2_with_sm3.
        Signature byOid = Signature.getInstance(IKIObjectIdentifiers.sm2_with_sm3.getId(), "IKI");
        byOid.initVerify(key);
        byOid.update(MESSAGE);
        assertTrue(byOid.verify(signature));
    }

    @Test
    void combinedKeyGivesEncryptionThenSigningHalf() throws Exception {
        byte[] encryptionKey = SM2Utils.genKeyPair().getPublicKey();
        byte[] signingKey = SM2Utils.genKeyPair().getPublicKey();
        // A combined key is the encryption key followed by the signing key, 128 bytes in all.
        SubjectPublicKeyInfo info = keyInfo(IKIObjectIdentifiers.sm_puk_combined,
                Arrays.concatenate(encryptionKey, signingKey));
        IKIKeyFactorySpi.SP factory = new IKIKeyFactorySpi.SP();

        // With no flag, or with true, the factory returns the signing half, the second 64 bytes.
        // False returns the encryption half, the first 64 bytes.
        assertEquals(SM2Utils.bytesToPoint(signingKey), factory.generatePublic(info).getQ());
        assertEquals(SM2Utils.bytesToPoint(signingKey), factory.generatePublic(info, true).getQ());
        assertEquals(SM2Utils.bytesToPoint(encryptionKey), factory.generatePublic(info, false).getQ());

        // A plain sm_2 key has only one half, so it comes back whole even when the encryption half
        // is asked for.
        SubjectPublicKeyInfo plain = keyInfo(IKIObjectIdentifiers.sm_2, signingKey);
        assertEquals(SM2Utils.bytesToPoint(signingKey), factory.generatePublic(plain, false).getQ());
        // The factory returns null for the sm_2_sign parameter rather than building a key.
        assertNull(factory.generatePublic(keyInfo(IKIObjectIdentifiers.sm_2_sign, signingKey)));
    }

    @Test
    void identityKeyIsTheSumOfTheChosenMatrixPoints() throws Exception {
        // An 8×4 matrix: 2 bits per row choose one of the 4 columns.
        int rows = 8;
        int columns = 4;
        int columnBits = 2;
        SM2 sm2 = SM2.getInstance();
        ASN1EncodableVector points = new ASN1EncodableVector();
        for (int i = 0; i < rows * columns; i++) {
            // Point i is (1000 + 7i)·G, so the expected key can be computed as one scalar sum
            // times G. Points are stored row-major as SEQUENCEs of the affine x and y.
            ECPoint p = sm2.getEccPointG().multiply(scalar(i)).normalize();
            points.add(new DERSequence(new ASN1Integer[] {
                    new ASN1Integer(p.getAffineXCoord().toBigInteger()),
                    new ASN1Integer(p.getAffineYCoord().toBigInteger()) }));
        }
        ASN1EncodableVector matrix = new ASN1EncodableVector();
        // The matrix is encoded in order as rows, columns, columnBits and then the point sequence.
        matrix.add(new ASN1Integer(rows));
        matrix.add(new ASN1Integer(columns));
        matrix.add(new ASN1Integer(columnBits));
        matrix.add(new DERSequence(points));
        SubjectPublicKeyInfo info = keyInfo(IKIObjectIdentifiers.sm_puk_matrix, new DERSequence(matrix).getEncoded());

        String id = "alice@example.com";
        byte[] md = new byte[32];
        SM3Digest sm3 = new SM3Digest();
        sm3.update(id.getBytes(), 0, id.getBytes().length);
        sm3.doFinal(md, 0);
        // The first rows * columnBits bits of SM3(id), two bits a row, pick the columns from the
        // last row up to the first.
        int bits = ((md[0] & 0xFF) << 8) | (md[1] & 0xFF);
        // Worked example: if bits were 0x0006, row 0 takes column 2 (index 2), row 1 takes column
        // 1 (index 1·4 + 1 = 5), and every other row takes column 0.
        BigInteger sum = BigInteger.ZERO;
        for (int row = 0; row < rows; row++) {
            int column = (bits >> (2 * row)) & 0x3;
            sum = sum.add(scalar(row * columns + column));
        }

        ECPublicKey key = new IKIKeyFactorySpi.SP().generatePublic(info, id);
        // Both points are normalized because equal points can differ in projective coordinates.
        assertEquals(sm2.getEccPointG().multiply(sum).normalize(), key.getQ().normalize());
    }

    private static BigInteger scalar(int index) {
        // Distinct, known scalars let the test predict the summed point exactly.
        return BigInteger.valueOf(1000 + 7 * index);
    }

    private static SubjectPublicKeyInfo keyInfo(ASN1ObjectIdentifier parameter, byte[] keyData) {
        // Every test key uses ecc_pub_key as its algorithm, with the IKI parameter choosing how
        // the key data is read.
        return new SubjectPublicKeyInfo(new AlgorithmIdentifier(IKIObjectIdentifiers.ecc_pub_key, parameter), keyData);
    }
}
