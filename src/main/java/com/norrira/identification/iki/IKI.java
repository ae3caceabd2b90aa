/*
 * Mappings registers IKI key handling with a BouncyCastle provider. It maps both public-key OIDs
 * to the SP key factory under the name SP, and adds an SM3-with-SM2 signature implemented by the
 * IKISignatureSpi class named via PREFIX.
 */
package com.norrira.identification.iki;

import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.jcajce.provider.util.AsymmetricAlgorithmProvider;

public class IKI {
	private static final String PREFIX = "com.norrira.identification.iki.";


	public static class Mappings extends AsymmetricAlgorithmProvider {
		public void configure(ConfigurableProvider provider) {
			String algorithm = "SP";

			registerOid(provider, IKIObjectIdentifiers.sm_puk_matrix, algorithm, new IKIKeyFactorySpi.SP());	
			registerOid(provider, IKIObjectIdentifiers.sm_2, algorithm, new IKIKeyFactorySpi.SP());	

			//添加签名
			addSignatureAlgorithm(provider, "SM3", "SM2", PREFIX + "IKISignatureSpi",IKIObjectIdentifiers.sm2_with_sm3);
		}

	}
}
