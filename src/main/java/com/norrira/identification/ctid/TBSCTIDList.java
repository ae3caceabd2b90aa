/*
 * Reads the to-be-signed body of a revocation list, a CRL-style SEQUENCE, into typed fields while
 * keeping the sequence itself. The constructor walks the elements with a position cursor: four
 * mandatory fields come first. Each optional field is then recognised by its type, since an absent
 * field leaves no placeholder. Encoding returns the kept sequence rather than rebuilding it, and
 * getRevokedCTIDs decodes the entries on demand.
 */
package com.norrira.identification.ctid;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.Time;

/**
* TBSCTIDList ::= SEQUENCE {
*     version              INTEGER,
*     signature            AlgorithmIdentifier,
*     issuer               Name,
*     thisUpdate           Time,
*     nextUpdate           Time OPTIONAL,
*     revokedCTIDs         SEQUENCE OF RevokedCTID OPTIONAL,
*     crlExtensions        [0] EXPLICIT Extensions OPTIONAL }
 */
public class TBSCTIDList
    extends ASN1Object
{
    ASN1Sequence            seq;
    ASN1Integer             version;
    AlgorithmIdentifier     signature;
    X500Name                issuer;
    Time                    thisUpdate;
    Time                    nextUpdate;
    ASN1Sequence            revokedCTIDs;
    Extensions              crlExtensions;

    public static TBSCTIDList getInstance(
        Object  obj)
    {
        if (obj instanceof TBSCTIDList)
        {
            return (TBSCTIDList)obj;
        }
        else if (obj != null)
        {
            return new TBSCTIDList(ASN1Sequence.getInstance(obj));
        }

        return null;
    }

    /**
     * Accepts both a parsed sequence and one just built from x509.Time and DERTaggedObject
     * elements; the sequence is kept as given, since the signature is over its encoding.
     */
    public TBSCTIDList(
        ASN1Sequence  seq)
    {
        // Four mandatory elements plus at most three optional ones give the allowed range of 4 to
        // 7.
        if (seq.size() < 4 || seq.size() > 7)
        {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }

        this.seq = seq;
        // Index of the next unread element. Each optional check tests it against the size first,
        // so a short sequence stops cleanly.
        int seqPos = 0;

        version = ASN1Integer.getInstance(seq.getObjectAt(seqPos++));
        signature = AlgorithmIdentifier.getInstance(seq.getObjectAt(seqPos++));
        issuer = X500Name.getInstance(seq.getObjectAt(seqPos++));
        thisUpdate = Time.getInstance(seq.getObjectAt(seqPos++));

        // nextUpdate is present only if the next element is a time. Otherwise it stays null, and
        // the same element is offered to the revoked-list check.
        if (seqPos < seq.size() && isTime(seq.getObjectAt(seqPos)))
        {
            nextUpdate = Time.getInstance(seq.getObjectAt(seqPos++));
        }

        // Any untagged element here is taken as the revoked list, while a tagged one means the
        // list is absent. For example, a 5-element sequence ending in [0] has no nextUpdate and no
        // entries.
        if (seqPos < seq.size() && !(seq.getObjectAt(seqPos) instanceof ASN1TaggedObject))
        {
            revokedCTIDs = ASN1Sequence.getInstance(seq.getObjectAt(seqPos++));
        }

        if (seqPos < seq.size())
        {
            ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(seq.getObjectAt(seqPos));
            // Only tag 0 is defined for this position, so any other tag number is rejected.
            if (tagged.getTagNo() != 0)
            {
                throw new IllegalArgumentException("Unknown tag value " + tagged.getTagNo());
            }
            // The true argument reads the tag as explicit, so the Extensions SEQUENCE is the
            // tagged object's inner element.
            crlExtensions = Extensions.getInstance(ASN1Sequence.getInstance(tagged, true));
        }
    }

    private static boolean isTime(ASN1Encodable obj)
    {
        return obj instanceof Time || obj instanceof ASN1UTCTime || obj instanceof ASN1GeneralizedTime;
    }

    /**
     * X.509 style: the encoded value plus one, so the encoded 1 is version 2.
     */
    public int getVersionNumber()
    {
        return version.getValue().intValue() + 1;
    }

    public X500Name getIssuer()
    {
        return issuer;
    }

    public Time getThisUpdate()
    {
        return thisUpdate;
    }

    public Time getNextUpdate()
    {
        return nextUpdate;
    }

    /**
     * Empty when the list holds no entries.
     */
    public RevokedCTID[] getRevokedCTIDs()
    {
        if (revokedCTIDs == null)
        {
            return new RevokedCTID[0];
        }

        // Each call decodes the entries afresh into a new array, in list order.
        RevokedCTID[] entries = new RevokedCTID[revokedCTIDs.size()];
        for (int i = 0; i < entries.length; i++)
        {
            entries[i] = RevokedCTID.getInstance(revokedCTIDs.getObjectAt(i));
        }

        return entries;
    }

    public ASN1Primitive toASN1Primitive()
    {
        return seq;
    }
}
