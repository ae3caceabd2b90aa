/*
 * Carries verification input as an ASN.1 SEQUENCE made of a required untagged mode octet string
 * followed by up to six explicitly tagged optional octet strings. The sequence constructor fills
 * the fields from tags 0 to 5, and toASN1Primitive writes back only the fields that are set, in
 * ascending tag order. The getInstance factories return existing instances unchanged and send
 * encoded input to the sequence constructor.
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
* CTIDVerifyInfo ::= SEQUENCE {
* 		mode 		OCTET STRING,
* 		bsn 		[0] OCTET STRING OPTIONAL,
* 		ctidIndex	[1] OCTET STRING OPTIONAL,
* 		vCode  		[2] OCTET STRING OPTIONAL,
* 		faceData 	[3] OCTET STRING OPTIONAL,
* 		userData	[4] OCTET STRING OPTIONAL,
* 		idCheck		[5] OCTET STRING OPTIONAL }
*/

public class CTIDVerifyInfo
extends ASN1Object
{
	/**
	 * Only mode is always set after parsing; the tagged fields stay null when their tag is
	 * missing.
	 */
	ASN1OctetString  mode = null;
	ASN1OctetString  bsn  = null;
	ASN1OctetString  ctidIndex = null;
	ASN1OctetString  vCode = null;
	ASN1OctetString  faceData = null;
	ASN1OctetString  userData = null;
	ASN1OctetString  idCheck = null;

	public static CTIDVerifyInfo getInstance(
	ASN1TaggedObject obj,
	boolean explicit)
	{
		// The explicit flag decides whether the SEQUENCE is read from inside the outer tag or in
		// place of it.
		return getInstance(ASN1Sequence.getInstance(obj, explicit));
	}

	public static CTIDVerifyInfo getInstance(
	Object  obj)
	{
		if (obj instanceof CTIDVerifyInfo)
		{
			return (CTIDVerifyInfo)obj;
		}
		else if (obj != null)
		{
			return new CTIDVerifyInfo(ASN1Sequence.getInstance(obj));
		}
		
		return null;
	}

	/**
	 * Between 1 and 7 elements are accepted (mode plus the six tagged fields); the first must be the
	 * untagged mode OCTET STRING.
	 */
	public CTIDVerifyInfo(
	ASN1Sequence  seq)
	{
		if (seq.size() < 1 || seq.size() > 7)
		{	
			throw new IllegalArgumentException("Bad sequence size: "
					+ seq.size());
		}

		Enumeration en = seq.getObjects();
		// The first element is always read as the untagged mode, whatever type it has; a
		// non-octet-string there throws.
		mode = ASN1OctetString.getInstance(en.nextElement());

		while (en.hasMoreElements())
		{
			// Every element after mode is cast to a tagged object, so an untagged element at that
			// point throws ClassCastException.
			ASN1TaggedObject tObj = (ASN1TaggedObject)en.nextElement();

			// Tags may come in any order, and a repeated tag keeps the value that appears last.
			switch (tObj.getTagNo())
			{
			case 0:
				// getObject returns the content inside the tag, which matches the explicit tagging
				// used when encoding.
				bsn = ASN1OctetString.getInstance(tObj.getObject());
				break;
			case 1:
				ctidIndex = ASN1OctetString.getInstance(tObj.getObject());
				break;
			case 2:
				vCode = ASN1OctetString.getInstance(tObj.getObject());
				break;
			case 3:
				faceData = ASN1OctetString.getInstance(tObj.getObject());
				break;
			case 4:
				userData = ASN1OctetString.getInstance(tObj.getObject());
				break;
			case 5:
				idCheck = ASN1OctetString.getInstance(tObj.getObject());
				break;
			default:
				// Tag numbers above 5 are rejected, so no extension fields are carried through.
				throw new IllegalArgumentException("unknown tag number: "
						+ tObj.getTagNo());
			}
		}
	}

	public ASN1OctetString getMode()
	{
		return mode;
	}
	
	public ASN1OctetString getBsn()
	{
		return bsn;
	}
	
	public ASN1OctetString getCtidIndex()
	{
		return ctidIndex;
	}
	
	public ASN1OctetString getvCode()
	{
		return vCode;
	}
	
	public ASN1OctetString getFaceData()
	{
		return faceData;
	}
	
	public ASN1OctetString getUserData()
	{
		return userData;
	}
	
	public ASN1OctetString getIdCheck(){
		return idCheck;
	}

	public ASN1Primitive toASN1Primitive()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(mode);

		// Whatever order the input used, output follows tag order 0 to 5; an input listing [2]
		// before [0] is written back with [0] first.
		if (bsn != null)
		{
			v.add(new DERTaggedObject(0, bsn));
		}
		if (ctidIndex != null)
		{
			v.add(new DERTaggedObject(1, ctidIndex));
		}
		if (vCode != null)
		{
			v.add(new DERTaggedObject(2, vCode));
		}
		if (faceData != null)
		{
			v.add(new DERTaggedObject(3, faceData));
		}
		if (userData != null)
		{
			v.add(new DERTaggedObject(4, userData));
		}
		if (idCheck != null){
			v.add(new DERTaggedObject(5, idCheck));
		}

		return new DERSequence(v);
	}
}
