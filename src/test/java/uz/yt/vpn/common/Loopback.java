/*
 * Helpers that let tests run a relay on the loopback interface and drive it with plain sockets.
 * freePort picks a port, and startInBackground runs the relay's blocking start on a daemon thread.
 * open retries until the relay accepts a connection and forwards it to the test's target socket,
 * and returns both ends. assertRelayed then writes text into one end and reads it back whole from
 * the other.
 */
package uz.yt.vpn.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** Sockets on loopback for the relay's tests. */
public class Loopback {

    public static InetSocketAddress address(int port) {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    }

    public static int freePort() throws IOException {
        // Binding to port 0 lets the system choose a free port, which is released again when the
        // socket closes on return.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    public static void startInBackground(ThrowingRunnable run) {
        Thread t = new Thread(() -> {
            try {
                run.run();
            } catch (Exception e) {
                // The wrapped failure ends only this background thread; the test thread does not
                // receive it.
                throw new RuntimeException(e);
            }
        });
        // A daemon thread, so a relay whose start never returns does not keep the JVM alive after
        // the tests.
        t.setDaemon(true);
        t.start();
    }

    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** Connects to the relay at port once it listens, and gives both ends: the connection to it and the one it made to target. */
    public static Socket[] open(int port, ServerSocket target) throws Exception {
        // Each accept waits at most one second, so if the relay took the connection but never
        // reached the target, the loop retries instead of hanging.
        target.setSoTimeout(1000);
        for (int tries = 0; ; tries++) {
            try {
                Socket in = new Socket(InetAddress.getLoopbackAddress(), port);
                try {
                    Socket out = target.accept();
                    in.setSoTimeout(5000);
                    out.setSoTimeout(5000);
                    return new Socket[]{in, out};
                } catch (SocketTimeoutException e) {
                    // The relay accepted the connection but did not reach the target in time, so
                    // this end is dropped before the next try.
                    in.close();
                }
            } catch (ConnectException e) {
                // Nothing listens on port yet, so wait 100 ms before connecting again.
                Thread.sleep(100);
            }
            // The check follows the attempt, so tries 0 through 100 make 101 attempts before
            // giving up.
            if (tries == 100) {
                throw new AssertionError("relay at " + port + " does not reach the target");
            }
        }
    }

    /** Sends text from one end and checks that the other end reads it. */
    public static void assertRelayed(String text, Socket from, Socket to) throws IOException {
        from.getOutputStream().write(text.getBytes());
        InputStream in = to.getInputStream();
        // Sized by text.length(), which matches the byte count only for single-byte characters
        // such as the ASCII the tests send.
        byte[] buf = new byte[text.length()];
        // One read may return only part of the text, so reads go on until the buffer is full. A
        // closed stream returns -1 and fails the assertion.
        for (int n = 0; n < buf.length; ) {
            int r = in.read(buf, n, buf.length - n);
            assertTrue(r > 0);
            n += r;
        }
        assertEquals(text, new String(buf));
    }
}
