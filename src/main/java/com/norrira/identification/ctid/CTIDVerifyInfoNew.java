/*
 * Carries a CTID token and serial number as two optional, explicitly tagged octet strings in an
 * ASN.1 SEQUENCE. It can be built directly from the two values or parsed from a sequence by tag
 * number. toASN1Primitive writes only the non-null values, so a parsed instance re-encodes to the
 * same elements in tag order.
 */
package com.norrira.identification.ctid;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
* CTIDVerifyInfoNew ::= SEQUENCE {
* 		ctidToken		[0] OCTET STRING OPTIONAL,
* 		ctidSerialNumber	[1] OCTET STRING OPTIONAL }
*/

public class CTIDVerifyInfoNew
extends ASN1Object
{
	ASN1OctetString  ctidToken  = null;
	ASN1OctetString  ctidSerialNumber = null;

	public static CTIDVerifyInfoNew getInstance(
	ASN1TaggedObject obj,
	boolean explicit)
	{
		return getInstance(ASN1Sequence.getInstance(obj, explicit));
	}

	public static CTIDVerifyInfoNew getInstance(
	Object  obj)
	{
		if (obj instanceof CTIDVerifyInfoNew)
		{
			return (CTIDVerifyInfoNew)obj;
		}
		else if (obj != null)
		{
			return new CTIDVerifyInfoNew(ASN1Sequence.getInstance(obj));
		}
		
		return null;
	}
    
    /**
     * Either argument may be null; a null value is left out of the encoding.
     */
    public CTIDVerifyInfoNew(
            ASN1OctetString ctidToken,
    		ASN1OctetString ctidSerialNumber)
        {

           this.ctidToken = ctidToken;
           
           this.ctidSerialNumber = ctidSerialNumber;
        }

	public CTIDVerifyInfoNew(
	ASN1Sequence  seq)
	{
		// A parsed sequence must hold one or two elements, so at least one of the two fields is
		// present after parsing.
		if (seq.size() < 1 || seq.size() > 2)
		{	
			throw new IllegalArgumentException("Bad sequence size: "
					+ seq.size());
		}

		Enumeration en = seq.getObjects();

		while (en.hasMoreElements())
		{
			// Every element must be tagged; an untagged element throws ClassCastException.
			ASN1TaggedObject tObj = (ASN1TaggedObject)en.nextElement();

			// Tag 0 fills the token and tag 1 the serial number in any order; a repeated tag keeps
			// the last value.
			switch (tObj.getTagNo())
			{
			
			case 0:
				ctidToken = ASN1OctetString.getInstance(tObj.getObject());
				break;
			case 1:
				ctidSerialNumber = ASN1OctetString.getInstance(tObj.getObject());
				break;
			
			default:
				throw new IllegalArgumentException("unknown tag number: "
						+ tObj.getTagNo());
			}
		}
	}
	
	public ASN1OctetString getCtidToken()
	{
		return ctidToken;
	}
	
	public ASN1OctetString getCtidSerialNumber()
	{
		return ctidSerialNumber;
	}
	
	public ASN1Primitive toASN1Primitive()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();

		// For example, with only the serial number set, the output is SEQUENCE { [1] serial }.
		if (ctidToken != null)
		{
			v.add(new DERTaggedObject(0, ctidToken));
		}
		if (ctidSerialNumber != null)
		{
			v.add(new DERTaggedObject(1, ctidSerialNumber));
		}

		return new DERSequence(v);
	}
}
