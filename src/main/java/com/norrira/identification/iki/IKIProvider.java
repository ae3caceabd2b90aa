/*
 * Implements a JCA provider named IKI. The constructor passes the provider to
 * IKI.Mappings.configure, and the ConfigurableProvider callbacks below store whatever is
 * registered. Algorithm entries, aliases and attributes become provider properties, while key-info
 * converters go into a private map. Provider parameters cannot be set here.
 */
package com.norrira.identification.iki;

import java.security.Provider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.jcajce.provider.config.ProviderConfiguration;
import org.bouncycastle.jcajce.provider.util.AsymmetricKeyInfoConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * IKI 安全提供者，注册 IKI.Mappings 中的签名算法与公钥转换器
 */
public class IKIProvider extends Provider implements ConfigurableProvider {

	private static final long serialVersionUID = 1L;

	public static final String PROVIDER_NAME = "IKI";

	/**
	 * Shared with the BC provider, so ecImplicitlyCa set on BC (see CryptoProviderTools) applies
	 * to IKI keys too.
	 */
	public static final ProviderConfiguration CONFIGURATION = BouncyCastleProvider.CONFIGURATION;

	/**
	 * Keyed by algorithm OID; registering the same OID again replaces the earlier converter.
	 */
	private final Map<ASN1ObjectIdentifier, AsymmetricKeyInfoConverter> keyInfoConverters = new HashMap<ASN1ObjectIdentifier, AsymmetricKeyInfoConverter>();

	public IKIProvider() {
		super(PROVIDER_NAME, 1.0, "IKI Security Provider (SM3withSM2 verification, IKI public keys)");
		new IKI.Mappings().configure(this);
	}

	@Override
	public void setParameter(String parameterName, Object parameter) {
		// Always throws, whatever the parameter name.
		throw new UnsupportedOperationException("parameters are set on the BC provider");
	}

	@Override
	public void addAlgorithm(String key, String value) {
		put(key, value);
	}

	@Override
	public void addAlgorithm(String type, ASN1ObjectIdentifier oid, String className) {
		// Each OID is stored under two keys. For type Signature and OID 1.2.3, both
		// Signature.1.2.3 and Signature.OID.1.2.3 map to the class name.
		addAlgorithm(type + "." + oid, className);
		addAlgorithm(type + ".OID." + oid, className);
	}

	@Override
	public boolean hasAlgorithm(String type, String name) {
		// An alias entry counts too, so a name registered only as Alg.Alias.type.name is still
		// found.
		return containsKey(type + "." + name) || containsKey("Alg.Alias." + type + "." + name);
	}

	@Override
	public void addKeyInfoConverter(ASN1ObjectIdentifier oid, AsymmetricKeyInfoConverter keyInfoConverter) {
		keyInfoConverters.put(oid, keyInfoConverter);
	}

	@Override
	public void addAttributes(String key, Map<String, String> attributeMap) {
		for (Iterator<String> it = attributeMap.keySet().iterator(); it.hasNext();) {
			String attributeName = it.next();
			// Each attribute becomes a property named key, a space, then the attribute name, which
			// is the JCA layout for algorithm attributes.
			addAlgorithm(key + " " + attributeName, attributeMap.get(attributeName));
		}
	}
}
