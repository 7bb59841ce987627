/*
 * Checks SwingShell's host key verifier against known_hosts in the home folder, using a real key
 * taken from a TestServer. The key is verified with host keys accepted silently and with questions
 * answered through the JOptionPane that the verifier shows. The verify helper runs the verifier on
 * another thread, because its question blocks until it is answered; the helper then finds the
 * dialog by its text and sets the answer.
 */
package applet;

import static ch.ethz.ssh2.TestServer.window;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SwingShellTest {
    SwingShell shell (boolean acceptHostKey) {
        // Only the acceptHostKey flag differs between the shells built here.
        return new SwingShell (null, 0, "127.0.0.1", 22, null, null, acceptHostKey, false, null, "vt100", false);
    }

    /** Runs the verifier and answers its question with option (none when it asks nothing). */
    boolean verify (SwingShell shell, byte[] key, String question, int option) throws Exception {
        CompletableFuture<Boolean> result = CompletableFuture.supplyAsync (() -> {
            try {
                // AdvancedVerifier is an inner class, so it is built on the given shell and uses
                // that shell's acceptHostKey setting.
                return shell.new AdvancedVerifier ().verifyServerHostKey ("127.0.0.1", 22, "ssh-rsa", key);
            } catch (Exception e) {
                throw new RuntimeException (e);
            }
        });
        if (question != null) {
            JOptionPane pane = TestServer.find (window (question), JOptionPane.class, p -> true);
            SwingUtilities.invokeAndWait (() -> pane.setValue (option)); // after the pane's own reset when shown
        }
        // A verifier that is still waiting fails the test after ten seconds instead of blocking
        // it.
        return result.get (10, TimeUnit.SECONDS);
    }

    @Test
    void hostKeysAreCheckedAgainstKnownHostsInTheHomeFolder () throws Exception {
        File known = new File (System.getProperty ("user.home"), ".ssh/known_hosts");
        known.delete ();
        byte[] key;
        try (TestServer ssh = new TestServer ()) {
            byte[][] seen = new byte[1][];
            Connection conn = new Connection (null, 0, "127.0.0.1", ssh.port, null);
            // The verifier only captures the key and accepts it; seen is a one-slot array so the
            // lambda can write to it.
            conn.connect ((host, port, algorithm, serverKey) -> (seen[0] = serverKey) != null);
            conn.close ();
            key = seen[0];
        }
        // With accept on and no stored key, the key passes without a question and nothing is
        // written to disk.
        assertTrue (verify (shell (true), key, null, 0));
        assertFalse (known.exists ());
        // Answering no to the unknown key rejects it.
        assertFalse (verify (shell (false), key, "Do you want to accept the hostkey (type ssh-rsa) from 127.0.0.1", JOptionPane.NO_OPTION));
        // Answering yes accepts the key and stores it in the hashed host form, whose lines begin
        // "|1|".
        assertTrue (verify (shell (false), key, "Hex Fingerprint: ", JOptionPane.YES_OPTION));
        assertTrue (Files.readString (known.toPath ()).startsWith ("|1|"));

        // Once stored, the same key passes without a question even with accept off.
        assertTrue (verify (shell (false), key, null, 0));
        byte[] changed = key.clone ();
        // Flipping the lowest bit of the last byte gives a different key for the same host, which
        // warns even with accept on; answering no rejects it.
        changed[changed.length - 1] ^= 1;
        assertFalse (verify (shell (true), changed, "WARNING! Hostkey for 127.0.0.1 has changed!", JOptionPane.NO_OPTION));
    }
}
