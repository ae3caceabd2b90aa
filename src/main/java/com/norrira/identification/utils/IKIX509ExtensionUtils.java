/*
 * Supplies BouncyCastle's X509ExtensionUtils with a digest calculator; the no-argument constructor
 * uses a private calculator that hashes with SM3 and reports the sm_3 algorithm identifier.
 */
package com.norrira.identification.utils;

import com.norrira.identification.gm.SM3Digest;
import com.norrira.identification.iki.IKIObjectIdentifiers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509ExtensionUtils;
import org.bouncycastle.operator.DigestCalculator;

/**
 * Extensions utility generator.
 */
public class IKIX509ExtensionUtils extends X509ExtensionUtils {
	/**
	 * Base constructor, uses an SM3 digest calculator.
	 */
	public IKIX509ExtensionUtils() {
		super(new SM3DigestCalculator());
	}

	/**
	 * Base constructor.
	 * 
	 * @param calculator
	 *            digest calculator to use for generating hashes.
	 */
	public IKIX509ExtensionUtils(DigestCalculator calculator) {
		super(calculator);
	}

	private static class SM3DigestCalculator implements DigestCalculator {
		/**
		 * Bytes written through getOutputStream accumulate here until getDigest hashes them and
		 * resets the buffer, so one instance serves successive digests as long as each input is
		 * written fully before its digest is taken.
		 */
		private ByteArrayOutputStream bOut = new ByteArrayOutputStream();

		@Override
		public AlgorithmIdentifier getAlgorithmIdentifier() {
			return new AlgorithmIdentifier(IKIObjectIdentifiers.sm_3);
		}

		@Override
		public OutputStream getOutputStream() {
			return bOut;
		}

		@Override
		public byte[] getDigest() {
			byte[] bytes = bOut.toByteArray();

			bOut.reset();
			SM3Digest sm3 = new SM3Digest();

			return sm3.sm3Digest(bytes);
		}
	}
}
