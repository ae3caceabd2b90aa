/*
 * Extends BouncyCastle's key-info converter with two further ways to build a public key: from an
 * identity string resolved against a key matrix, or by picking the signing or encryption half of a
 * combined key.
 */
package com.norrira.identification.iki;

import java.io.IOException;
import java.security.PublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.provider.util.AsymmetricKeyInfoConverter;

public interface IKIAsymmetricKeyInfoConverter extends AsymmetricKeyInfoConverter {

	public PublicKey generatePublic(SubjectPublicKeyInfo keyInfo, String id) throws IOException;

	/**
	 * 
	 * @param keyInfo
	 * @param signFlag true-签名算法公钥
	 * 				   false-加密算法公钥
	 * @return
	 * @throws IOException
	 */
	public PublicKey generatePublic(SubjectPublicKeyInfo keyInfo, boolean signFlag) throws IOException;	
}
