/*
 * Holds a signed list of revoked CTID entries as a three-part ASN.1 SEQUENCE: the to-be-signed
 * body, the signature algorithm and the signature bits. Decoding happens in the sequence
 * constructor, which the getInstance factories feed. The convenience getters pass straight through
 * to the TBSCTIDList body, and toASN1Primitive writes the three parts back in the order they were
 * read.
 */
package com.norrira.identification.ctid;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Time;

/**
* CTIDList ::= SEQUENCE {
*     tbsCTIDList          TBSCTIDList,
*     signatureAlgorithm   AlgorithmIdentifier,
*     signature            BIT STRING }
 */
public class CTIDList
    extends ASN1Object
{
    /**
     * All three fields are set only by the sequence constructor and nothing reassigns them, so the
     * cached hash code stays valid.
     */
    TBSCTIDList              tbsCTIDList;
    AlgorithmIdentifier     sigAlgId;
    DERBitString            sig;

    /**
     * Cache for hashCode; the value is computed once and reused on later calls.
     */
    boolean isHashCodeSet = false;
    int hashCodeValue;


    public static CTIDList getInstance(
        ASN1TaggedObject obj,
        boolean explicit)
    {
        // Unwraps the tagged object first; with explicit true the SEQUENCE is read from inside the
        // tag, otherwise the tag is taken to replace the SEQUENCE tag.
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }

    public static CTIDList getInstance(
        Object  obj)
    {
        // An existing instance is returned as is, null yields null, and any other input goes
        // through ASN1Sequence.getInstance and then the sequence constructor.
        if (obj instanceof CTIDList)
        {
            return (CTIDList)obj;
        }
        else if (obj != null)
        {
            return new CTIDList(ASN1Sequence.getInstance(obj));
        }

        return null;
    }

    public CTIDList(
        ASN1Sequence    seq)
    {
        // The element count must be exactly three; the positions are fixed, so the body is read at
        // index 0, the algorithm at 1 and the signature at 2.
        if (seq.size() == 3)
        {
            this.tbsCTIDList = TBSCTIDList.getInstance(seq.getObjectAt(0));
            this.sigAlgId = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
            this.sig = DERBitString.getInstance(seq.getObjectAt(2));
        }
        else
        {
            throw new IllegalArgumentException("sequence wrong size for CertificateList");
        }
    }

    public TBSCTIDList getTBSCTIDList()
    {
        return tbsCTIDList;
    }

    public AlgorithmIdentifier getSignatureAlgorithm()
    {
        return sigAlgId;
    }

    public DERBitString getSignature()
    {
        return sig;
    }

    /**
     * Each of these getters reads from the body and throws NullPointerException only if the body
     * is missing, which the constructor never allows.
     */
    public int getVersionNumber()
    {
        return tbsCTIDList.getVersionNumber();
    }

    public X500Name getIssuer()
    {
        return tbsCTIDList.getIssuer();
    }

    public Time getThisUpdate()
    {
        return tbsCTIDList.getThisUpdate();
    }

    public Time getNextUpdate()
    {
        return tbsCTIDList.getNextUpdate();
    }

    public RevokedCTID[] getRevokedCTIDs()
    {
        return tbsCTIDList.getRevokedCTIDs();
    }

    public ASN1Primitive toASN1Primitive()
    {
        ASN1EncodableVector  v = new ASN1EncodableVector();

        // The element order here must match the indexes read in the constructor, or a re-decoded
        // list would put the wrong type in each slot.
        v.add(tbsCTIDList);
        v.add(sigAlgId);
        v.add(sig);

        return new DERSequence(v);
    }
    
    public int hashCode()
    {
        // The first call computes ASN1Object's hash of the encoding, and later calls return the
        // stored value.
        if (!isHashCodeSet)
        {
            hashCodeValue = super.hashCode();
            isHashCodeSet = true;
        }

        return hashCodeValue;
    }
    
    public boolean equals(Object o)
    {
        return super.equals(o);
    }
}
