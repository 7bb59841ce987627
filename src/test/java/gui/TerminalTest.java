/*
 * Checks that Terminal's copy and paste go through the Clipboard they are given and that the text
 * Terminal sends and reads is UTF-8. A real session to a TestServer backs the terminal, so pasted
 * text reaches the shell and its answer can be read from the session. The test then swaps in its
 * own out and in streams and calls run directly.
 */
package gui;

import static ch.ethz.ssh2.TestServer.readUntil;
import static ch.ethz.ssh2.TestServer.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.TestServer;

import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class TerminalTest {
    @Test
    void copyAndPasteGoThroughTheClipboard () throws Exception {
        try (TestServer ssh = new TestServer ()) {
            Connection conn = new Connection (null, 0, "127.0.0.1", ssh.port, null);
            conn.connect ((host, port, algorithm, key) -> true);
            conn.authenticateWithPassword ("tester", "secret");
            Session session = conn.openSession ();
            session.requestPTY ("vt100", 80, 24, 0, 0, null);
            session.startShell ();
            Terminal terminal = new Terminal (session, new Rectangle (0, 0, 663, 507), "vt100");
            vt320 vt = terminal.getTerminal ();
            // A private clipboard keeps the test off the system clipboard and lets it change the
            // owner at will.
            Clipboard clipboard = new Clipboard ("test");
            terminal.copy (clipboard);                            // nothing selected: nothing copied
            assertNull (clipboard.getContents (null));

            // putString writes to the screen as if the text had come from the server; CRLF moves
            // to the next row.
            vt.putString ("copy me\r\nnot me");
            // Pressing near the top left and dragging far to the right along the same row selects
            // the first row only.
            vt.dispatchEvent (new MouseEvent (vt, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
            vt.dispatchEvent (new MouseEvent (vt, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 2000, 2, 1, false));
            terminal.copy (clipboard);
            assertEquals ("copy me", clipboard.getData (DataFlavor.stringFlavor));
            clipboard.setContents (new StringSelection ("hello\r"), null);   // another owner: the selection goes
            // Losing ownership clears the selection, possibly later, so it is polled.
            waitFor (() -> vt.getSelection () == null);

            // Pasting writes the clipboard text to the session, and its CR makes the shell answer.
            terminal.paste (clipboard);
            readUntil (session.getStdout (), "you said: hello");

            ByteArrayOutputStream sent = new ByteArrayOutputStream ();   // the tests' platform charset is Latin-1
            // Output now goes into a buffer, so the exact bytes paste writes can be checked.
            terminal.out = sent;
            clipboard.setContents (new StringSelection ("h\u00e9llo"), null);
            terminal.paste (clipboard);
            // Decoding the bytes as UTF-8 gives back the text, which shows paste encodes in UTF-8
            // rather than in the platform charset.
            assertEquals ("h\u00e9llo", sent.toString (UTF_8));
            // 255 x bytes plus the two bytes of é make 257, so the first 256-byte read ends inside
            // é.
            terminal.in = new ByteArrayInputStream (("x".repeat (255) + "\u00e9").getBytes (UTF_8));
            terminal.run ();                                      // the 256-byte read cuts the last character
            vt.dispatchEvent (new MouseEvent (vt, MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1));
            vt.dispatchEvent (new MouseEvent (vt, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 2000, 2000, 1, false));
            // The é is shown whole after the x's, so run keeps the partial character until its
            // second byte arrives.
            assertTrue (vt.getSelection ().contains ("x\u00e9"), vt.getSelection ());
            conn.close ();
        }
    }
}
