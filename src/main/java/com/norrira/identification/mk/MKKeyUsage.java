/*
 * Defines two bit flags, bit 20 and bit 21, that can be combined with bitwise OR.
 */
package com.norrira.identification.mk;

public class MKKeyUsage {
    //保密段
    public static final int encSegment = 1 << 20;
    //签名段
    public static final int signSegment = 1 << 21;
}
