/*
 * Builds a CrypterCodec around a new GostCryptEngine for each given key.
 */
package uz.yt.vpn.common.factory;

import uz.yt.vpn.common.codec.CrypterCodec;
import uz.yt.vpn.common.engine.GostCryptEngine;

public class CrypterCodecFactory {

    /**
     * Each call creates a separate engine instance holding the supplied key array.
     */
    public CrypterCodec createCypterCodec(byte[] key) {
        return new CrypterCodec(new GostCryptEngine(key));
    }
}
