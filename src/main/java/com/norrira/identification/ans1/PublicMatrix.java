/*
 * Parses and re-encodes a grid of curve points stored as a four-element DER SEQUENCE: three
 * INTEGER dimensions followed by a flat SEQUENCE of points. Instances come only from getInstance,
 * because the only constructor is private and parses an existing sequence. The getters hand back
 * the ASN.1 objects as they were read.
 */
package com.norrira.identification.ans1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * PublicMatrix ::= SEQUENCE {
 *     rows         INTEGER,
 *     columns      INTEGER,
 *     columnbits   INTEGER,
 *     eccPoints    SEQUENCE OF ECCPoint }
 *
 * The points are stored row after row: row r, column c is at r * columns + c.
 */
public class PublicMatrix
    extends ASN1Object
{
    ASN1Integer     rows;
    ASN1Integer     columns;
    ASN1Integer     columnbits;
    /**
     * Kept as the raw sequence, so its elements are not decoded here; each one can be turned into
     * an ECCPoint with ECCPoint.getInstance. With 4 columns, row 2 column 3 is element 2 * 4 + 3 =
     * 11.
     */
    ASN1Sequence    eccPoints;

    public static PublicMatrix getInstance(
        Object  obj)
    {
        if (obj instanceof PublicMatrix)
        {
            return (PublicMatrix)obj;
        }
        else if (obj != null)
        {
            return new PublicMatrix(ASN1Sequence.getInstance(obj));
        }

        return null;
    }

    private PublicMatrix(
        ASN1Sequence    seq)
    {
        // All four fields are mandatory.
        if (seq.size() != 4)
        {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }

        this.rows = ASN1Integer.getInstance(seq.getObjectAt(0));
        this.columns = ASN1Integer.getInstance(seq.getObjectAt(1));
        this.columnbits = ASN1Integer.getInstance(seq.getObjectAt(2));
        this.eccPoints = ASN1Sequence.getInstance(seq.getObjectAt(3));
    }

    public ASN1Integer getRows()
    {
        return rows;
    }

    public ASN1Integer getColumns()
    {
        return columns;
    }

    public ASN1Integer getColumnbits()
    {
        return columnbits;
    }

    public ASN1Sequence getEccPoints()
    {
        return eccPoints;
    }

    public ASN1Primitive toASN1Primitive()
    {
        ASN1EncodableVector  v = new ASN1EncodableVector();

        v.add(rows);
        v.add(columns);
        v.add(columnbits);
        v.add(eccPoints);

        return new DERSequence(v);
    }
}
