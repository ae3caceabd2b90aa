/*
 * Declares fixed int identifiers as public static final constants for four SM4 modes, an SM4 MAC,
 * RSA and four SM2 variants; the class holds no state or behavior.
 */
package com.norrira.identification.gm;

/**
 * OID constant.
 */
public class GMOID {
    public static final int SGD_SM4_ECB = 0x00000401;
    public static final int SGD_SM4_CBC = 0x00000402;
    public static final int SGD_SM4_CFB = 0x00000404;
    public static final int SGD_SM4_OFB = 0x00000408;
    public static final int SGD_SM4_MAC = 0x00000410;

    public static final int SGD_RSA = (0x010000);
    public static final int SGD_SM2 = 0x00020100;
    public static final int SGD_SM2_1 = 0x00020200;
    public static final int SGD_SM2_2 = 0x00020400;
    public static final int SGD_SM2_3 = 0x00020800;
}
