/*
 * Wraps JCA calls for OZDST-1092-2009-2 keys: key pair generation, key agreement, certificate and
 * public key decoding, and signature checks against a trust store. It holds mutable state filled
 * by two loaders: openTruststoreFile must run before isCertificateVerified can return true, and
 * openKeystoreFile must succeed before getPrivateKey and getCertificate stop throwing. Every
 * failure surfaces as java.security.ProviderException, which is unchecked, with the original error
 * as its cause.
 */
package uz.yt.vpn.common.provider;

import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.KeyAgreement;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.jcajce.provider.YTProvider;

public class CryptApiProvider {

    private static final Logger LOG = Logger.getLogger(CryptApiProvider.class.getName());

    /**
     * Mutable, global provider name used only for signature verification, while every other lookup
     * passes the configured provider object directly.
     */
    public static String PROVIDER = "BC";

    private final Provider prov;
    private KeyStore trustStore;
    private KeyStore keyStore;
    private PrivateKey privateKey;
    private X509Certificate certificate;

    /**
     * Configures a fresh BouncyCastle provider with YTProvider and registers it in the JVM-wide
     * Security list, so verification by the name PROVIDER can find it; each construction repeats
     * this.
     */
    public CryptApiProvider() {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        YTProvider.configure(provider);
        Security.addProvider(provider);
        prov = provider;
    }

    public KeyPair generateKeyPair() throws ProviderException {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("OZDST-1092-2009-2", prov);
            kpg.initialize(DefaultAlgParams.getDefaultKeyParamSpec("OZDST-1092-2009-2"));
            return kpg.generateKeyPair();
        } catch (Throwable t) {
            throw new ProviderException(t);
        }
    }

    public X509Certificate convert(byte[] certificate) throws ProviderException {
        try {
            return new JcaX509CertificateConverter().setProvider(prov)
                    .getCertificate(new X509CertificateHolder(certificate));
        } catch (Throwable t) {
            throw new ProviderException(t);
        }
    }

    /**
     * Returns false when no trust store is open, otherwise tries the signature against the public
     * key of each certificate entry in alias order and returns true on the first that verifies.
     * Failed attempts are logged as warnings under their alias and the loop goes on; key and other
     * entries are skipped.
     */
    public boolean isCertificateVerified(X509Certificate certificate) throws ProviderException {
        try {
            if (trustStore == null) {
                return false;
            }
            for (Enumeration<String> aliases = trustStore.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                if (trustStore.isCertificateEntry(alias)) {
                    X509Certificate cer = convert(trustStore.getCertificate(alias).getEncoded());
                    try {
                        certificate.verify(cer.getPublicKey(), PROVIDER);
                        return true;
                    } catch (Throwable t) {
                        LOG.log(Level.WARNING, alias, t);
                    }
                }
            }
        } catch (Throwable t) {
            throw new ProviderException(t);
        }
        return false;
    }

    /**
     * Derives a shared secret from the sender's private key and the recipient's public key in one
     * final agreement phase, using the default exchange algorithm for this key type.
     */
    public byte[] generateCommonSecretKey(PrivateKey sender, PublicKey recipient) throws ProviderException {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("OZDST-1092-2009-2", prov);
            kpg.initialize(DefaultAlgParams.getDefaultKeyParamSpec("OZDST-1092-2009-2"));
            KeyAgreement ka = KeyAgreement.getInstance(DefaultAlgParams.getDefaultKeyExchangeAlg("OZDST-1092-2009-2"), prov);
            ka.init(sender);
            ka.doPhase(recipient, true);
            return ka.generateSecret();
        } catch (Throwable t) {
            throw new ProviderException(t);
        }
    }

    /**
     * Trust store is replaced before loading, so a failed load leaves an unloaded store in place.
     */
    public void openTruststoreFile(String truststorejks, String password) throws ProviderException {
        try {
            trustStore = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream(truststorejks)) {
                trustStore.load(in, password.toCharArray());
            }
        } catch (Throwable t) {
            throw new ProviderException(truststorejks, t);
        }
    }

    /**
     * Expects an X.509 SubjectPublicKeyInfo encoding.
     */
    public PublicKey convertPublicKey(byte[] pub) throws ProviderException {
        try {
            X509EncodedKeySpec ks = new X509EncodedKeySpec(pub);
            KeyFactory kf = KeyFactory.getInstance("OZDST-1092-2009-2", prov);
            return kf.generatePublic(ks);
        } catch (Throwable t) {
            throw new ProviderException(t);
        }
    }

    /**
     * One password unlocks both the store and the key under alias; the certificate is the first of
     * that alias's chain. A missing alias yields a null chain, whose error is wrapped like any
     * other.
     */
    public void openKeystoreFile(String yks, String password, String alias) throws ProviderException {
        try {
            keyStore = KeyStore.getInstance("YTKS-2", prov);
            try (FileInputStream in = new FileInputStream(yks)) {
                keyStore.load(in, password.toCharArray());
            }
            privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
            certificate = convert(keyStore.getCertificateChain(alias)[0].getEncoded());
        } catch (Throwable t) {
            throw new ProviderException(yks, t);
        }
    }

    /**
     * Throws until openKeystoreFile has stored a key.
     */
    public PrivateKey getPrivateKey() throws ProviderException {
        if (privateKey == null)
            throw new ProviderException("SERVER KEY IS NOT DEFINED");
        return privateKey;
    }

    public X509Certificate getCertificate() throws ProviderException {
        if (certificate == null)
            throw new ProviderException("SERVER CERTIFICATE IS NOT DEFINED");
        return certificate;
    }
}
