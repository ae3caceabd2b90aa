/*
 * Installs and removes the BouncyCastle and IKI JCA providers by name, with each check-then-change
 * step synchronized on the class so concurrent callers of these methods do not add the same
 * provider twice. Installing BouncyCastle through installBCProvider also sets its implicit EC
 * parameters to the SM2 curve.
 */
package com.norrira.identification.utils;

import com.norrira.identification.gm.SM2;
import com.norrira.identification.iki.IKIProvider;

import java.security.Security;

import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 加密服务提供者辅助类
 */
public final class CryptoProviderTools {

    /** 系统安全提供程序名称,BC */
    public static final String SYSTEM_SECURITY_PROVIDER = "BC";

    /**
     * 不能初始化此类
     */
    private CryptoProviderTools() {
    }

    /**
     * 安装bc提供者,如果实例未安装
     */
    public static synchronized void installBCProviderIfNotAvailable() {

        if (null == Security.getProvider(SYSTEM_SECURITY_PROVIDER)) {
            installBCProvider();
        }

    }

    /**
     * 安装IKIProvider提供者，如果实例未安装
     */
    public static synchronized void installIKIProviderIfNotAvailable() {
        if (null == Security.getProvider(IKIProvider.PROVIDER_NAME)) {
            Security.addProvider(new IKIProvider());
        }
    }

    public static synchronized void removeIKIProvider() {
        if (null != Security.getProvider(IKIProvider.PROVIDER_NAME)) {
            Security.removeProvider(IKIProvider.PROVIDER_NAME);
        }
    }

    public static synchronized void removeBCProvider() {
        if (null != Security.getProvider(SYSTEM_SECURITY_PROVIDER)) {
            Security.removeProvider(SYSTEM_SECURITY_PROVIDER);
        }
    }

    /**
     * 安装BC提供者
     */
    public static synchronized void installBCProvider() {

        boolean installImplicitlyCA = false;
        // addProvider returns -1 when a provider with that name is already present, so the SM2
        // configuration below is applied only when this call added it.
        if (Security.addProvider(new BouncyCastleProvider()) >= 0) {
            installImplicitlyCA = true;
        }

        if (installImplicitlyCA) {
            // Install ImplicitlyCA
            SM2 sm2 = SM2.getInstance();
            // 得到国密ECC算法相关配置
            ConfigurableProvider config = (ConfigurableProvider) Security.getProvider(SYSTEM_SECURITY_PROVIDER);
            // With EC_IMPLICITLY_CA set, BouncyCastle EC operations that carry no explicit domain
            // parameters use the SM2 curve from sm2.getEccBcSpec().
            if (config != null) {
                // ECC密钥参数配置
                config.setParameter(ConfigurableProvider.EC_IMPLICITLY_CA, sm2.getEccBcSpec());
            }
        }
    }

}
