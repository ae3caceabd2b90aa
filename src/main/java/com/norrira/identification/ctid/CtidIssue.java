/*
 * Wraps a signed issuance message: a TBSCTIDISSUE body, a signature algorithm and a signature bit
 * string in a three-element SEQUENCE. Encoded input is parsed by position through getInstance,
 * while the public constructor and the two setters let a caller build the message or replace its
 * signature parts. toASN1Primitive writes the current field values in the parse order.
 */
package com.norrira.identification.ctid;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class CtidIssue extends ASN1Object{
	private TBSCTIDISSUE issueInfo;
	private AlgorithmIdentifier signatureAlgorithm;
	private ASN1BitString signatureValue;
	
	/**
	 * No size check is made, so elements are read strictly by position, and any element after the
	 * third is ignored.
	 */
	private CtidIssue(ASN1Sequence seq){
		Enumeration<?> en = seq.getObjects();
		
		issueInfo = TBSCTIDISSUE.getInstance(en.nextElement());
		signatureAlgorithm = AlgorithmIdentifier.getInstance(en.nextElement());
		// The third element is cast directly rather than converted, so it must already be a bit
		// string object.
		signatureValue = (ASN1BitString) en.nextElement();
	}
	
	/**
	 * Replaces the algorithm, and the new value is used by the next toASN1Primitive call; the body
	 * is left unchanged.
	 */
	public void setSignature(AlgorithmIdentifier algorithmIdentifier){
		signatureAlgorithm = algorithmIdentifier;
	}
	
	public void setSignatureValue(ASN1BitString signatureValue){
		this.signatureValue = signatureValue;
	}

	public TBSCTIDISSUE getTBSIssueInfo(){
		return issueInfo;
	}
	
	public AlgorithmIdentifier getSignatureAlgorithm(){
		return signatureAlgorithm;
	}
	
	public ASN1BitString getSignatureValue(){
		return signatureValue;
	}

	public CtidIssue(
			TBSCTIDISSUE issueInfo,
			AlgorithmIdentifier	signatureAlgorithm,
			ASN1BitString signatureValue)
	{
		this.issueInfo = issueInfo;
		this.signatureAlgorithm = signatureAlgorithm;
		this.signatureValue = signatureValue;
	}
	
	
    public static CtidIssue getInstance(
            Object  o)
    {
        if (o instanceof CtidIssue)
        {
            return (CtidIssue)o;
        }
        else if (o != null)
        {
            return new CtidIssue(ASN1Sequence.getInstance(o));
        }
        return null;
    }
    
    public ASN1Primitive toASN1Primitive()
    {
        ASN1EncodableVector  v = new ASN1EncodableVector();
        // The order must match the positional reads in the parsing constructor.
        v.add(issueInfo);
        v.add(signatureAlgorithm);
        v.add(signatureValue);
        return new DERSequence(v);
    }

	

}
