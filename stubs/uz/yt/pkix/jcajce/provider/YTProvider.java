// Stand-in for the maker's uz.yt.pkix library, which no registry serves:
// the maker's algorithm names become aliases of BouncyCastle's own algorithms.
package uz.yt.pkix.jcajce.provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class YTProvider {

    public static void configure(BouncyCastleProvider provider) {
        provider.addAlgorithm("Alg.Alias.KeyPairGenerator.OZDST-1092-2009-2", "ECGOST3410");
        provider.addAlgorithm("Alg.Alias.KeyFactory.OZDST-1092-2009-2", "ECGOST3410");
        provider.addAlgorithm("Alg.Alias.KeyStore.YTKS-2", "BKS");
    }
}
