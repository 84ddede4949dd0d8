// Stand-in for the maker's uz.yt.crypt library, which no registry serves:
// BouncyCastle's key parameter does the work.
package uz.yt.crypt.params;

public class KeyParameter extends org.bouncycastle.crypto.params.KeyParameter {

    public KeyParameter(byte[] key) {
        super(key);
    }
}
