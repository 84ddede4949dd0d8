/*
 * Encrypts and decrypts byte arrays with the GOST 28147 block cipher under one fixed key,
 * processing each block on its own with no chaining. encrypt pads to whole blocks and decrypt
 * strips and checks that padding, so output of one only suits the other.
 */
package uz.yt.vpn.common.engine;

import uz.yt.crypt.engine.GOST28147Engine;
import uz.yt.crypt.params.KeyParameter;
import uz.yt.crypt.params.ParametersWithSBox;
import uz.yt.vpn.common.exception.EngineException;

public class GostCryptEngine implements CryptEngine {

    /**
     * Named S-box looked up once and shared by all instances and both directions.
     */
    private static final byte[] SBOX = GOST28147Engine.getSBox("D-A");

    private final byte[] key;

    public GostCryptEngine(byte[] key) {
        this.key = key;
    }

    @Override
    public byte[] decrypt(byte[] in) throws EngineException {
        return gostDecryptPKCS7Padding(in, key);
    }

    @Override
    public byte[] encrypt(byte[] in) {
        return gostEncryptPKCS7Padding(in, key);
    }

    protected byte[] gostEncryptPKCS7Padding(byte[] in, byte[] key) {
        GOST28147Engine cipher = new GOST28147Engine();
        int blockSize = cipher.getBlockSize();

        KeyParameter keyParameter = new KeyParameter(key);
        cipher.init(true, new ParametersWithSBox(keyParameter, SBOX));

        // Always adds between 1 and blockSize bytes: with 8-byte blocks, 13 bytes get 3 and 16
        // bytes get a whole extra block.
        int padSize = blockSize - in.length % blockSize;
        byte[] inBuf = new byte[in.length + padSize];

        System.arraycopy(in, 0, inBuf, 0, in.length);

        // Pad bytes count 1, 2, …, padSize, so the final byte holds padSize.
        for (int i = 0; i < padSize; i++) {
            inBuf[in.length + i] = (byte) (i + 1);
        }

        byte[] outBuf = new byte[inBuf.length];

        for (int i = 0; i < inBuf.length / blockSize; i++) {
            cipher.processBlock(inBuf, i * blockSize, outBuf, i * blockSize);
        }

        return outBuf;
    }

    protected byte[] gostDecryptPKCS7Padding(byte[] in, byte[] key) throws EngineException {
        GOST28147Engine cipher = new GOST28147Engine();
        int blockSize = cipher.getBlockSize();

        // Empty or partial-block input is rejected before key setup.
        if (in.length == 0 || (in.length % blockSize) != 0) {
            throw new EngineException("ERROR ! INVALID INPUT DATA SIZE");
        }

        KeyParameter keyParameter = new KeyParameter(key);
        cipher.init(false, new ParametersWithSBox(keyParameter, SBOX));

        byte[] outBuf = new byte[in.length];

        for (int i = 0; i < in.length / blockSize; i++) {
            cipher.processBlock(in, i * blockSize, outBuf, i * blockSize);
        }

        // Byte is signed, so values of 0x80 and above turn negative and fail the range check.
        int padSize = outBuf[outBuf.length - 1];
        if (padSize < 1 || padSize > blockSize) {
            throw new EngineException("ERROR ! INVALID PADDING SIZE");
        }

        byte[] out = new byte[outBuf.length - padSize];
        if (padSize == 1) {
            System.arraycopy(outBuf, 0, out, 0, out.length);
            return out;
        }
        int pos = outBuf.length;
        // Each pad byte must be one more than the byte before it: for padSize 3 in 16 bytes,
        // positions 15/14 and 14/13 are compared.
        while (pos > (outBuf.length - padSize + 1)) {
            pos--;
            if (((outBuf[pos] - 1) != outBuf[pos - 1])) {
                throw new EngineException("ERROR ! INVALID PADDING VALUE");
            }
        }
        System.arraycopy(outBuf, 0, out, 0, out.length);

        return out;
    }

}
