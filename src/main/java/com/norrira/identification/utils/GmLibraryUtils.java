/*
 * Converts SM2-related data between a fixed-offset byte layout and BouncyCastle ASN.1 objects. The
 * first two methods move an encrypted private key between a packed byte block (little-endian
 * algorithm IDs, key material and cipher at set offsets) and a CRMF EncryptedValue. The remaining
 * public methods switch an SM2 signature between its ASN.1 form and raw 64-byte r-then-s bytes,
 * with getStandardByte fixing each integer to 32 bytes and the private helpers copying and joining
 * arrays.
 */
package com.norrira.identification.utils;

import com.norrira.identification.ans1.SM2Signature;
import com.norrira.identification.gm.GMOID;
import com.norrira.identification.iki.IKIObjectIdentifiers;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.util.Pack;

/**
 * GM库工具
 */
public class GmLibraryUtils {
	
	/**
	 * 私钥保护密钥对转CRMF类封装格式
	 * @param encryptedData
	 * @return
	 */
    public static EncryptedValue gmEncryptedBytesToEncryptedValue(byte[] encryptedData) {
        byte[] pke = new byte[132]; // 公钥密文。
        byte[] encryptedPriKey = new byte[64];
        
        // Layout: bytes 0-3 asymmetric algorithm ID, 4-7 symmetric algorithm ID, 8-139 the
        // 132-byte public-key block, 140-203 the 64-byte encrypted private key, and the rest the
        // ECC cipher; a 384-byte input leaves a 180-byte cipher, and input shorter than 204 bytes
        // gives a negative length that makes the allocation throw.
        int ECCCipherLen = encryptedData.length - 4 - 4 - pke.length - encryptedPriKey.length;
        byte[] ECCCipher = new byte[ECCCipherLen];

        // 调用方法前，要为以下输出数据分配内存。
        byte[] ulAsymmAlgIDBytes = new byte[4];
        byte[] ulSymmAlgIDBytes = new byte[4];

        System.arraycopy(encryptedData, 0, ulAsymmAlgIDBytes, 0,
            ulAsymmAlgIDBytes.length);
        System.arraycopy(encryptedData, 4, ulSymmAlgIDBytes, 0,
            ulSymmAlgIDBytes.length);
        System.arraycopy(encryptedData, 8, pke, 0, pke.length);
        System.arraycopy(encryptedData, 8 + pke.length, encryptedPriKey, 0,
            encryptedPriKey.length);
        System.arraycopy(encryptedData, 8 + pke.length + encryptedPriKey.length,
            ECCCipher, 0, ECCCipher.length);

        //根据ID，得到对应的对称算法名称
        AlgorithmIdentifier symmAlgOID = null;
        // IDs are little-endian. SGD_SM4_ECB maps to sm_4_ecb and SGD_SM4_CBC to sm_4_cbc; any
        // other value leaves the symmetric algorithm null.
        int symmID = Pack.littleEndianToInt(ulSymmAlgIDBytes, 0);
        if (GMOID.SGD_SM4_ECB == symmID){
        	symmAlgOID = new AlgorithmIdentifier(IKIObjectIdentifiers.sm_4_ecb);
        } else if (GMOID.SGD_SM4_CBC == symmID){
        	symmAlgOID = new AlgorithmIdentifier(IKIObjectIdentifiers.sm_4_cbc);
        }

        //非对称算法名称
        AlgorithmIdentifier asymmAlgOID = null;        
        int asymmID = Pack.littleEndianToInt(ulAsymmAlgIDBytes, 0);
        if (GMOID.SGD_SM2_3 == asymmID){
        	// Only SGD_SM2_3 maps to an asymmetric algorithm; any other ID leaves it null.
        	asymmAlgOID = new AlgorithmIdentifier(IKIObjectIdentifiers.sm_2_encrypt);
        }
        
        //组装
        return new EncryptedValue(null,
        		symmAlgOID,
            new DERBitString(ECCCipher), asymmAlgOID, null,
            new DERBitString(encryptedPriKey));
    }
    
    /**
     * Rebuilds the 204-byte header plus cipher layout read by gmEncryptedBytesToEncryptedValue;
     * for example a 180-byte cipher gives 384 bytes.
     */
    public static byte[] gmEncryptedValueToEncryptedBytes(EncryptedValue encryptedValue) {
        byte[] ECCCipher = encryptedValue.getEncSymmKey().getBytes();
        byte[] encryptedPriKey = encryptedValue.getEncValue().getBytes();
        
        byte[] encryptedBytes = new byte[204 + ECCCipher.length];

        byte[] ulAsymmAlgIDBytes = null; 
        byte[] ulSymmAlgIDBytes = null;
        
        //获取对称算法ID
        String symmAlgId = encryptedValue.getSymmAlg().getAlgorithm().getId();
        if (IKIObjectIdentifiers.sm_4_ecb.getId().equals(symmAlgId)) {
        	ulSymmAlgIDBytes = Pack.intToLittleEndian(GMOID.SGD_SM4_ECB);
        }
        else if (IKIObjectIdentifiers.sm_4_cbc.getId().equals(symmAlgId)) {
        	ulSymmAlgIDBytes = Pack.intToLittleEndian(GMOID.SGD_SM4_CBC);
        }
        
        //获取非对称算法ID
        String asymmAlgId = encryptedValue.getKeyAlg().getAlgorithm().getId();
        if (IKIObjectIdentifiers.sm_2_encrypt.getId().equals(asymmAlgId)) {
        	ulAsymmAlgIDBytes = Pack.intToLittleEndian(GMOID.SGD_SM2_3);
        }
        
        //组装             
        byte[] pubKeyBitLen = Pack.intToLittleEndian(256);
               
        // A symmetric or asymmetric OID other than those mapped above leaves its ID array null,
        // and this copy then throws NullPointerException.
        System.arraycopy(ulAsymmAlgIDBytes, 0, encryptedBytes, 0, 4);
        System.arraycopy(ulSymmAlgIDBytes, 0, encryptedBytes, 4, 4);
        // Only the first four bytes of the 132-byte block at offset 8 are written, holding 256
        // little-endian; the rest stays zero.
        System.arraycopy(pubKeyBitLen, 0, encryptedBytes, 8, pubKeyBitLen.length);//半边公钥长度
        // The encrypted private key is placed at offset 140 and the cipher at 204, so the layout
        // takes the private key to be 64 bytes.
        System.arraycopy(encryptedPriKey, 0, encryptedBytes, 140, encryptedPriKey.length);
        System.arraycopy(ECCCipher, 0, encryptedBytes, 204, ECCCipher.length);
        
        return encryptedBytes;
    } 
 
    
    public static SM2Signature standardByteToSM2Signature(byte[] sign) {
    	SM2Signature sm2Signature = null;
        if(null != sign ){     
            // sign must hold at least 64 bytes: r is bytes 0-31 and s bytes 32-63, each read as an
            // unsigned big-endian integer; extra bytes are ignored.
            byte[] bsR = subBytes(sign,0,32);
            byte[] bsS = subBytes(sign,32,32); 
            
            ASN1Integer R = new ASN1Integer(new BigInteger(1,bsR)); 
            ASN1Integer S = new ASN1Integer(new BigInteger(1,bsS));
            sm2Signature = new SM2Signature(R, S);            
        }
        
        return sm2Signature;
    }
    
    /**
     * 功能说明: GM的Java签名值转换为标准byte
     * 
     * @param sm2Signature
     * @return
     */
    public static byte[] sm2SignaturesTotandardByte(SM2Signature sm2Signature){     
        BigInteger bigR = sm2Signature.getR().getValue();
        BigInteger bigS = sm2Signature.getS().getValue();

        // toByteArray is two's complement and can be 33 bytes when the top bit of a 32-byte value
        // is set, with a leading 0x00; getStandardByte trims or pads each to 32 bytes.
        byte[] rB = getStandardByte(bigR.toByteArray());
        byte[] sB = getStandardByte(bigS.toByteArray());
        
        if(rB[0] == 0 && rB[1] < 0 && (bigR.signum()==-1)) {
            rB[0] = -1;
        }
        if(sB[0] == 0 && sB[1] < 0 && (bigS.signum()==-1)) {
            sB[0] = -1;
        }
        
        // The result is r's 32 bytes followed by s's 32 bytes, 64 in all.
        return mergeBytes(rB,sB);
    }
   
    /**
     * <p>功能说明:合并2个byte数组 </p>
     * <p> 方法名称: mergeBytes </p>
     *
     * @param byte_1 byte数组1
     * @param byte_2 byte数组2
     * @return 合并后的数组
     */
    private static byte[] mergeBytes(byte[] byte_1,byte[] byte_2){
        byte[] byte_3 = new byte[byte_1.length+byte_2.length];
        System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
        System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
        return byte_3;
    }
    
    /**
     * <p>功能说明: 截取byte[],生成新的byte[] </p>
     * <p> 方法名称: subBytes </p>
     *
     * @param src 源数据
     * @param begin 开始位置
     * @param count 截取长度
     * @return byte数组
     */
    private static byte[] subBytes(byte[] src, int begin, int count){
        byte[] bs = new byte[count];
        // Copies src[begin..begin+count-1]; a range past the end of src throws
        // ArrayIndexOutOfBoundsException.
        for(int i=begin; i<begin+count; i++){
            bs[i - begin] = src[i];
        }
        return bs;
    }
 
    /**
     * <p>功能说明: 大整数转换为标准SM2签名byte数组，长度32</p>
     * <p> 方法名称: getStandardByte </p>
     *
     * @param bigBytes 大整数字节数组
     * @return 标准字节数组 
     */
    public static byte[] getStandardByte(byte[] bigBytes) 
    {
        byte[] tmp;
        int len = bigBytes.length;
        if(len > 32){
            int x = len - 32;
            // Longer input keeps only its last 32 bytes, so a 33-byte value drops its leading
            // byte.
            tmp = new byte[bigBytes.length-x];
            System.arraycopy(bigBytes, x, tmp, 0, tmp.length); 
        }else if(len < 32){
            //不足补0 ,32-len位0 + byte
            int x = 32-len;
            // Shorter input is left-padded with zero bytes, so a 31-byte value gains one 0x00 in
            // front.
            byte[] addBytes = new byte[x];
            for(int i = 0; i<x; i++){
                addBytes[i] = 0;
            }
            bigBytes = mergeBytes(addBytes, bigBytes);
            tmp = bigBytes;
        }
        else{
            tmp = bigBytes;
        }       
        return tmp;    
    }
}
