/*
 * Fixtures shared by the test classes: an in-process Apache SSHD server whose shell thread answers
 * lines, a TLS gateway that records one request head and then rejects or relays bytes to the SSH
 * server, and static helpers for Swing tests. The AWT helpers build on each other. waitFor polls a
 * supplier every 50 ms; window uses it to find a showing window by title, label or message once no
 * modal dialog is half shown; find walks a container tree; and answer runs an action that shows a
 * dialog and then disposes that dialog. readUntil reads a stream byte by byte until some text
 * appears.
 */
package ch.ethz.ssh2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * In-process SSH server for the tests, speaking what the library does (ssh-rsa,
 * diffie-hellman-group14-sha1), with the user tester / secret (or any key) and a shell that answers each line:
 * "term" with the PTY's terminal type, "size" with its columns and lines, "exit" by ending,
 * anything else with "you said: ...". Beside it, a gateway: TLS on a loopback port with a
 * certificate for localhost that the tests' trust store holds.
 */
public class TestServer implements AutoCloseable {
    /**
     * The server starts from SSHD's default setup, which the constructor then narrows before
     * starting it.
     */
    public final SshServer sshd = SshServer.setUpDefaultServer ();
    /**
     * Read only after start, so it holds the port the server actually listens on.
     */
    public final int port;

    public TestServer () throws IOException {
        // The provider generates RSA host keys.
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider ();
        keys.setAlgorithm ("RSA");
        sshd.setKeyPairProvider (keys);
        // Only ssh-rsa signatures and group14 Diffie-Hellman key exchange are offered, so a client
        // that supports neither cannot connect.
        sshd.setSignatureFactories (Collections.singletonList (BuiltinSignatures.rsa));
        sshd.setKeyExchangeFactories (NamedFactory.setUpTransformedFactories (false,
            Collections.singletonList (BuiltinDHFactories.dhg14), ServerBuilder.DH2KEX));
        sshd.setHost ("127.0.0.1");
        // Password auth passes only tester with secret, while public key auth passes tester with
        // any key.
        sshd.setPasswordAuthenticator ((user, password, session) -> "tester".equals (user) && "secret".equals (password));
        sshd.setPublickeyAuthenticator ((user, key, session) -> "tester".equals (user));
        // Each shell request gets a new Shell, with its own streams and its own thread.
        sshd.setShellFactory (channel -> new Shell ());
        sshd.start ();
        port = sshd.getPort ();
    }

    public void close () throws IOException {
        // stop(true) stops the server at once rather than waiting for sessions to close.
        sshd.stop (true);
    }

    /**
     * The server hands a Shell its streams and exit callback through the setters before calling
     * start. start keeps the environment and runs the line loop on a thread of its own, so it
     * returns at once.
     */
    static class Shell implements Command, Runnable {
        InputStream in;
        OutputStream out;
        ExitCallback exit;
        Environment env;

        public void setInputStream (InputStream in) { this.in = in; }
        public void setOutputStream (OutputStream out) { this.out = out; }
        public void setErrorStream (OutputStream err) {}
        public void setExitCallback (ExitCallback exit) { this.exit = exit; }
        public void destroy (ChannelSession channel) {}

        public void start (ChannelSession channel, Environment env) {
            this.env = env;
            new Thread (this).start ();
        }

        /**
         * Every byte except CR is echoed back, so the client sees its own typing. On CR the
         * gathered line is answered after a CRLF and followed by a new prompt: h, i, CR give "hi"
         * echoed, then "\r\nyou said: hi\r\n$ ".
         */
        public void run () {
            try {
                out.write ("$ ".getBytes ());
                out.flush ();
                StringBuilder line = new StringBuilder ();
                for (int b = in.read (); b >= 0; b = in.read ()) {
                    // Only CR ends a line; an LF would stay inside the line's text.
                    if (b != '\r') {
                        line.append ((char) b);
                        out.write (b);
                    } else {
                        String s = line.toString ();
                        line.setLength (0);
                        // exit leaves the loop without an answer, as do end of input and an
                        // IOException.
                        if (s.equals ("exit")) break;
                        // term and size read the environment the PTY request set; for example, 80
                        // columns and 24 lines give "80x24".
                        String answer = s.equals ("term") ? env.getEnv ().get (Environment.ENV_TERM)
                            : s.equals ("size") ? env.getEnv ().get (Environment.ENV_COLUMNS) + "x" + env.getEnv ().get (Environment.ENV_LINES)
                            : "you said: " + s;
                        out.write (("\r\n" + answer + "\r\n$ ").getBytes ());
                    }
                    // Flushing after every byte lets the echo reach the client as each character
                    // is typed.
                    out.flush ();
                }
            } catch (IOException e) {
            }
            // Every way out of the loop reports exit status 0, so the server can end the channel.
            exit.onExit (0);
        }
    }

    /**
     * A gateway that records each request's head and answers it with reply; a 200 reply then
     * relays to the SSH server.
     */
    public static class Gateway implements AutoCloseable {
        /**
         * A StringBuffer, because the accept thread appends while the test thread reads.
         */
        public final StringBuffer requests = new StringBuffer ();
        public final int port;
        final SSLServerSocket server;

        public Gateway (String reply, int sshPort) throws Exception {
            // The key store is made once under target with keytool and then reused; the same file
            // serves as the trust store, so clients trust the localhost certificate.
            Path store = Paths.get ("target", "test-gateway.p12").toAbsolutePath ();
            if (!Files.exists (store)) {
                new ProcessBuilder ("keytool", "-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost", "-keystore", store.toString (), "-storepass", "changeit").inheritIO ().start ().waitFor ();
            }
            // These are system properties, so they apply to TLS clients made anywhere in this JVM.
            System.setProperty ("javax.net.ssl.trustStore", store.toString ());
            System.setProperty ("javax.net.ssl.trustStorePassword", "changeit");
            java.security.KeyStore ks = java.security.KeyStore.getInstance ("PKCS12");
            try (InputStream in = Files.newInputStream (store)) {
                ks.load (in, "changeit".toCharArray ());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance (KeyManagerFactory.getDefaultAlgorithm ());
            kmf.init (ks, "changeit".toCharArray ());
            SSLContext tls = SSLContext.getInstance ("TLS");
            tls.init (kmf.getKeyManagers (), null, null);
            // Port 0 lets the system pick a free port, which is read back next.
            server = (SSLServerSocket) tls.getServerSocketFactory ().createServerSocket (0);
            port = server.getLocalPort ();
            // The thread serves one connection only: the first one accepted.
            new Thread (() -> {
                try (Socket client = server.accept ()) {
                    ByteArrayOutputStream head = new ByteArrayOutputStream ();
                    InputStream in = client.getInputStream ();
                    while (!head.toString ("ISO-8859-1").endsWith ("\r\n\r\n")) head.write (in.read ());
                    requests.append (head.toString ("ISO-8859-1"));
                    client.getOutputStream ().write (reply.getBytes (StandardCharsets.ISO_8859_1));
                    client.getOutputStream ().flush ();
                    // Only a reply starting with "HTTP/1.0 200" opens a socket to the SSH server
                    // and relays both ways: a second thread copies client to server while this
                    // thread copies server to client.
                    if (reply.startsWith ("HTTP/1.0 200")) {
                        try (Socket ssh = new Socket ("127.0.0.1", sshPort)) {
                            Thread up = new Thread (() -> copy (client, ssh));
                            up.start ();
                            copy (ssh, client);
                        }
                    }
                } catch (IOException e) {
                }
            }).start ();
        }

        /**
         * Copies until end of input and then shuts down the other socket's output, so the reader
         * on that side sees end of stream too; any IOException ends the copy quietly.
         */
        static void copy (Socket from, Socket to) {
            try {
                from.getInputStream ().transferTo (to.getOutputStream ());
                to.shutdownOutput ();
            } catch (IOException e) {
            }
        }

        public void close () throws IOException {
            // Closing the server socket makes an accept that is still waiting throw, which ends
            // the gateway thread.
            server.close ();
        }
    }

    /** Polls until the value is there (not null, not false), for at most ten seconds. */
    public static <T> T waitFor (Supplier<T> value) throws InterruptedException {
        // Two hundred tries 50 ms apart make the ten seconds; the supplier runs on every try, so
        // any action it takes is repeated.
        for (int i = 0; i < 200; i++) {
            T v = value.get ();
            // Boolean.FALSE counts as absent, so a supplier of booleans works as a condition.
            if (v != null && !Boolean.FALSE.equals (v)) return v;
            Thread.sleep (50);
        }
        throw new AssertionError ("timed out");
    }

    /** The first component of the type in the container's tree that passes the test. */
    public static <T> T find (java.awt.Container c, Class<T> type, java.util.function.Predicate<T> test) {
        // Depth first: a matching component is returned before its children are searched, and
        // children of containers that do not match are still searched.
        for (java.awt.Component child : c.getComponents ()) {
            if (type.isInstance (child) && test.test (type.cast (child))) return type.cast (child);
            if (child instanceof java.awt.Container) {
                T found = find ((java.awt.Container) child, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether every modal dialog being shown blocks already: one hidden before it blocks leaves show() waiting for ever. */
    static boolean dialogsBlock () {
        // Within each thread's stack, every Dialog.show frame counts up and every
        // WaitDispatchSupport.enter frame counts down; a positive count means a modal dialog is
        // inside show but has not yet entered its blocking loop.
        for (StackTraceElement[] stack : Thread.getAllStackTraces ().values ()) {
            int unblocked = 0;
            for (StackTraceElement e : stack)
                if (e.getClassName ().equals ("java.awt.Dialog") && e.getMethodName ().equals ("show")) unblocked++;
                else if (e.getClassName ().equals ("java.awt.WaitDispatchSupport") && e.getMethodName ().equals ("enter")) unblocked--;
            if (unblocked > 0) return false;
        }
        return true;
    }

    /** Waits for the showing window whose title ends with text, or that says it (a label or a message), and gives it. */
    public static java.awt.Window window (String text) throws InterruptedException {
        return waitFor (() -> {
            // Returning null while a dialog is half shown makes waitFor try again, so a window
            // handed out here is not disposed before its show blocks.
            if (!dialogsBlock ()) return null;
            for (java.awt.Window w : java.awt.Window.getWindows ()) {
                if (!w.isShowing ()) continue;
                // Only frames and dialogs have titles; for other windows String.valueOf turns the
                // null into "null".
                String title = w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle ()
                    : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle () : null;
                // The first showing window in getWindows order matches if its title ends with text
                // or if any label or option pane message in it contains text.
                if (String.valueOf (title).endsWith (text)
                    || find (w, javax.swing.JLabel.class, l -> String.valueOf (l.getText ()).contains (text)) != null
                    || find (w, javax.swing.JOptionPane.class, p -> String.valueOf (p.getMessage ()).contains (text)) != null)
                    return w;
            }
            return null;
        });
    }

    /** Runs action on a thread of its own, and closes the dialog saying text that it shows. */
    public static void answer (String text, Runnable action) throws Exception {
        // The action runs on its own thread because it blocks while its modal dialog is up; once
        // the dialog is disposed, it has five seconds to return.
        Thread t = new Thread (action);
        t.start ();
        window (text).dispose ();
        t.join (5000);
        if (t.isAlive ()) throw new AssertionError ("still running after " + text);
    }

    /** Reads the stream until it holds text. */
    public static String readUntil (InputStream in, String text) throws IOException {
        ByteArrayOutputStream seen = new ByteArrayOutputStream ();
        // The bytes are decoded with the platform charset after each read, so the text is found as
        // soon as its last byte arrives; end of stream throws, with what was read so far in the
        // message.
        while (!seen.toString ().contains (text)) {
            int b = in.read ();
            if (b < 0) throw new IOException ("ended before " + text + ": " + seen);
            seen.write (b);
        }
        return seen.toString ();
    }
}
