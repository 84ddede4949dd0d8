/*
 * Checks PackageCodec's framing. Packages written out must come back when their bytes are fed in
 * three at a time, and a bad type byte or size must close the channel with a set message.
 * assertRejected, also used by CrypterCodecTest, expects that message on the cause of the
 * exception writeInbound throws.
 */
package uz.yt.vpn.common.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Test;

import uz.yt.vpn.common.dto.CertificatePackage;
import uz.yt.vpn.common.dto.EncryptedDataPackage;

public class PackageCodecTest {

    @Test
    public void packagesComeBackFromBytesFedInSmallPieces() {
        EmbeddedChannel writer = new EmbeddedChannel(new PackageCodec());
        writer.writeOutbound(new CertificatePackage(new byte[]{1, 2, 3}),
                new EncryptedDataPackage(new byte[]{4, 5, 6, 7, 8}, 0x12345678));
        ByteBuf wire = Unpooled.buffer();
        for (ByteBuf b; (b = writer.readOutbound()) != null; ) {
            wire.writeBytes(b);
        }
        // A frame is one type byte, 0x50 for a certificate, then a 4-byte big-endian content
        // length. Three content bytes take offsets 5 to 7, so the next frame's type byte, 0xEE,
        // sits at offset 8.
        assertEquals(0x50, wire.getUnsignedByte(0));
        assertEquals(3, wire.getInt(1));
        assertEquals(0xEE, wire.getUnsignedByte(8));

        EmbeddedChannel reader = new EmbeddedChannel(new PackageCodec());
        while (wire.isReadable()) {
            // Three-byte pieces split both headers and content, so the decoder must wait until a
            // frame is whole.
            reader.writeInbound(wire.readBytes(Math.min(3, wire.readableBytes())));
        }
        CertificatePackage cp = reader.readInbound();
        assertArrayEquals(new byte[]{1, 2, 3}, cp.getContent());
        EncryptedDataPackage edp = reader.readInbound();
        assertArrayEquals(new byte[]{4, 5, 6, 7, 8}, edp.getContent());
        assertEquals(0x12345678, edp.getCrc32());
    }

    @Test
    public void invalidTypeOrSizeClosesTheChannel() {
        assertRejected(new byte[]{0x01}, "ERROR ! INVALID PACKAGE");
        // A certificate that claims 0x2F09 bytes is refused from its header alone, before any
        // content arrives.
        assertRejected(new byte[]{0x50, 0, 0, 0x2F, 0x09}, "ERROR ! INVALID PACKAGE SIZE");
        // Four 0xFF bytes read as a signed int give length -1 for an encrypted data package, which
        // is also refused.
        assertRejected(new byte[]{(byte) 0xEE, -1, -1, -1, -1}, "ERROR ! INVALID PACKAGE SIZE");
    }

    static void assertRejected(EmbeddedChannel ch, Object in, String message) {
        try {
            ch.writeInbound(in);
            fail("accepted");
        } catch (Exception e) {
            // The codec's exception arrives wrapped, so its message is read from the cause.
            assertEquals(message, e.getCause().getMessage());
        }
        // A rejection must also close the channel, not only throw.
        assertFalse(ch.isOpen());
    }

    private static void assertRejected(byte[] wire, String message) {
        assertRejected(new EmbeddedChannel(new PackageCodec()), Unpooled.wrappedBuffer(wire), message);
    }
}
