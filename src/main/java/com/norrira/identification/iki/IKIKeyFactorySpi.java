/*
 * Turns X.509 SubjectPublicKeyInfo structures into BouncyCastle EC public keys on the SM2 curve
 * from SM2.getInstance(). The identity variant requires the ecc_pub_key and sm_puk_matrix OIDs. It
 * hashes the identity with SM3, cuts the digest bits into one column index per matrix row and adds
 * the selected matrix points. The other two variants read a raw point for sm_2, or half of the bit
 * string for sm_puk_combined, and return null for any other parameter OID. SP fixes the name and
 * configuration used when IKI.Mappings registers the factory.
 */
package com.norrira.identification.iki;

import com.norrira.identification.ans1.ECCPoint;
import com.norrira.identification.ans1.PublicMatrix;
import com.norrira.identification.gm.SM2;
import com.norrira.identification.gm.SM3Digest;

import java.io.IOException;
import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.provider.config.ProviderConfiguration;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

public class IKIKeyFactorySpi implements IKIAsymmetricKeyInfoConverter {
    
     String algorithm;
     /**
      * Passed into every BCECPublicKey built here.
      */
     ProviderConfiguration configuration;

    IKIKeyFactorySpi(String algorithm, ProviderConfiguration configuration) {
        this.algorithm = algorithm;
        this.configuration = configuration;
    }

    public PrivateKey generatePrivate(PrivateKeyInfo keyInfo)
            throws IOException {
    	// 目前解析不了私钥，暂时先为空
        return null;
    }

    /**
     * Unlike the other two variants, unmatched OIDs here end in IOException instead of null.
     */
    public ECPublicKey generatePublic(SubjectPublicKeyInfo keyInfo, String id)
            throws IOException {
    	// 判断相关OID
        ASN1ObjectIdentifier algOid = keyInfo.getAlgorithm().getAlgorithm();
        ASN1ObjectIdentifier paramOid = ASN1ObjectIdentifier.getInstance(keyInfo.getAlgorithm().getParameters());
        if ((IKIObjectIdentifiers.ecc_pub_key.getId().equals(algOid.getId()))
        		 &&
        		(IKIObjectIdentifiers.sm_puk_matrix.getId().equals(paramOid.getId()))) {
        	// 目前只支持这两个标识的解析
        	
        	// 取出公钥矩阵
        	byte[] data = keyInfo.getPublicKeyData().getBytes();
        	// The bit string's bytes are parsed as a PublicMatrix holding the point grid and its
        	// row, column and bit-width counts.
        	PublicMatrix pkm = PublicMatrix.getInstance(data);
        	
        	// 从公钥矩阵中计算出公钥
        	ECPoint q = populateFromMatrix(pkm, id);
        	// 获取椭圆曲线参数
        	SM2 sm2 = SM2.getInstance();
        	ECParameterSpec spec = new ECParameterSpec(sm2.getEccCurve(),sm2.getEccPointG(),sm2.getEccN());
        	// The key is named by the sm_2 OID string and carries the SM2 curve, base point and
        	// order as domain parameters.
        	return new BCECPublicKey(IKIObjectIdentifiers.sm_2.getId(), new ECPublicKeySpec(q,spec),configuration);
        }
        
        throw new IOException("algorithm identifier " + algOid + " in key not recognised");
    }    

    /**
     * Public no-argument subclass, so the factory can be created for registration with the name SP
     * and IKIProvider.CONFIGURATION.
     */
    static public class SP
            extends IKIKeyFactorySpi {
        public SP() {
            super("SP", IKIProvider.CONFIGURATION);
        }
    }
    
    private ECPoint  bytesToECPoint(byte[] bytes) {
    	SM2 sm2 = SM2.getInstance();
    	byte[] formatedPubKey;
    	// A 64-byte value is taken as raw X followed by Y, 32 bytes each, and prefixed with 0x04
    	// to form the 65-byte uncompressed encoding for decodePoint; any other length is passed to
    	// decodePoint as already encoded.
    	if(bytes.length==64) {
    		formatedPubKey=new byte[65];
    		formatedPubKey[0]=0x04;//未压缩
    		System.arraycopy(bytes, 0, formatedPubKey, 1, bytes.length);
    	}else formatedPubKey=bytes;
    	
    	return sm2.getEccCurve().decodePoint(formatedPubKey);
    }
    
    

	@Override
	public ECPublicKey generatePublic(SubjectPublicKeyInfo keyInfo) throws IOException {
    	// 判断相关OID
        ASN1ObjectIdentifier algOid = keyInfo.getAlgorithm().getAlgorithm();
        ASN1ObjectIdentifier paramOid = ASN1ObjectIdentifier.getInstance(keyInfo.getAlgorithm().getParameters());
        if ((IKIObjectIdentifiers.ecc_pub_key.getId().equals(algOid.getId()))) {
        	byte[] pubKeyBytes = null;
        	// 获取椭圆曲线参数
        	SM2 sm2 = SM2.getInstance();
        	if(IKIObjectIdentifiers.sm_2.getId().equals(paramOid.getId())) {
        		//组装的byte[]是不包含格式标志字节0x04的未压缩格式公钥。
        		pubKeyBytes = keyInfo.getPublicKeyData().getOctets();
        	}else if(IKIObjectIdentifiers.sm_puk_combined.getId().equals(paramOid.getId())) {
        		//加密算法公钥+签名算法公钥，取后半部分
        		byte[] origPubKeyBytes = keyInfo.getPublicKeyData().getOctets();
        		// The combined bit string holds the encryption key first and the signing key
        		// second, and here the second half is taken: bytes 64..127 of a 128-byte string,
        		// which then get the 0x04 prefix in bytesToECPoint.
        		pubKeyBytes = new byte[origPubKeyBytes.length / 2];
        		System.arraycopy(origPubKeyBytes, origPubKeyBytes.length / 2, pubKeyBytes, 0, pubKeyBytes.length);
        	}else {
        		return null;
        	}
        	
        	ECPoint q = bytesToECPoint(pubKeyBytes);
        	
        	ECParameterSpec spec = new ECParameterSpec(sm2.getEccCurve(),sm2.getEccPointG(),sm2.getEccN());
        	return new BCECPublicKey(IKIObjectIdentifiers.sm_2.getId(), new ECPublicKeySpec(q,spec),configuration);
        }
        
		return null;
	}
	
	@Override
	public ECPublicKey generatePublic(SubjectPublicKeyInfo keyInfo, boolean signFlag) throws IOException {
    	// 判断相关OID
        ASN1ObjectIdentifier algOid = keyInfo.getAlgorithm().getAlgorithm();
        ASN1ObjectIdentifier paramOid = ASN1ObjectIdentifier.getInstance(keyInfo.getAlgorithm().getParameters());
        if ((IKIObjectIdentifiers.ecc_pub_key.getId().equals(algOid.getId()))) {
        	byte[] pubKeyBytes = null;
        	// 获取椭圆曲线参数
        	SM2 sm2 = SM2.getInstance();
        	if(IKIObjectIdentifiers.sm_2.getId().equals(paramOid.getId())) {
        		//组装的byte[]是不包含格式标志字节0x04的未压缩格式公钥。
        		pubKeyBytes = keyInfo.getPublicKeyData().getOctets();
        	}else if(IKIObjectIdentifiers.sm_puk_combined.getId().equals(paramOid.getId())) {
        		//加密算法公钥+签名算法公钥
        		byte[] origPubKeyBytes = keyInfo.getPublicKeyData().getOctets();
        		pubKeyBytes = new byte[origPubKeyBytes.length / 2];
        		// signFlag true selects the second (signing) half and false the first (encryption)
        		// half, matching the order in the combined bit string.
        		if(signFlag) {
        			System.arraycopy(origPubKeyBytes, origPubKeyBytes.length / 2, pubKeyBytes, 0, pubKeyBytes.length);
        		}else {
        			System.arraycopy(origPubKeyBytes, 0, pubKeyBytes, 0, pubKeyBytes.length);
        		}
        	}else {
        		return null;
        	}
        	
        	ECPoint q = bytesToECPoint(pubKeyBytes);

        	ECParameterSpec spec = new ECParameterSpec(sm2.getEccCurve(),sm2.getEccPointG(),sm2.getEccN());
        	return new BCECPublicKey(IKIObjectIdentifiers.sm_2.getId(), new ECPublicKeySpec(q,spec),configuration);
        }
        
		return null;
	}
	
	/**
	 * 将byte格式化为8位二进制字符串表示
	 * @param infoByte
	 * @return
	 */
	private String byteToBinaryString(byte infoByte){
		// 二进制字符串表示
		String tmpStr = Integer.toBinaryString(infoByte & 0xFF);
		
		// Integer.toBinaryString drops leading zeros, so shorter results are left-padded: 5 gives
		// "101", which becomes "00000101", keeping every byte at exactly 8 bit positions.
		if(8 == tmpStr.length()) {
			return tmpStr;
		}

		// 缺位，由于转换过程会将byte的高位的0去掉，只保留有意义的有效位
		int paddingLength = 8 - tmpStr.length();
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < paddingLength; i++) {
			sb.append("0");
		}
		
		sb.append(tmpStr);
		return sb.toString();
	}
	
	/**
	 * Reads data as one big-endian bit string and slices it into nrows fields of ncolumnbits bits;
	 * the first slice goes into the last slot, so the order is reversed. For example, 32 rows of 5
	 * bits use 160 bits from the first 20 digest bytes, and bits 0..4 become indexList[31]. nrows
	 * * ncolumnbits must be a multiple of 8 and at most 256 for a 32-byte digest, or substring or
	 * array access throws.
	 */
	private int[] toColumnIndexList(byte[] data, int nrows, int ncolumnbits) {
		int bitLen = ncolumnbits * nrows;
		int byteLen = bitLen / 8;
		int[] indexList = new int[nrows];
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < byteLen; i++) {
			//以可视化的二进制字符串形式来表现
			sb.append(byteToBinaryString(data[i]));
		}
		
		String bitStr = sb.toString();

		for (int i = 0; i < nrows; i++) {
			indexList[nrows - i - 1] = Integer.parseInt(bitStr.substring(i * ncolumnbits, (i + 1) * ncolumnbits),2);
		}
		
		return indexList;
	}
	
	private byte[] getSM3Digest(byte[] data) {
		//SM3输出为32字节
		byte[] md=new byte[32];
		SM3Digest sm3 = new SM3Digest();
		sm3.update(data, 0, data.length);
		sm3.doFinal(md, 0);
		return md;
	}
	
	/**
	 * 从公钥矩阵中计算出公钥
	 * @param pkm 公钥矩阵
	 * @param id 身份
	 * @return 公钥点
	 */
	private ECPoint populateFromMatrix(PublicMatrix pkm, String id) {
			SM2 sm2 = SM2.getInstance();
			ECCurve curve = sm2.getEccCurve();
			// id.getBytes() uses the platform default charset, so an identity with non-ASCII
			// characters can map to a different key where the default charset differs.
			byte[] md = getSM3Digest(id.getBytes());

			int columns = pkm.getColumns().getValue().intValue();
			int rows = pkm.getRows().getValue().intValue();
			int ncolumnbits = pkm.getColumnbits().getValue().intValue();

			ASN1Sequence points = pkm.getEccPoints();
			
			int[] indexList = toColumnIndexList(md, rows, ncolumnbits);
			
			// Row 0's index needs no offset, while row i's point is at i * columns + indexList[i]
			// in the row-major sequence; with 32 columns, row 2 column 7 is element 71. Each index
			// must be below columns to stay within its row.
			int index = indexList[0];
			ECCPoint point = ECCPoint.getInstance(points.getObjectAt(index));
			ECFieldElement x = curve.fromBigInteger(point.getX().getPositiveValue());
			ECFieldElement y = curve.fromBigInteger(point.getY().getPositiveValue());
			ECPoint pkPoint = curve.createPoint(x.toBigInteger(), y.toBigInteger());
			
			for(int i=1;i<rows;i++) {
				
				index = i * columns + indexList[i];
				point = ECCPoint.getInstance(points.getObjectAt(index));
				x = curve.fromBigInteger(point.getX().getPositiveValue());
				y = curve.fromBigInteger(point.getY().getPositiveValue());
				
				// The identity's public key is the elliptic-curve sum of one selected point per
				// row.
				pkPoint = pkPoint.add(curve.createPoint(x.toBigInteger(), y.toBigInteger()));
			}
			
		return pkPoint;
	}
}
