/*
 * Runs Tunnel.main on a background thread with free entry and exit ports and a loopback target. It
 * checks that text crosses the tunnel both ways and that closing the entry-side socket ends the
 * target-side stream.
 */
package uz.yt.vpn.common.example;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import uz.yt.vpn.common.Loopback;

public class TunnelTest {

    @Test
    public void bytesCrossTheEncryptedTunnelBothWays() throws Exception {
        try (ServerSocket target = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String entry = "" + Loopback.freePort();
            String exit = "" + Loopback.freePort();
            Loopback.startInBackground(() -> Tunnel.main(new String[]{entry, exit, "localhost", "" + target.getLocalPort()}));
            // Connects through the entry port, retrying until both tunnel ends are listening and
            // the target has accepted.
            Socket[] ends = Loopback.open(Integer.parseInt(entry), target);
            Loopback.assertRelayed("hello", ends[0], ends[1]);
            Loopback.assertRelayed("world", ends[1], ends[0]);
            ends[0].close();
            // A read of -1 shows the close passed through both tunnel ends.
            assertEquals(-1, ends[1].getInputStream().read());
        }
    }
}
