/*
 * Holds ASN.1 object identifiers as shared constants: a general elliptic-curve public-key
 * identifier, SM-series algorithm identifiers built by appending arcs to the sm root string, CMS
 * content-type identifiers built from the content_type root, and several standalone identifiers
 * for request controls and extensions. Compound constants are built by concatenating a parent's
 * dotted form with a suffix, so sm_2_sign is "1.2.156.10197.1.301.1". Every root must stay a valid
 * dotted identifier, or ASN1ObjectIdentifier throws and class initialisation fails for every user
 * of these constants.
 */
package com.norrira.identification.iki;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Only constants, so any class that implements this interface can refer to them without
 * qualification.
 */
public interface IKIObjectIdentifiers {


    /**
     * Stands apart from the sm root and is not derived from any other constant here.
     */
    public static final ASN1ObjectIdentifier ecc_pub_key =
            new ASN1ObjectIdentifier("1.2.840.10045.2.1");
    /**
     * IKI 的 sm 技术  1.2.156.10197.1
     */
    public static final String sm = "1.2.156.10197.1";
    /**
     * IKI 使用的 sm2 公钥 是矩阵模式
     */
    public static final ASN1ObjectIdentifier sm_puk_matrix =
            new ASN1ObjectIdentifier(sm + ".300.1");
    /**
     * IKI 使用的 sm2 公钥 是SM2-C
     */
    public static final ASN1ObjectIdentifier sm_puk_combined =
            new ASN1ObjectIdentifier(sm + ".300.2");
    /**
     * IKI 使用的 sm2 算法
     */
    public static final ASN1ObjectIdentifier sm_2 =
            new ASN1ObjectIdentifier(sm + ".301");
    /**
     * IKI 使用的 sm2 签名算法
     */
    public static final ASN1ObjectIdentifier sm_2_sign =
            new ASN1ObjectIdentifier(sm_2 + ".1");
    /**
     * IKI 使用的 sm2 密钥交换算法
     */
    public static final ASN1ObjectIdentifier sm_2_exchange =
            new ASN1ObjectIdentifier(sm_2 + ".2");
    /**
     * IKI 使用的 sm2 数据加密算法
     */
    public static final ASN1ObjectIdentifier sm_2_encrypt =
            new ASN1ObjectIdentifier(sm_2 + ".3");
    /**
     * IKI 使用的 sm3 算法
     */
    public static final ASN1ObjectIdentifier sm_3 =
            new ASN1ObjectIdentifier(sm + ".401");
    /**
     * IKI 使用的 sm3 无密钥散列算法
     */
    public static final ASN1ObjectIdentifier sm_3_no_key =
            new ASN1ObjectIdentifier(sm_3 + ".1");
    /**
     * IKI 使用的 sm3 带密钥散列算法
     */
    public static final ASN1ObjectIdentifier sm_3_has_key =
            new ASN1ObjectIdentifier(sm_3 + ".2");
    /**
     * IKI 使用的 sm4 算法
     */
    public static final ASN1ObjectIdentifier sm_4 =
            new ASN1ObjectIdentifier(sm + ".104");
    /**
     * IKI 使用的 sm4 ecb算法
     */
    public static final ASN1ObjectIdentifier sm_4_ecb =
            new ASN1ObjectIdentifier(sm_4 + ".1");
    /**
     * IKI 使用的 sm4 cbc算法
     */
    public static final ASN1ObjectIdentifier sm_4_cbc =
            new ASN1ObjectIdentifier(sm_4 + ".2");
    /**
     * sm2 预算法 结合 sm3
     */
    public static final ASN1ObjectIdentifier sm2_with_sm3 =
            new ASN1ObjectIdentifier(sm + ".501");
    /**
     * CMS报文技术
     */
    public static final String content_type = "1.2.156.10197.6.1.4.2";
    /**
     * CMS内容数据
     */
    public static final ASN1ObjectIdentifier data =
            new ASN1ObjectIdentifier(content_type + ".1");
    /**
     * CMS签名数据
     */
    public static final ASN1ObjectIdentifier signed_data =
            new ASN1ObjectIdentifier(content_type + ".2");
    /**
     * 封装数据
     */
    public static final ASN1ObjectIdentifier enveloped_data =
            new ASN1ObjectIdentifier(content_type + ".3");
    /**
     * CMS签名环绕信封
     */
    public static final ASN1ObjectIdentifier signed_and_enveloped_data =
            new ASN1ObjectIdentifier(content_type + ".4");
    /**
     * CMS加密数据
     */
    public static final ASN1ObjectIdentifier encrypted_data =
            new ASN1ObjectIdentifier(content_type + ".5");
    /**
     * 密钥交换协议信息
     */
    public static final ASN1ObjectIdentifier key_agreement_info =
            new ASN1ObjectIdentifier(content_type + ".6");


    //序列号
    public static final ASN1ObjectIdentifier externalSerialNumberOid = new ASN1ObjectIdentifier("1.3.6.1.5.5.8.8.1");
    //序列号签名原值
    public static final ASN1ObjectIdentifier externalSerialNumberSignValueOid = new ASN1ObjectIdentifier("1.3.6.1.5.5.8.8.2");
    /**
     * Both extend the 1.3.6.1.5.5.7.5.1 arc with the private numbers 111 and 112.
     */
    public static final ASN1ObjectIdentifier regCtrl_mk = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.5.1.111");
    public static final ASN1ObjectIdentifier regCtrl_ctid = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.5.1.112");
    /**
     * These four share the 2.6.30 root and differ only in their last arc, which runs from 21 to
     * 24.
     */
    public static final ASN1ObjectIdentifier id_wze = new ASN1ObjectIdentifier("2.6.30.21");
    public static final ASN1ObjectIdentifier tid_sign = new ASN1ObjectIdentifier("2.6.30.22");
    public static final ASN1ObjectIdentifier tid_dn = new ASN1ObjectIdentifier("2.6.30.23");
    public static final ASN1ObjectIdentifier uid_distribution_points  = new ASN1ObjectIdentifier("2.6.30.24");
}
