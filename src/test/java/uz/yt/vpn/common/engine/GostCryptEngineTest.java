/*
 * Checks GostCryptEngine with a 32-byte key. Encryption pads each length from 0 to 16 bytes to a
 * multiple of 8, and decryption returns the input. A wrong size or bad padding makes decrypt throw
 * EngineException with a set message.
 */
package uz.yt.vpn.common.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import uz.yt.vpn.common.exception.EngineException;

public class GostCryptEngineTest {

    private final GostCryptEngine engine = new GostCryptEngine(new byte[32]);

    @Test
    public void decryptGivesTheInputBackForEveryPadding() throws EngineException {
        // Covers empty input and lengths both on and off the 8-byte block size.
        for (int n = 0; n <= 16; n++) {
            byte[] in = new byte[n];
            Arrays.fill(in, (byte) n);
            byte[] encrypted = engine.encrypt(in);
            assertEquals(0, encrypted.length % 8);
            assertArrayEquals(in, engine.decrypt(encrypted));
        }
    }

    @Test
    public void badSizeOrPaddingThrows() {
        assertThrows(new byte[7], "ERROR ! INVALID INPUT DATA SIZE");
        // ECB: the first block of an 8-byte input decrypts alone, its last bytes read as padding
        assertThrows(Arrays.copyOf(engine.encrypt(new byte[]{0, 0, 0, 0, 0, 0, 0, 9}), 8), "ERROR ! INVALID PADDING SIZE");
        // Here the first block's last byte is 0, which the engine refuses as a padding size.
        assertThrows(Arrays.copyOf(engine.encrypt(new byte[8]), 8), "ERROR ! INVALID PADDING SIZE");
        // The last byte, 2, is a size the engine accepts, but the byte before it is 5, not 2, so
        // the padding value is refused.
        assertThrows(Arrays.copyOf(engine.encrypt(new byte[]{0, 0, 0, 0, 0, 0, 5, 2}), 8), "ERROR ! INVALID PADDING VALUE");
    }

    /**
     * Fails the test if decrypt returns, and checks the message if it throws.
     */
    private void assertThrows(byte[] in, String message) {
        try {
            engine.decrypt(in);
            fail("decrypted");
        } catch (EngineException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
