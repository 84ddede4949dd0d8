// Stand-in for the maker's uz.yt.pkix library, which no registry serves:
// "OZDST-1092-2009-2" keys are BouncyCastle's EC GOST 34.10 keys on a 256-bit curve,
// agreed with ECDH, so that the secret is the 32-byte key GOST 28147-89 takes.
package uz.yt.pkix;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

public class DefaultAlgParams {

    public static AlgorithmParameterSpec getDefaultKeyParamSpec(String algorithm) {
        check(algorithm);
        return new ECGenParameterSpec("GostR3410-2001-CryptoPro-A");
    }

    public static String getDefaultKeyExchangeAlg(String algorithm) {
        check(algorithm);
        return "ECDH";
    }

    private static void check(String algorithm) {
        if (!"OZDST-1092-2009-2".equals(algorithm)) {
            throw new IllegalArgumentException(algorithm);
        }
    }
}
