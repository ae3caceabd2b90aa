/*
 * Wraps an SM2 private key as a bare ASN.1 INTEGER. Encoding yields that INTEGER itself, not a
 * SEQUENCE, and no parser is provided.
 */
package com.norrira.identification.ans1;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * SM2PrivateKey ::= INTEGER
 */
public class SM2PrivateKey
    extends ASN1Object
{
    ASN1Integer     key;

    public SM2PrivateKey(
        ASN1Integer     key)
    {
        this.key = key;
    }

    public ASN1Integer getKey()
    {
        return key;
    }

    public ASN1Primitive toASN1Primitive()
    {
        return key;
    }
}
