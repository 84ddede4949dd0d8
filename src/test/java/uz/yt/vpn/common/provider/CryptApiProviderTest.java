/*
 * Checks CryptApiProvider's key agreement, keystore loading and certificate verification, using
 * keys the provider itself generates. certificate builds a certificate for a subject's key, signed
 * by an issuer's key. store writes a key store to a temporary file under the password "secret".
 * assertFails expects a ProviderException with a given message. The keystore test shows the key
 * and certificate getters fail until openKeystoreFile succeeds. The truststore test shows
 * isCertificateVerified is false until a truststore holding the issuer is opened.
 */
package uz.yt.vpn.common.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptApiProviderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CryptApiProvider provider = new CryptApiProvider();

    @Test
    public void bothPartiesAgreeOnTheSecret() {
        KeyPair a = provider.generateKeyPair();
        KeyPair b = provider.generateKeyPair();
        // One side converts the other's encoded public key while the other passes its key object
        // directly; both must give the same 32-byte secret.
        byte[] secret = provider.generateCommonSecretKey(a.getPrivate(), provider.convertPublicKey(b.getPublic().getEncoded()));
        assertArrayEquals(secret, provider.generateCommonSecretKey(b.getPrivate(), a.getPublic()));
        assertEquals(32, secret.length);
    }

    private X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys) throws Exception {
        // Valid from one minute before now to one hour after, so a certificate made now is already
        // valid. The current time also serves as serial number.
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().setProvider(CryptApiProvider.PROVIDER).getCertificate(
                new JcaX509v3CertificateBuilder(new X500Principal("CN=" + issuer), BigInteger.valueOf(now),
                        new Date(now - 60000), new Date(now + 3600000), new X500Principal("CN=" + subject), subjectKeys.getPublic())
                        .build(new JcaContentSignerBuilder("GOST3411withECGOST3410").setProvider(CryptApiProvider.PROVIDER)
                                .build(issuerKeys.getPrivate())));
    }

    private String store(KeyStore ks, String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The same password protects every store written here and the key entry inside the
            // keystore.
            ks.store(out, "secret".toCharArray());
        }
        return file.getPath();
    }

    /**
     * Fails if call returns normally, and compares the ProviderException's message if it throws.
     */
    private static void assertFails(Callable<?> call, String message) throws Exception {
        try {
            call.call();
            fail("no ProviderException");
        } catch (ProviderException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void keystoreGivesKeyAndCertificateOnceOpen() throws Exception {
        // Before any keystore is opened, both getters fail with these messages.
        assertFails(provider::getPrivateKey, "SERVER KEY IS NOT DEFINED");
        assertFails(provider::getCertificate, "SERVER CERTIFICATE IS NOT DEFINED");

        KeyPair ca = provider.generateKeyPair();
        KeyPair server = provider.generateKeyPair();
        X509Certificate cert = certificate("server", server, "ca", ca);
        KeyStore ks = KeyStore.getInstance("YTKS-2", CryptApiProvider.PROVIDER);
        // Loading with null creates an empty store, which must exist before entries are added.
        ks.load(null, null);
        ks.setKeyEntry("server", server.getPrivate(), "secret".toCharArray(),
                new Certificate[]{cert, certificate("ca", ca, "ca", ca)});
        String file = store(ks, "server.yks");

        // A wrong password and a missing file both fail, each with the file path as the message.
        assertFails(() -> { provider.openKeystoreFile(file, "wrong", "server"); return null; }, file);
        assertFails(() -> { provider.openKeystoreFile(file + ".none", "secret", "server"); return null; }, file + ".none");
        // Only after a successful open do the getters return the stored private key and the
        // chain's first certificate.
        provider.openKeystoreFile(file, "secret", "server");
        assertEquals(server.getPrivate(), provider.getPrivateKey());
        assertEquals(cert, provider.getCertificate());
    }

    @Test
    public void onlyCertificatesSignedByATrustedOneAreVerified() throws Exception {
        KeyPair ca = provider.generateKeyPair();
        KeyPair client = provider.generateKeyPair();
        // Passes the encoded certificate through the provider's own convert. With no truststore
        // open, even a CA-signed certificate is unverified.
        X509Certificate signed = provider.convert(certificate("client", client, "ca", ca).getEncoded());
        X509Certificate selfSigned = certificate("client", client, "client", client);
        assertFalse(provider.isCertificateVerified(signed));

        KeyStore ts = KeyStore.getInstance("JKS");
        ts.load(null, null);
        // The truststore holds only the CA's self-signed certificate as a trusted entry.
        ts.setCertificateEntry("ca", certificate("ca", ca, "ca", ca));
        provider.openTruststoreFile(store(ts, "trust.jks"), "secret");
        assertTrue(provider.isCertificateVerified(signed));
        // Signed by the client's own key, it does not chain to the trusted CA, so it stays
        // unverified even with the truststore open.
        assertFalse(provider.isCertificateVerified(selfSigned));
    }
}
