/*
 * Converts an SM2 signature between its two INTEGER values, r then s, and a two-element DER
 * SEQUENCE, so signatures can be read from and written to their DER bytes.
 */
package com.norrira.identification.ans1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * SM2Signature ::= SEQUENCE {
 *     R   INTEGER,
 *     S   INTEGER }
 */
public class SM2Signature
    extends ASN1Object
{
    ASN1Integer     r;
    ASN1Integer     s;

    /**
     * Takes an SM2Signature, its DER bytes or a parsed SEQUENCE.
     */
    public static SM2Signature getInstance(
        Object  obj)
    {
        // An instance already of this type is returned as is; null gives null.
        if (obj instanceof SM2Signature)
        {
            return (SM2Signature)obj;
        }
        else if (obj != null)
        {
            // DER bytes are parsed here, and malformed bytes make ASN1Sequence.getInstance fail.
            return new SM2Signature(ASN1Sequence.getInstance(obj));
        }

        return null;
    }

    /**
     * Anything but a SEQUENCE of two INTEGERs is rejected with an exception.
     */
    public SM2Signature(
        ASN1Sequence    seq)
    {
        if (seq.size() != 2)
        {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }

        // Each element must be an INTEGER; any other type fails in ASN1Integer.getInstance.
        this.r = ASN1Integer.getInstance(seq.getObjectAt(0));
        this.s = ASN1Integer.getInstance(seq.getObjectAt(1));
    }

    public SM2Signature(
        ASN1Integer     r,
        ASN1Integer     s)
    {
        this.r = r;
        this.s = s;
    }

    public ASN1Integer getR()
    {
        return r;
    }

    public ASN1Integer getS()
    {
        return s;
    }

    public ASN1Primitive toASN1Primitive()
    {
        ASN1EncodableVector  v = new ASN1EncodableVector();

        // r must come before s, matching the positions the sequence constructor reads.
        v.add(r);
        v.add(s);

        return new DERSequence(v);
    }
}
