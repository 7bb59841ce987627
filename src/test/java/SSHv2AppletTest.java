/*
 * Drives SSHv2Applet end to end through its Swing windows, once hosted as an applet and once
 * started standalone through main. The login and type helpers find a window by its title or text
 * with TestServer.window, fill one text field and press the default or OK button, so each test can
 * walk the login and keyboard-interactive dialogs in the order the applet shows them. The hosted
 * test points the code base at a TestServer.Gateway that refuses with 403 and checks the CONNECT
 * request the applet sent. The standalone test reaches a TestServer through system properties and
 * then types into the vt320 terminal.
 */
import static ch.ethz.ssh2.TestServer.find;
import static ch.ethz.ssh2.TestServer.waitFor;
import static ch.ethz.ssh2.TestServer.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ethz.ssh2.TestServer;
import gui.vt320;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class SSHv2AppletTest {
    /** Logs in as the user in the login window. */
    static JTextField login (String user) throws Exception {
        // A window matches when its title ends in this text or a label or message in it contains
        // the text; the cast holds only if the match is a JFrame.
        JFrame frame = (JFrame) window (" SSHv2");
        // The first text field in the frame's tree takes the user name, whether or not it is
        // showing.
        JTextField field = find (frame, JTextField.class, f -> true);
        field.setText (user);
        // Pressing the root pane's default button submits the login as Enter would.
        frame.getRootPane ().getDefaultButton ().doClick ();
        return field;
    }

    /** Answers the dialog that says text with the answer, typed into its field, then OK. */
    static void type (String text, String answer) throws Exception {
        Window dialog = window (text);
        // Only a showing field is filled, so a dialog that also holds hidden text fields still
        // gets the answer in the visible one.
        find (dialog, JTextField.class, JTextField::isShowing).setText (answer);
        find (dialog, JButton.class, b -> "OK".equals (b.getText ())).doClick ();
    }

    @Test
    void hostedStartTunnelsThroughTheCodeBase () throws Exception {
        // The version must be three dot-separated numbers, such as 1.2.3.
        assertTrue (SSHv2Applet.getAppletVersion ().matches ("\\d+\\.\\d+\\.\\d+"));
        // The reply is not a 200, so the gateway relays nothing and the SSH port of 0 is not used.
        try (TestServer.Gateway gateway = new TestServer.Gateway ("HTTP/1.0 403 Forbidden\r\n\r\n", 0)) {
            URL codeBase = new URL ("https://localhost:" + gateway.port + "/portal/");
            Map<String, String> parameters = Map.of ("host", "127.0.0.1", "port", "2222", "session", "token-9");
            SSHv2Applet applet = new SSHv2Applet ();
            // The stub gives the code base as the document base too and reads parameters from the
            // map, so any name the map lacks comes back null.
            applet.setStub (new AppletStub () {
                public boolean isActive () { return true; }
                public URL getDocumentBase () { return codeBase; }
                public URL getCodeBase () { return codeBase; }
                public String getParameter (String name) { return parameters.get (name); }
                public AppletContext getAppletContext () { return null; }
                public void appletResize (int width, int height) {}
            });
            // init and start run in the order a browser would call them, before the login window
            // is looked for.
            applet.init ();
            applet.start ();
            JTextField field = login ("tester");
            // The refused tunnel surfaces as an exception dialog quoting the gateway's status
            // line, and it is disposed so the test can go on.
            window ("Exception: HTTP Proxy Error (403 HTTP/1.0 403 Forbidden)").dispose ();
            // The tunnel goes to the host and port parameters, not to the code base host, and the
            // session parameter is sent as the Proxy-Authorization value.
            assertTrue (gateway.requests.toString ().startsWith ("CONNECT 127.0.0.1:2222 HTTP/1.0\r\n"));
            assertTrue (gateway.requests.toString ().contains ("Proxy-Authorization: token-9\r\n"));
            applet.stop ();
            applet.destroy ();
            // Once stop and destroy have run, the login field is no longer displayable, which
            // shows its window was disposed.
            assertFalse (field.isDisplayable ());
        }
    }

    @Test
    void standaloneStartLogsInAndShowsTheShell () throws Exception {
        try (TestServer ssh = new TestServer ()) {
            // With known_hosts removed from the home folder, no stored key for the server can be
            // found.
            new File (System.getProperty ("user.home"), ".ssh/known_hosts").delete ();
            // main reads its settings from system properties, and terminalID becomes the PTY type
            // that the shell's answer to "term" later shows.
            System.setProperty ("host", "127.0.0.1");
            System.setProperty ("port", "" + ssh.port);
            System.setProperty ("accepthostkey", "");
            System.setProperty ("terminalID", "vt220");
            SSHv2Applet.main (new String[0]);
            JTextField field = login ("tester");
            // The field is disabled while authentication is under way.
            assertFalse (field.isEnabled ());
            // The first keyboard-interactive answer is wrong, so the dialog comes back saying the
            // auth failed, and the second answer is the server's password.
            type ("Keyboard Interactive Authentication", "wrong");
            type ("Keyboard-interactive auth failed.", "secret");

            Frame frame = (Frame) window ("SSHv2 Terminal");
            // waitFor retries until the status label reports the connection with the server's
            // port.
            waitFor (() -> find (frame, Label.class, l -> l.getText ().equals ("Connected to 127.0.0.1 on port " + ssh.port)));
            vt320 vt = find (frame, vt320.class, v -> true);
            // Characters arrive as KEY_TYPED events and Enter as a KEY_PRESSED event; the shell
            // ends a line on CR.
            for (char c : "term".toCharArray ())
                vt.dispatchEvent (new KeyEvent (vt, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
            vt.dispatchEvent (new KeyEvent (vt, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            // Each poll selects from the top-left corner to the far corner by a press and a drag,
            // then checks that the shell has echoed term, answered vt220 and printed a new prompt.
            waitFor (() -> {
                Dimension d = vt.getSize ();
                vt.dispatchEvent (new MouseEvent (vt, MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1));
                vt.dispatchEvent (new MouseEvent (vt, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, d.width, d.height, 1, false));
                return String.valueOf (vt.getSelection ()).startsWith ("$ term\nvt220\n$");
            });
            for (char c : "exit\r".toCharArray ())
                vt.dispatchEvent (new KeyEvent (vt, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
            vt.dispatchEvent (new KeyEvent (vt, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            // After exit the shell ends its session, and the label turns to "Not connected.".
            waitFor (() -> find (frame, Label.class, l -> l.getText ().equals ("Not connected.")));
            // A WINDOW_CLOSING event, as from the window's close box, must leave the frame
            // disposed.
            frame.dispatchEvent (new WindowEvent (frame, WindowEvent.WINDOW_CLOSING));
            assertFalse (frame.isDisplayable ());
        }
    }
}
