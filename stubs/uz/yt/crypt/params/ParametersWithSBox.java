// Stand-in for the maker's uz.yt.crypt library, which no registry serves:
// BouncyCastle's S-box parameters do the work.
package uz.yt.crypt.params;

public class ParametersWithSBox extends org.bouncycastle.crypto.params.ParametersWithSBox {

    public ParametersWithSBox(KeyParameter parameters, byte[] sBox) {
        super(parameters, sBox);
    }
}
