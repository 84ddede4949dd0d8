// Stand-in for the maker's uz.yt.crypt library, which no registry serves:
// BouncyCastle's GOST 28147-89 engine does the work (S-boxes by name, such as "D-A").
package uz.yt.crypt.engine;

public class GOST28147Engine extends org.bouncycastle.crypto.engines.GOST28147Engine {
}
