package uz.yt.vpn.common.example;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;

import uz.yt.vpn.common.ProxyClient;
import uz.yt.vpn.common.ProxyServer;
import uz.yt.vpn.common.codec.PackageCodec;
import uz.yt.vpn.common.factory.CrypterCodecFactory;
import uz.yt.vpn.common.provider.CryptApiProvider;

/**
 * The library's example: an encrypted tunnel, both ends in one process.
 * Plain bytes in at the entry port travel through PackageCodec and CrypterCodec to the exit port,
 * and plain out to the target; the key is agreed through CryptApiProvider.
 * Usage: Tunnel entryPort exitPort targetHost targetPort
 */
public class Tunnel extends ProxyServer {

    private final byte[] key;
    private final boolean encryptedIn;

    public Tunnel(int port, InetSocketAddress target, byte[] key, boolean encryptedIn) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), new InetSocketAddress[]{target});
        this.key = key;
        this.encryptedIn = encryptedIn;
    }

    private void addCodecs(Channel ch, boolean encrypted) {
        if (encrypted) {
            ch.pipeline().addLast(new PackageCodec(), new CrypterCodecFactory().createCypterCodec(key));
        }
    }

    @Override
    protected void configure(ServerBootstrap bootstrap) {
        // an accepted channel reads once its ProxyClient is connected
        bootstrap.childOption(ChannelOption.AUTO_READ, false);
    }

    @Override
    protected void buildPipeline(Channel ch) {
        addCodecs(ch, encryptedIn);
    }

    @Override
    protected ProxyClient createProxyClient(Channel ch) {
        ProxyClient client = new ProxyClient(ch) {
            @Override
            protected void buildPipeline(Channel out) {
                addCodecs(out, !encryptedIn);
            }

            @Override
            protected void exception(Throwable cause) {
                close();
            }
        };
        ChannelFuture connected = client.connect(connect[0]);
        client.setOutboundChannel(connected.channel());
        connected.addListener((ChannelFutureListener) f -> {
            if (f.isSuccess()) {
                ch.config().setAutoRead(true);
            } else {
                ch.close();
            }
        });
        return client;
    }

    public static void main(String[] args) throws Exception {
        CryptApiProvider provider = new CryptApiProvider();
        KeyPair entry = provider.generateKeyPair();
        KeyPair exit = provider.generateKeyPair();
        // each end agrees the key from its own private key and the other end's encoded public key
        byte[] entryKey = provider.generateCommonSecretKey(entry.getPrivate(), provider.convertPublicKey(exit.getPublic().getEncoded()));
        byte[] exitKey = provider.generateCommonSecretKey(exit.getPrivate(), provider.convertPublicKey(entry.getPublic().getEncoded()));
        int exitPort = Integer.parseInt(args[1]);
        Tunnel exitEnd = new Tunnel(exitPort, new InetSocketAddress(args[2], Integer.parseInt(args[3])), exitKey, true);
        new Thread(() -> {
            try {
                exitEnd.start();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }).start();
        new Tunnel(Integer.parseInt(args[0]), new InetSocketAddress(InetAddress.getLoopbackAddress(), exitPort), entryKey, false).start();
    }
}
