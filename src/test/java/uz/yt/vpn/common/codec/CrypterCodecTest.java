/*
 * Runs PackageCodec with a CrypterCodec in an EmbeddedChannel on each side. Messages are written
 * through a sender, and its outbound buffers are joined into one wire buffer. A receiver with the
 * same key or another key then decodes that buffer. send also checks how many buffers the sender
 * produced.
 */
package uz.yt.vpn.common.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static uz.yt.vpn.common.codec.PackageCodecTest.assertRejected;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import uz.yt.vpn.common.dto.CertificatePackage;
import uz.yt.vpn.common.factory.CrypterCodecFactory;

public class CrypterCodecTest {

    /**
     * One 32-byte key shared by sender and receiver, unless a test passes another.
     */
    private static final byte[] KEY = new byte[32];

    private static EmbeddedChannel channel(byte[] key) {
        return new EmbeddedChannel(new PackageCodec(), new CrypterCodecFactory().createCypterCodec(key));
    }

    private static ByteBuf send(int packages, Object... msgs) {
        EmbeddedChannel sender = channel(KEY);
        sender.writeOutbound(msgs);
        ByteBuf wire = Unpooled.buffer();
        // Each readOutbound gives one encoded buffer, and packages counts down, so the check below
        // compares the number of buffers written.
        for (ByteBuf b; (b = sender.readOutbound()) != null; packages--) {
            wire.writeBytes(b);
        }
        assertEquals(0, packages);
        return wire;
    }

    @Test
    public void largeBufferComesOutWholeAndCertificatesPassThrough() {
        // With 2 * 9632 + 100 bytes of data, send expects four buffers: one for the certificate
        // and three for the data.
        byte[] data = new byte[2 * 9632 + 100];
        new Random(1).nextBytes(data);
        ByteBuf wire = send(4, new CertificatePackage(new byte[]{7}), Unpooled.wrappedBuffer(data));

        EmbeddedChannel receiver = channel(KEY);
        // The whole wire goes in at once. The certificate comes out as a package and the data as
        // buffers that, joined, equal the input.
        receiver.writeInbound(wire);
        CertificatePackage cp = receiver.readInbound();
        assertArrayEquals(new byte[]{7}, cp.getContent());
        ByteBuf out = Unpooled.buffer();
        for (ByteBuf b; (b = receiver.readInbound()) != null; ) {
            out.writeBytes(b);
        }
        assertArrayEquals(data, Arrays.copyOf(out.array(), out.readableBytes()));
    }

    @Test
    public void otherKeyOrBadCrc32ClosesTheChannel() {
        // 2 * 9632 + 1 bytes of data are expected to give three buffers.
        ByteBuf wire = send(3, Unpooled.wrappedBuffer(new byte[9632 * 2 + 1]));
        byte[] otherKey = new byte[32];
        otherKey[0] = 1;
        // Decoded from a copy, so the wire stays intact for the CRC check that follows.
        assertRejected(channel(otherKey), wire.copy(), "ERROR ! UNABLE TO DECRYPT PACKAGE");
        // Flips the lowest bit of the wire's last byte; with the right key, the test expects the
        // CRC32 check to reject the data rather than decryption.
        wire.setByte(wire.writerIndex() - 1, wire.getByte(wire.writerIndex() - 1) ^ 1);
        assertRejected(channel(KEY), wire, "ERROR ! PACKAGE CRC32 IS BAD");
    }
}
