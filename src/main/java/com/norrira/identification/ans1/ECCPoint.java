/*
 * Represents an elliptic-curve point as two ASN.1 INTEGER coordinates, x then y. getInstance and
 * the private constructor parse a two-element DER SEQUENCE into those fields, and toASN1Primitive
 * writes them back in the same order.
 */
package com.norrira.identification.ans1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * ECCPoint ::= SEQUENCE {
 *     x   INTEGER,
 *     y   INTEGER }
 */
public class ECCPoint
    extends ASN1Object
{
    ASN1Integer     x;
    ASN1Integer     y;

    /**
     * Returns an existing ECCPoint unchanged, parses anything else as a SEQUENCE, and returns null
     * for null.
     */
    public static ECCPoint getInstance(
        Object  obj)
    {
        if (obj instanceof ECCPoint)
        {
            return (ECCPoint)obj;
        }
        else if (obj != null)
        {
            return new ECCPoint(ASN1Sequence.getInstance(obj));
        }

        return null;
    }

    private ECCPoint(
        ASN1Sequence    seq)
    {
        // A sequence of any other length is rejected before either coordinate is read.
        if (seq.size() != 2)
        {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }

        this.x = ASN1Integer.getInstance(seq.getObjectAt(0));
        this.y = ASN1Integer.getInstance(seq.getObjectAt(1));
    }

    public ECCPoint(
        ASN1Integer     x,
        ASN1Integer     y)
    {
        this.x = x;
        this.y = y;
    }

    public ASN1Integer getX()
    {
        return x;
    }

    public ASN1Integer getY()
    {
        return y;
    }

    public ASN1Primitive toASN1Primitive()
    {
        ASN1EncodableVector  v = new ASN1EncodableVector();

        v.add(x);
        v.add(y);

        return new DERSequence(v);
    }
}
