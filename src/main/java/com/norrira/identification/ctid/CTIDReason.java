/*
 * Maps integer revocation reason codes to shared ASN.1 ENUMERATED wrappers. Instances are created
 * only through lookup, which keeps one instance per code in a static table, and getInstance
 * reaches lookup after decoding an ENUMERATED. toString gives each code a readable label through a
 * name array.
 */
package com.norrira.identification.ctid;

import java.math.BigInteger;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.util.Integers;

/**
 * Reason ::= ENUMERATED {
 * unspecified				(0),
 * cardRevoke				(1),
 * cardHold					(2),
 * cardUnHold				(3),
 * tidRevoke				(4),
 * tidHold					(5),
 * tidUnHold				(6) }
 */
public class CTIDReason
    extends ASN1Object
{
	public static final int unspecified	= 0;
	
	public static final int cardRevoke	= 1;
	
	public static final int cardHold	= 2;
	
	public static final int cardUnHold	= 3;
	
	public static final int tidRevoke	= 4;
	
	public static final int tidHold		= 5;
	
	public static final int tidUnHold	= 6;
	
	/**
	 * Entry i is the label for code i, so this order must match the constants above.
	 */
	private final static String[] reasonString = new String[] {
		"unspecified",
		"cardRevoke",
		"cardHold",
		"cardUnHold",
		"tidRevoke",
		"tidHold",
		"tidUnHold"
	};

    /**
     * Shared by every caller; each code is added on its first lookup and the same instance is
     * returned after that.
     */
    private final static Hashtable<Integer, CTIDReason> table = new Hashtable<Integer, CTIDReason>();

    private ASN1Enumerated value;

    public static CTIDReason getInstance(Object o)
    {
        if (o instanceof CTIDReason)
        {
            return (CTIDReason)o;
        }
        else if (o != null)
        {
            // The ENUMERATED is decoded and its BigInteger is narrowed with intValue before the
            // lookup.
            return lookup(ASN1Enumerated.getInstance(o).getValue().intValue());
        }
        
        return null;
    }
    
    private CTIDReason(int value)
    {
        this.value = new ASN1Enumerated(value);
    }
    
    public String toString()
    {
        int              reason = this.getValue().intValue();
        String           str;

        // Codes outside the name array still produce instances; for example, code 9 prints
        // "CTIDReason: invalid", while code 4 prints "CTIDReason: tidRevoke".
        if (reason < 0 || reason >= reasonString.length)
        {
            str = "invalid";
        }
        else
        {
            str = reasonString[reason];
        }

        return "CTIDReason: " + str;
    }
    

    public BigInteger getValue()
    {
        return value.getValue();
    }

    public ASN1Primitive toASN1Primitive()
    {
        return value;
    }

    /**
     * Any int is accepted, not only 0 to 6; lookup(5) called twice returns the same object both
     * times.
     */
    public static CTIDReason lookup(int value)
    {
        Integer key = Integers.valueOf(value);

        if (!table.containsKey(key))
        {
            table.put(key, new CTIDReason(value));
        }

        return table.get(key);
    }
}
