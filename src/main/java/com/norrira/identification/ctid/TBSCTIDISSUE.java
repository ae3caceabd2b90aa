/*
 * Holds the to-be-signed part of an issuance message: version, optional nonce, optional list
 * count, time and an optional explicitly [0]-tagged sequence of CTIDList objects. The public
 * constructor sets the version to 1 and works out the count from the lists given. The parsing
 * constructor reads the version first and then sorts the remaining elements by ASN.1 type, not by
 * position. toASN1Primitive writes the elements in a fixed order, and getmCRL decodes the stored
 * sequence back into CTIDList objects on each call.
 */
package com.norrira.identification.ctid;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

public class TBSCTIDISSUE extends ASN1Object{

	private ASN1Integer version;
	private ASN1OctetString transNonce;
	private ASN1Integer number;
	private ASN1GeneralizedTime time;
	private ASN1Sequence mCRL;
	
	private TBSCTIDISSUE(ASN1Sequence seq){
		
		Enumeration<?> en = seq.getObjects();
		// The first element is always read as the version integer.
		version = ASN1Integer.getInstance(en.nextElement());
		while(en.hasMoreElements()){
			ASN1Object o = (ASN1Object)en.nextElement();
			// Untagged elements are matched by type, so their order does not matter; a repeated
			// type keeps the last value, and elements of other types are skipped.
			if(o instanceof ASN1Integer){
				number = ASN1Integer.getInstance(o);
			} else if(o instanceof ASN1OctetString){
				transNonce = ASN1OctetString.getInstance(o);
			} else if (o instanceof ASN1GeneralizedTime){
				time = ASN1GeneralizedTime.getInstance(o);
			} else if(o instanceof ASN1TaggedObject){
				ASN1TaggedObject tagged = (ASN1TaggedObject) o;
				switch(tagged.getTagNo()){
				case 0:
					// Only tag 0 is known, and it is read as an explicit tag around the list
					// sequence, the same way the encoding writes it.
					mCRL = ASN1Sequence.getInstance(tagged, true);
					break;
				default:
					throw new IllegalArgumentException("Unknown tag value " + tagged.getTagNo());
				}
			}
			
		}
	}
	
	/**
	 * For example, with three lists the number is 3 and mCRL holds three elements; with null, both
	 * number and mCRL stay null and are left out of the encoding.
	 */
	public TBSCTIDISSUE(ASN1OctetString transNonce, ASN1GeneralizedTime time, CTIDList[] mCRL) {
		version = new ASN1Integer(1);
		this.transNonce = transNonce;
		this.time = time;
		
		if(mCRL != null){
			number = new ASN1Integer(mCRL.length);
			
			ASN1EncodableVector v = new ASN1EncodableVector();
			
			for(int i = 0; i < mCRL.length; i++){
				v.add(mCRL[i]);
			}
			
			this.mCRL = new DERSequence(v);
		}
	}
	
	public ASN1Integer getVersion() {
		return version;
	}

	public ASN1OctetString getTransNonce() {
		return transNonce;
	}

	public ASN1GeneralizedTime getTime() {
		return time;
	}
	
	public ASN1Integer getNumber() {
		return number;
	}

	public CTIDList[] getmCRL(){
		if(mCRL == null){
			return null;
		}
		
		// Builds a new array and decodes every element again on each call, so changing the
		// returned array does not change this object.
		CTIDList[] results = new CTIDList[mCRL.size()];
		for(int i = 0; i < results.length; i++){
			results[i] = CTIDList.getInstance(mCRL.getObjectAt(i));
		}
		
		return results;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector seq = new ASN1EncodableVector();
		
		// Output order is version, nonce, number, time, then [0] lists; time is added without a
		// null check, unlike the optional parts.
		seq.add(version);
		if(transNonce != null){
			seq.add(transNonce);
		}
		if(number != null){
			seq.add(number);
		}
		seq.add(time);
		if(mCRL != null){
			// The explicit tag keeps the inner SEQUENCE tag, which is what the parsing
			// constructor's getInstance(tagged, true) expects.
			seq.add(new DERTaggedObject(true, 0, mCRL));
		}
		
		return new DERSequence(seq);
	}
	
	public static TBSCTIDISSUE getInstance(Object o){
		if(o instanceof TBSCTIDISSUE){
			return (TBSCTIDISSUE)o;
		} else if (o != null){
			return new TBSCTIDISSUE(ASN1Sequence.getInstance(o));
		}
		return null;
	}

	
}
