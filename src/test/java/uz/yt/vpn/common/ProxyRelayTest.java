/*
 * Checks that a ProxyServer subclass relays bytes both ways between a client socket and a target
 * socket, and that it calls every overridden hook, both its own and those of the ProxyClient it
 * creates. Relay records each hook call as a name in a concurrent set. It also keeps the accepted
 * and outbound channels so the test can fire events and exceptions straight into their pipelines.
 * The relay runs on another thread, so the set is concurrent and the channel fields are volatile.
 * awaitHooks polls until the wanted names appear.
 */
package uz.yt.vpn.common;

import static org.junit.Assert.assertEquals;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class ProxyRelayTest {

    private final Set<String> hooks = ConcurrentHashMap.newKeySet();
    private volatile Channel accepted;
    private volatile Channel outbound;

    private class Relay extends ProxyServer {

        Relay(int port, int target) {
            // Listens on loopback port and has a single connect address, loopback target, which
            // createProxyClient reads as connect[0].
            super(Loopback.address(port), new InetSocketAddress[]{Loopback.address(target)});
        }

        /**
         * Empty pipelines on both sides, so bytes pass through unchanged.
         */
        @Override
        protected void buildPipeline(Channel ch) {
        }

        @Override
        protected ProxyClient createProxyClient(Channel ch) {
            ProxyClient client = new ProxyClient(ch) {
                @Override
                protected void buildPipeline(Channel ch) {
                }

                @Override
                protected void active(ChannelHandlerContext ctx) {
                    // Kept so the test can fire a user event into the outbound pipeline.
                    outbound = ctx.channel();
                    hooks.add("client active");
                }

                @Override
                protected void inactive(ChannelHandlerContext ctx) {
                    hooks.add("client inactive");
                }

                @Override
                protected void interceptRead(ChannelHandlerContext ctx, Object msg) {
                    hooks.add("client interceptRead");
                }

                @Override
                protected void event(ChannelHandlerContext ctx, Object evt) {
                    hooks.add("client event " + evt);
                }

                // The test expects this overload to receive the event fired on the accepted
                // channel, recorded as "client server's event ping".
                @Override
                protected void event(Object evt) {
                    hooks.add("client server's event " + evt);
                }

                // The test expects the exception fired on the accepted channel here, as well as in
                // the server's own exception hook.
                @Override
                protected void exception(Throwable cause) {
                    hooks.add("client server's exception " + cause.getMessage());
                }
            };
            // the test writes once the client is active, so reads need not wait for the connection
            client.setOutboundChannel(client.connect(connect[0]).channel());
            return client;
        }

        @Override
        protected void active(ChannelHandlerContext ctx) {
            accepted = ctx.channel();
            hooks.add("active");
        }

        @Override
        protected void inactive(ChannelHandlerContext ctx) {
            hooks.add("inactive");
        }

        @Override
        protected void exception(ChannelHandlerContext ctx, Throwable cause) {
            hooks.add("exception " + cause.getMessage());
        }

        @Override
        protected void event(ChannelHandlerContext ctx, Object evt) {
            hooks.add("event " + evt);
        }

        @Override
        protected void interceptWrite(ChannelHandlerContext ctx, Object msg) {
            hooks.add("interceptWrite");
        }
    }

    private void awaitHooks(Collection<String> wanted) throws InterruptedException {
        // Polls up to 50 times at 100 ms each, about five seconds in all. It returns without
        // failing, and the assertion that follows shows what is missing.
        for (int i = 0; i < 50 && !hooks.containsAll(wanted); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void bytesFlowBothWaysAndEveryHookIsCalled() throws Exception {
        try (ServerSocket target = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            int port = Loopback.freePort();
            Loopback.startInBackground(new Relay(port, target.getLocalPort())::start);
            Socket[] ends = Loopback.open(port, target);
            // Also ensures outbound is set before the pong event is fired on it below.
            awaitHooks(Collections.singleton("client active"));
            Loopback.assertRelayed("hello", ends[0], ends[1]);
            Loopback.assertRelayed("world", ends[1], ends[0]);
            // Fired straight into the accepted pipeline, not sent over the network.
            accepted.pipeline().fireUserEventTriggered("ping");
            accepted.pipeline().fireExceptionCaught(new Exception("boom"));
            outbound.pipeline().fireUserEventTriggered("pong");
            // Closing the target end must close the relayed connection too; the read of -1 below
            // confirms it.
            ends[1].close();
            assertEquals(-1, ends[0].getInputStream().read());

            Set<String> expected = new HashSet<>(Arrays.asList("active", "interceptWrite", "event ping",
                    "exception boom", "inactive", "client active", "client interceptRead", "client event pong",
                    "client server's event ping", "client server's exception boom", "client inactive"));
            awaitHooks(expected);
            // Compared for equality, not containment, so an extra hook call, such as an unexpected
            // exception, fails the test.
            assertEquals(expected, hooks);
        }
    }
}
