/*
 * Represents one revoked CTID entry: a hash of the CTID, the revocation time and optional entry
 * extensions, stored as a 2- or 3-element ASN.1 SEQUENCE. Parsing goes through getInstance to the
 * private sequence constructor, and toASN1Primitive writes the same layout back, leaving out
 * absent extensions. getReason finds the reason code by looking up the extension keyed by
 * IKIObjectIdentifiers.id_wze and decoding it through CTIDReason.
 */
package com.norrira.identification.ctid;

import com.norrira.identification.iki.IKIObjectIdentifiers;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.Time;

/**
* RevokedCTID ::= SEQUENCE {
*      ctidHash     OCTET STRING,
*      revocationDate     Time,
*      ctidEntryExtensions      Extensions OPTIONAL }
 */
public class RevokedCTID
    extends ASN1Object
{
    ASN1OctetString         ctidHash;
    Time                    revocationDate;
    Extensions  ctidEntryExtensions;

    private RevokedCTID(
            ASN1Sequence seq)
    {
        // Two elements mean no extensions; a third element, if present, is always read as the
        // extensions.
        if (seq.size() < 2 || seq.size() > 3)
        {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }

        this.ctidHash = ASN1OctetString.getInstance(seq.getObjectAt(0));

        this.revocationDate = Time.getInstance(seq.getObjectAt(1));

        if (3 == seq.size())
        {
            this.ctidEntryExtensions = Extensions.getInstance(seq.getObjectAt(2));
        }
    }

    public static RevokedCTID getInstance(
            Object  o)
    {
        if (o instanceof RevokedCTID)
        {
            return (RevokedCTID)o;
        }
        else if (o != null)
        {
            return new RevokedCTID(ASN1Sequence.getInstance(o));
        }
        return null;
    }

    public ASN1OctetString getCtidHash()
    {
        return ctidHash;
    }

    public Time getRevocationDate()
    {
        return revocationDate;
    }

    public Extensions getExtensions()
    {
        return ctidEntryExtensions;
    }

    public ASN1Primitive toASN1Primitive()
    {
        ASN1EncodableVector  v = new ASN1EncodableVector();

        v.add(ctidHash);
        v.add(revocationDate);

        // Leaving out the null extensions keeps the output at two elements, which the constructor
        // accepts on re-decoding.
        if (ctidEntryExtensions != null)
        {
            v.add(ctidEntryExtensions);
        }

        return new DERSequence(v);
    }
    
    /**
     * 判断该叶证书是否有撤销信息
     * @return boolean
     */
    public boolean hasExtensions(){
    	// Returns true whenever any extensions are present, even if none of them carries a reason.
    	boolean hasExtensions = false;
    	if(null != this.ctidEntryExtensions){
    		hasExtensions = true;
    	}
    	
    	return hasExtensions;
    }
    
    /**
     * 获取叶证书撤销原因
     * @return int
     */
    public int getReason(){
    	// The default 0 equals CTIDReason.unspecified, so a missing reason and an explicit
    	// unspecified reason give the same result.
    	int reason_code = 0;
    	if(null == this.ctidEntryExtensions){
    		return reason_code;
    	}
    	Extension reasonExt = this.ctidEntryExtensions.getExtension(IKIObjectIdentifiers.id_wze);
    	if(null == reasonExt){
    		return reason_code;
    	}
    	    	
    	// The extension value's octets are decoded as a DER ENUMERATED; for example, octets
    	// holding ENUMERATED 4 give 4, which is CTIDReason.tidRevoke.
    	CTIDReason reason = CTIDReason.getInstance(reasonExt.getExtnValue().getOctets());
       	reason_code = reason.getValue().intValue();
       	
		return reason_code;
    }
}
