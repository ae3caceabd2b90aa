/*
 * Converts SM2 points, keys and ciphertexts between curve objects, ASN.1 structures and fixed byte
 * layouts, and draws random private scalars. Curve operations go through the SM2 singleton for the
 * curve and the order n. Point bytes use three layouts: 65 bytes as 04||X||Y, 68 bytes as a 4-byte
 * little-endian bit length followed by X and Y, and 132 bytes with the same prefix and each
 * coordinate at the start of a 64-byte slot. toSM2ECCPoint(byte[]) reads these layouts and
 * toSM2PublicKeyBytes writes them. toSM2Cipher and toCihperBytes mirror each other over one padded
 * ciphertext layout.
 */
package com.norrira.identification.mk;

import com.norrira.identification.ans1.ECCPoint;
import com.norrira.identification.ans1.SM2Cipher;
import com.norrira.identification.gm.SM2;
import com.norrira.identification.utils.GmLibraryUtils;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.math.ec.ECConstants;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.WNafUtil;
import org.bouncycastle.util.Pack;

public class MKUtils {

    /**
     * 生成SM2 私钥
     * @return
     */
    public static BigInteger genSm2Random(){
        // 参照 sm2 私钥范围
        SM2 sm2 = SM2.getInstance();
        // Candidates are drawn with the bit length of n, so a draw is retried only when it falls
        // outside [2, n-1] or is too sparse.
        BigInteger n = sm2.getEccN();
        int nBitLength = n.bitLength();
        // A quarter of n's bit length, which is 64 for a 256-bit n.
        int minWeight = nBitLength >>> 2;
        SecureRandom random = new SecureRandom();
        BigInteger d;
        for (; ; ) {
            // 生成随机数d
            d = new BigInteger(nBitLength, random);
            // 检查 2 <= d < n
            if (d.compareTo(ECConstants.TWO) < 0 || (d.compareTo(n) >= 0)) {
                continue;
            }

            // Rejects a d with fewer non-zero NAF digits than minWeight, even when it lies in
            // range.
            if (WNafUtil.getNafWeight(d) < minWeight) {
                continue;
            }

            break;
        }

        return d;
    }

    /**
     * byte 转成 ecpoint公钥格式
     * @param bytes 65位 或者 64位
     * @return
     */
    public static ECPoint bytesToECPoint(byte[] bytes){
        // A raw 64-byte X||Y gets the 0x04 uncompressed prefix so that decodePoint can parse it.
        // Any other length is passed through unchanged, and decodePoint throws on an encoding it
        // cannot parse.
        SM2 sm2 = SM2.getInstance();
        byte[] formatedPubKey;
        if (bytes.length==64){
            formatedPubKey = new byte[65];
            formatedPubKey[0] = 0x04;    //需要使用非压缩格式。
            System.arraycopy(bytes, 0, formatedPubKey, 1, bytes.length);
        }else {
            formatedPubKey = bytes;
        }
        return sm2.getEccCurve().decodePoint(formatedPubKey);
    }

    /**
     * 计算另一份因子
     * （da + 1）* d1^-1 mod n
     * @param da
     * @param d1
     * @return
     */
    public static BigInteger getOtherD(BigInteger da,BigInteger d1){
        // Computes d2 so that d1*d2 ≡ da+1 (mod n). For example, with n=7, da=3 and d1=2, the
        // inverse of 2 is 4 and 4*4=16≡2, and 2*2=4=da+1. modInverse throws ArithmeticException
        // when d1 has no inverse mod n, such as for d1=0.
        SM2 sm2 = SM2.getInstance();
        BigInteger d2 = da.add(BigInteger.ONE).multiply(d1.modInverse(sm2.getEccN()))
                .mod(sm2.getEccN());
        return d2;
    }

    /**
     * 转换成椭圆曲线
     * @param eccPoint
     * @return
     */
    public static ECPoint toSM2ECPoint(ECCPoint eccPoint){
        // getPositiveValue reads the ASN.1 integers as unsigned, so a coordinate with its top bit
        // set does not turn negative.
        SM2 sm2 = SM2.getInstance();
        return sm2.getEccCurve().createPoint(
                eccPoint.getX().getPositiveValue(),
                eccPoint.getY().getPositiveValue()
        );
    }

    /**
     * ecpoint 转换成 sm2 ecc point
     * 可以通过  toSM2PublicKeyBytes( eccPoint , 132 )  变成 132位的 公钥
     * 可以通过  toSM2PublicKeyBytes( eccPoint , 68 )  变成 68位的 公钥
     * 可以通过  toSM2PublicKeyBytes( eccPoint , 65 )  变成 65位的 公钥
     * @param ecPoint
     * @return
     */
    public static ECCPoint toSM2ECCPoint(ECPoint ecPoint){
        // normalize maps the point to affine coordinates, so getXCoord and getYCoord return the
        // actual x and y.
        BigInteger x = ecPoint.normalize().getXCoord().toBigInteger();
        BigInteger y = ecPoint.normalize().getYCoord().toBigInteger();

        return new ECCPoint(new ASN1Integer(x),new ASN1Integer(y));
    }

    /**
     * Returns null when the prefix of a 132- or 68-byte key is not 256. Any length other than 132,
     * 68 or 65 returns the point (0,0).
     */
    public static ECCPoint toSM2ECCPoint(byte[] publicKeyBytes){
        int length = publicKeyBytes.length;
        byte[] xBytes = new byte[32];
        byte[] yBytes = new byte[32];

        // The prefix bytes 00 01 00 00, read little-endian, give 256. X is taken from offset 4 and
        // Y from offset 68, and bytes 36-67 and 100-131 are not read.
        if (132==length){
            //公钥原数组
            //前 4 字节为小端序的坐标位长, 应为256
            int zxLen = Pack.littleEndianToInt(publicKeyBytes,0);
            //校验
            if (256!=zxLen){
                return null;
            }
            System.arraycopy(publicKeyBytes,4,xBytes,0,xBytes.length);

            System.arraycopy(publicKeyBytes,68,yBytes,0,yBytes.length);
        }

        // This is not chained to the 132 check, but the lengths exclude each other, so at most one
        // branch copies.
        if(68==length){
            int zLen = Pack.littleEndianToInt(publicKeyBytes,0);
            //校验
            if (256!=zLen){
                return null;
            }

            //公钥原数组
            System.arraycopy(publicKeyBytes,4,xBytes,0,xBytes.length);

            System.arraycopy(publicKeyBytes,36,yBytes,0,yBytes.length);
        }else if (65==length){

            // The leading byte is skipped and its value is not checked.
            System.arraycopy(publicKeyBytes,1,xBytes,0,xBytes.length);

            System.arraycopy(publicKeyBytes,33,yBytes,0,yBytes.length);
        }


        BigInteger x = new BigInteger(1,xBytes);
        BigInteger y = new BigInteger(1,yBytes);

        return new ECCPoint(new ASN1Integer(x),new ASN1Integer(y));
    }

    /**
     * 转换成 sm2公钥存储格式
     * length 为 132 或 68 时带 4 字节位长前缀,
     * 否则按照  04 X Y 的方式输出 65 bytes
     * @param eccPoint
     * @return
     */
    public static byte[] toSM2PublicKeyBytes(ECCPoint eccPoint,int length){
        // Any length other than 132 or 68 selects the 65-byte 04||X||Y form.
        BigInteger xBigInteger = eccPoint.getX().getPositiveValue();
        BigInteger yBigInteger = eccPoint.getY().getPositiveValue();

        // The results are placed at fixed 32-byte offsets below.
        byte[] xBytes = toBigIntegerBytes32(xBigInteger);
        byte[] yBytes = toBigIntegerBytes32(yBigInteger);



        // X fills bytes 4-35 and Y fills bytes 68-99, while bytes 36-67 and 100-131 stay zero.
        if (132==length){
            byte[] retBytes = new byte[132];
            //小端序的坐标位长 256
            byte[] preBytes = new byte[]{0x00,0x01,0x00,0x00};

            System.arraycopy(preBytes,0,retBytes,0,4);
            System.arraycopy(xBytes,0,retBytes,4,xBytes.length);
            System.arraycopy(yBytes,0,retBytes,68,yBytes.length); //注意长度

            return retBytes;
        }

        if(68==length){

            byte[] retBytes = new byte[68];
            // This uses the same 256 prefix, but X and Y sit back to back at offsets 4 and 36.
            byte[] preBytes = new byte[]{0x00,0x01,0x00,0x00};

            System.arraycopy(preBytes,0,retBytes,0,4);
            System.arraycopy(xBytes,0,retBytes,4,xBytes.length);
            System.arraycopy(yBytes,0,retBytes,36,yBytes.length); //注意长度

            return retBytes;
        }else{
            byte[] retBytes = new byte[65];
            byte[] preBytes = new byte[]{0x04};

            System.arraycopy(preBytes,0,retBytes,0,1);
            System.arraycopy(xBytes,0,retBytes,1,xBytes.length);
            System.arraycopy(yBytes,0,retBytes,33,yBytes.length); //注意长度

            return retBytes;
        }

    }

    /**
     * toByteArray is signed and variable-length, for example 33 bytes for a 256-bit value with its
     * top bit set. getStandardByte converts it to the width that callers place at 32-byte offsets.
     */
    public static byte[] toBigIntegerBytes32(BigInteger input){
        byte[] xOrigBytes = input.toByteArray();
        return GmLibraryUtils.getStandardByte(xOrigBytes);
    }

    /**
     * 转成 SM2密文
     * @param data
     * @return
     */
    public static SM2Cipher toSM2Cipher(byte[] data){
        // x[32] | 预留[32] | y[32] | 预留[32] | hash[32] | 密文长度[4] | 密文[m]
        byte[] xBytes = new byte[32];
        byte[] yBytes = new byte[32];
        byte[] hashBytes = new byte[32];

        // The 32-byte gap after each of X and Y is skipped, so the hash starts at offset 128, the
        // length field at 160 and the ciphertext at 164.
        int off = 0;
        System.arraycopy(data,off,xBytes,0,xBytes.length);
        off+=xBytes.length+32;

        System.arraycopy(data,off,yBytes,0,yBytes.length);
        off+=yBytes.length+32;

        System.arraycopy(data,off,hashBytes,0,hashBytes.length);
        off+=hashBytes.length;

        //密文长度 4 bytes
        byte[] lengthByte = new byte[4];
        System.arraycopy(data,off,lengthByte,0,4);
        off+=4;

        int length = Pack.littleEndianToInt(lengthByte,0);


        // The ciphertext is everything after offset 164. Input shorter than 164 bytes throws
        // IndexOutOfBoundsException in an earlier copy.
        byte[] cipherBytes = new byte[data.length-off];

        System.arraycopy(data,off,cipherBytes,0,cipherBytes.length);


        return new SM2Cipher(new ASN1Integer(new BigInteger(1,xBytes)),
                new ASN1Integer(new BigInteger(1,yBytes)),
                new DEROctetString(hashBytes),
                new DEROctetString(cipherBytes));
    }

    /**
     * 转换密文
     * @param sm2Cipher
     * @return
     */
    public static byte[] toCihperBytes(SM2Cipher sm2Cipher){
        byte[] xBytes = toBigIntegerBytes32(sm2Cipher.getXCoordinate().getPositiveValue());
        byte[] yBytes = toBigIntegerBytes32(sm2Cipher.getYCoordinate().getPositiveValue());
        byte[] hashBytes = sm2Cipher.getHASH().getOctets();
        byte[] cipherBytes = sm2Cipher.getCipherText().getOctets();

        // With 32-byte coordinates and hash and a 10-byte ciphertext, the size is
        // 32+32+32+32+32+4+10 = 174.
        int length = xBytes.length+32+yBytes.length+32+hashBytes.length+4+cipherBytes.length;

        // The new array is zero-filled, so both reserved gaps are written as zeros.
        byte[] retBytes = new byte[length];
        int off =0;

        System.arraycopy(xBytes,0,retBytes,off,xBytes.length);
        off+=(xBytes.length+32);

        System.arraycopy(yBytes,0,retBytes,off,yBytes.length);
        off+=(yBytes.length+32);

        System.arraycopy(hashBytes,0,retBytes,off,hashBytes.length);
        off+=(hashBytes.length);

        // The length is written little-endian to match the read in toSM2Cipher; for example, 10
        // becomes 0A 00 00 00.
        byte[] lengthBytes =Pack.intToLittleEndian(cipherBytes.length);

        System.arraycopy(lengthBytes,0,retBytes,off,lengthBytes.length);
        off+=(lengthBytes.length);

        System.arraycopy(cipherBytes,0,retBytes,off,cipherBytes.length);


        return retBytes;

    }

    /**
     * Prints how klen bits split into 256-bit blocks. For klen=113: byteSize = ceil(113/256) = 1,
     * bSize = 113, leftSize = 143, and 113/8 = 14 full bytes with 1 bit left over.
     */
    public static void main(String[] args) {
        int klen = 113;
        int sm3_v = 256;
        boolean isInt = (klen%sm3_v==0)?true:false;

        int byteSize = (int)Math.ceil((double)klen/sm3_v);

        int bSize = klen-sm3_v*((int)Math.floor((double)klen/sm3_v));
        int leftSize = sm3_v-bSize;

        System.out.println("isInt:"+isInt);
        System.out.println("bSize:"+bSize);
        System.out.println("leftSize:"+leftSize);
        System.out.println("byteSize:"+byteSize);

        System.out.println(bSize/8);
        System.out.println(bSize%8);



    }

}
