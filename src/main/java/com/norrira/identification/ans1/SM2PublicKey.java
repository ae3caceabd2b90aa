package com.norrira.identification.ans1;

import com.norrira.identification.gm.SM2Utils;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2PublicKey ::= BIT STRING, the public point on the SM2 curve.
 */
public class SM2PublicKey
{
    ECPoint     point;

    /**
     * Takes the 64-byte X||Y form or the 65-byte uncompressed 04||X||Y form.
     */
    public SM2PublicKey(
        DERBitString    publicKey)
    {
        this(SM2Utils.bytesToPoint(publicKey.getOctets()));
    }

    public SM2PublicKey(
        ECPoint     point)
    {
        this.point = point.normalize();
    }

    public ASN1Integer getXCoordinate()
    {
        return new ASN1Integer(point.getAffineXCoord().toBigInteger());
    }

    public ASN1Integer getYCoordinate()
    {
        return new ASN1Integer(point.getAffineYCoord().toBigInteger());
    }

    /**
     * The uncompressed point 04||X||Y, 65 bytes.
     */
    public byte[] getEncoded()
    {
        return point.getEncoded(false);
    }
}
