/*
 * Holds an SM2 ciphertext as ASN.1: the X and Y coordinates as INTEGERs, a hash as an OCTET STRING
 * and the encrypted bytes as another OCTET STRING. It is built either from the four parts or by
 * parsing a four-element SEQUENCE. toASN1Primitive writes the parts back in the same positions
 * they are read from.
 */
package com.norrira.identification.ans1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * SM2Cipher ::= SEQUENCE {
 *     XCoordinate   INTEGER,
 *     YCoordinate   INTEGER,
 *     HASH          OCTET STRING SIZE(32),
 *     CipherText    OCTET STRING }
 */
public class SM2Cipher
    extends ASN1Object
{
    ASN1Integer         xCoordinate;
    ASN1Integer         yCoordinate;
    ASN1OctetString     hash;
    ASN1OctetString     cipherText;

    /**
     * Returns an SM2Cipher unchanged, parses any other non-null input as a SEQUENCE, and returns
     * null for null.
     */
    public static SM2Cipher getInstance(
        Object  obj)
    {
        if (obj instanceof SM2Cipher)
        {
            return (SM2Cipher)obj;
        }
        else if (obj != null)
        {
            return new SM2Cipher(ASN1Sequence.getInstance(obj));
        }

        return null;
    }

    private SM2Cipher(
        ASN1Sequence    seq)
    {
        // All four fields are mandatory, so a sequence of any other size fails here.
        if (seq.size() != 4)
        {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }

        this.xCoordinate = ASN1Integer.getInstance(seq.getObjectAt(0));
        this.yCoordinate = ASN1Integer.getInstance(seq.getObjectAt(1));
        // Each position must hold the expected ASN.1 type; a mismatch fails in the matching
        // getInstance call.
        this.hash = ASN1OctetString.getInstance(seq.getObjectAt(2));
        this.cipherText = ASN1OctetString.getInstance(seq.getObjectAt(3));
    }

    public SM2Cipher(
        ASN1Integer     xCoordinate,
        ASN1Integer     yCoordinate,
        ASN1OctetString hash,
        ASN1OctetString cipherText)
    {
        this.xCoordinate = xCoordinate;
        this.yCoordinate = yCoordinate;
        this.hash = hash;
        this.cipherText = cipherText;
    }

    public ASN1Integer getXCoordinate()
    {
        return xCoordinate;
    }

    public ASN1Integer getYCoordinate()
    {
        return yCoordinate;
    }

    public ASN1OctetString getHASH()
    {
        return hash;
    }

    public ASN1OctetString getCipherText()
    {
        return cipherText;
    }

    public ASN1Primitive toASN1Primitive()
    {
        ASN1EncodableVector  v = new ASN1EncodableVector();

        v.add(xCoordinate);
        v.add(yCoordinate);
        v.add(hash);
        v.add(cipherText);

        return new DERSequence(v);
    }
}
