/*
 * Converts between BouncyCastle ASN.1 objects and their encoded bytes, reporting read or encode
 * failures by printing the stack trace and returning null rather than throwing. validSignData
 * chains these helpers: it parses a signature as an ASN.1 SEQUENCE, wraps it as an SM2Signature
 * and hands it to GmLibraryUtils to get the fixed-width r-then-s byte form, falling back to the
 * input bytes when any step throws.
 */
package com.norrira.identification.utils;

import com.norrira.identification.ans1.SM2Signature;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * ASN对象处理工具
 */
public class AsnUtil
{
  
    /**
     * <p>功能说明： ASN1对象转字节数组</p>
     * <p>方法名称： asn1ToByte</p>
     *
     * @param obj
     * @return 字节数组,如果传入的对象为null返回null
     */
    public static byte[] asn1ToByte(ASN1Object obj)
    {
        byte[] bytes = null;
        if (null != obj)
        {
            try
            {
                bytes = obj.getEncoded();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // An encoding failure is reported the same way as a null argument, so callers
                // cannot tell the two apart from the result.
                return null;
            }
        }
        return bytes;
    }
    
    /**
     * <p> 功能说明: 字节数组转ASN1Sequence</p>
     * <p> 方法名称: byteToASN1Sequence </p>
     *
     * @param bytes
     * @return ASN1Sequence,如果传入的数据为null或读取出错,返回null
     */
    public static ASN1Sequence byteToASN1Sequence(byte[] bytes)
    {
        ASN1Primitive object = null;
        ASN1InputStream input = null;
        if (null != bytes)
        {
            try
            {
                input = new ASN1InputStream(bytes);
                // Only the first encoded object is read; any bytes after it are ignored.
                object = input.readObject();
                
            }
            catch (IOException ioe)
            {
               ioe.printStackTrace();
            }finally{
                try
                {
                    if (null != input)
                    {
                        // The stream is closed whether or not reading succeeded, and a failure
                        // while closing is ignored so it cannot replace the result.
                        input.close();
                    }
                }
                catch (IOException e)
                {
                    /*nothing*/
                }
            }
        }
        // Null input or a read failure gives null; a first object that is not a SEQUENCE makes
        // this cast throw ClassCastException.
        return (ASN1Sequence)object;
    }
    
    /**
     * <p> 功能说明: 输入流转ASN1对象</p>
     * <p> 方法名称: inputStream2ASN1Obj </p>
     *
     * @param inputStream
     * @return 如果读取结果为null或读取出错,返回null
     */
    public static Object inputStream2ASN1Obj(InputStream inputStream)
    {
        ASN1InputStream asn1InputStream = null;
        try
        {
            asn1InputStream = new ASN1InputStream(inputStream);
            Object object = asn1InputStream.readObject();
            if (object != null)
            {
                return object;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally {
            if (asn1InputStream != null )
            {
                if (null != asn1InputStream)
                {
                    try {
                        // Closing the ASN1InputStream also closes the caller's stream, so that
                        // stream cannot be read further after this call.
                        asn1InputStream.close();
                    } catch (IOException e) {

                    }
                }
            }
        }
        return null;
    }
    
    /**
     * 校验签名值是否为asn1格式，如果是，则转国密标准格式，
     * 否则返回原始值
     * @param signData 签名值
     * @return
     */
    public static byte[] validSignData(byte[] signData){
        byte[] signByte = null;
        // 校验签名值是否为asn1格式，如果是，则转国密标准格式
        try{
        	ASN1Sequence asn1Sequence = AsnUtil.byteToASN1Sequence(signData);
        	SM2Signature sm2Signature = new SM2Signature(asn1Sequence);
        	signByte = GmLibraryUtils.sm2SignaturesTotandardByte(sm2Signature);
        }catch(Exception ex){
        	// Any exception in the conversion above, such as a cast failure on bytes that are not
        	// a SEQUENCE, returns the input array unchanged.
        	signByte = signData;
        }
        
        return signByte;
    }
}
