/*
 * Byte-array cipher contract; only decrypt declares an EngineException.
 */
package uz.yt.vpn.common.engine;

import uz.yt.vpn.common.exception.EngineException;

public interface CryptEngine {
    byte[] decrypt(byte[] in) throws EngineException;
    byte[] encrypt(byte[] in);
}
