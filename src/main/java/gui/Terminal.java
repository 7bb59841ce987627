/*
 * Joins an SSH session to a vt320 emulator. run reads the session's stdout in a loop, decodes it
 * and feeds the text to the emulator, while the emulator's write override sends keystrokes to the
 * session's stdin. Two constructors build different widget trees: an AWT Panel with a scrollbar
 * and a Status bar, or a Swing JPanel with a TerminalDisplay, a Configure dialog and a Status_new
 * bar. The in and out streams are shared by run, read, write and paste, and setSession can replace
 * them. Copy and paste go through the emulator's selection, with this object registered as
 * clipboard owner.
 */
package gui;

import applet.SwingShell;

import ch.ethz.ssh2.Session;

import gui.enhance.Configure;
import gui.enhance.TerminalDisplay;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Menu;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

public class Terminal implements ClipboardOwner, Runnable {
    private static final int debug = 0;
    /**
     * Name-to-color table that codeToColor checks before any parsing; keys are lowercase, so "Red"
     * falls through to decoding.
     */
    private Hashtable colors = new Hashtable ();
    private boolean localecho_overridden = false;
    public Panel tPanel;
    /**
     * Both constructors subclass the emulator so that its write calls reach the session's stdin
     * through Terminal.write.
     */
    protected vt320 terminal;

    protected Menu menu;

    InputStream in;
    OutputStream out;

    // New variables for display
    private static final int SCROLLBAR_WIDTH = 15;
    /**
     * Height kept free at the bottom for the status bar; with a 400-pixel-high area the terminal
     * gets 380.
     */
    private static final int STATUSBAR_HEIGHT = 20;
    /**
     * Each constructor creates just one of these two bars and leaves the other null, which
     * setOnlineStatus has to respect.
     */
    private Status statusBar;
    private Status_new statusBar_new;
    private JScrollBar scrollBar;

    public TerminalDisplay newDisplay = null;
    public JPanel panel = null;
    Configure configure;
    public SwingShell client = null;
    public Session session = null;

    /**
     * 终端的默认编码
     */
    protected String encoding = "UTF-8";


    public Terminal (final Session session, Rectangle maxSize, String termType) {
        in = session.getStdout ();
        out = session.getStdin ();
        colors.put ("black", Color.black);
        colors.put ("red", Color.red);
        colors.put ("green", Color.green);
        colors.put ("yellow", Color.yellow);
        colors.put ("blue", Color.blue);
        colors.put ("magenta", Color.magenta);
        colors.put ("orange", Color.orange);
        colors.put ("pink", Color.pink);
        colors.put ("cyan", Color.cyan);
        colors.put ("white", Color.white);
        colors.put ("gray", Color.gray);
        colors.put ("darkgray", Color.darkGray);
        tPanel = new Panel (new BorderLayout ()) {
            // These are here to help with printing
            public void update (java.awt.Graphics p1) {this.paint (p1); }  // don't erase the background or output panel!

            public void print (java.awt.Graphics p1) {terminal.print (p1); } // send all prints to terminal
        };
        tPanel.setBounds (maxSize);
        // An IOException from the session stream is caught inside this override, so the emulator
        // itself never receives a write failure.
        terminal = new vt320 (termType) {
            public void write (byte[] buf) {
                try {
                    Terminal.this.write (buf);
                } catch (IOException e) {}
            }
        };

        terminal.setResizeStrategy (2);
        // Shifted right and narrowed by the scrollbar width and shortened by the status bar; for
        // an 800x400 area this gives 785x380.
        terminal.setBounds (SCROLLBAR_WIDTH, maxSize.y, maxSize.width - SCROLLBAR_WIDTH, maxSize.height - STATUSBAR_HEIGHT);
        tPanel.add ("Center", terminal);

        // Configure the terminal
        configure ();

        // Cursor changes
        terminal.addFocusListener (new FocusListener () {
            public void focusGained (FocusEvent e) {
                terminal.setCursor (Cursor.getPredefinedCursor (Cursor.TEXT_CURSOR));
            }

            public void focusLost (FocusEvent e) {
                terminal.setCursor (Cursor.getDefaultCursor ());
            }
        });

        // Add a scrollbar
        scrollBar = new JScrollBar ();
        scrollBar.setBounds (maxSize.x, maxSize.y, SCROLLBAR_WIDTH, maxSize.height - STATUSBAR_HEIGHT);
        // Hands the scrollbar to the emulator so that the scrollbar can drive the emulator's view.
        terminal.setScrollbar (scrollBar);
        tPanel.add ("East", scrollBar);

        // Add the status bar
        statusBar = new Status (maxSize.x, maxSize.height - STATUSBAR_HEIGHT, maxSize.width, STATUSBAR_HEIGHT);
        tPanel.add ("South", statusBar.sPanel);

    }

    /**
     * Takes the frame's bounds as the panel size and passes the frame and client on to the
     * Configure dialog.
     */
    public Terminal (final Session session, JFrame frame, String termType, SwingShell client) {
        Rectangle maxSize = frame.getBounds ();
        in = session.getStdout ();
        out = session.getStdin ();
        this.client = client;

        panel = new JPanel (new BorderLayout ());
        panel.setBounds (maxSize);

        terminal = new vt320 (termType) {
            public void write (byte[] buf) {
                try {
                    Terminal.this.write (buf);
                } catch (IOException e) {}
            }
        };
        terminal.setBufferSize (100);
        terminal.setVMS (false);
        terminal.setIBMCharset (false);
        encoding = "UTF-8";

        // Create configure dialog
        configure = new Configure (frame, client, this);
        // Create display
        TerminalDisplay display = new TerminalDisplay (this, configure);
        // The display must exist before configure.setDisplay and setDisplay, which hand the same
        // instance to the dialog and the emulator.
        panel.add ("Center", display);
        configure.setDisplay (display);
        setDisplay (display);
        // Add the status bar
        statusBar_new = new Status_new (maxSize.x, maxSize.height - STATUSBAR_HEIGHT, maxSize.width, STATUSBAR_HEIGHT);
        panel.add ("South", statusBar_new.sPanel);
    }

    /**
     * Reads in 256-byte chunks until read returns -1 at end of stream; a zero-byte read skips
     * decoding but still repaints. The decoder keeps the first bytes of a character that the
     * chunk cuts until the next chunk brings the rest.
     */
    public void run () {
        byte[] buffer = new byte[256];
        int bytes_read = 0;
        // Twice the chunk size leaves room for a full 256-byte read plus any incomplete character
        // carried over from the previous read.
        ByteBuffer bytes = ByteBuffer.allocate (2 * buffer.length);
        CharBuffer chars = CharBuffer.allocate (2 * buffer.length);
        // REPLACE turns malformed or unmappable bytes into replacement characters, so bad input
        // never throws out of decode.
        CharsetDecoder decoder = Charset.forName (encoding).newDecoder ()
            .onMalformedInput (CodingErrorAction.REPLACE).onUnmappableCharacter (CodingErrorAction.REPLACE);
        terminal.getSize ();

        do {
            try {
                bytes_read = read (buffer);
                if (bytes_read > 0) {
                    // flip switches the buffer from filling to reading before decode.
                    bytes.put (buffer, 0, bytes_read).flip ();
                    // Passing false as endOfInput lets the decoder stop before an incomplete
                    // trailing sequence instead of reporting it as malformed.
                    decoder.decode (bytes, chars, false);
                    // compact moves the undecoded bytes to the front and returns the buffer to
                    // filling mode for the next read.
                    bytes.compact ();
                    terminal.putString (chars.flip ().toString ());
                    chars.clear ();
                }
                terminal.repaint ();
            }
            catch (IOException e) {
                // A read failure marks the bar offline and leaves the loop; the call after the
                // loop then runs as well.
                setOnlineStatus (false, null, 0);
                break;
            }
        } while (bytes_read >= 0);
        setOnlineStatus (false, null, 0);
    }

    /**
     * Keeps the display for getDisplay and passes it to the emulator through DisplayInit.
     */
    public void setDisplay (TerminalDisplay display) {
        newDisplay = display;
        terminal.DisplayInit (display);
    }

    public int read (byte cb[]) throws IOException {
        return in.read (cb);
    }

    public void write (byte cb[]) throws IOException {
        out.write (cb);
    }

    public void returnFocus () {
        terminal.requestFocus ();
    }

    /**
     * Lookup order is the color table, then a system property named c through Color.getColor, then
     * Color.decode for numbers such as "#00FF00"; any exception, including a bad number, yields
     * null.
     */
    private Color codeToColor (String c) {
        // Try to look up color
        if (colors.get (c) != null)
            return (Color) colors.get (c);
        else {
            // Try to decode
            try {
                if (Color.getColor (c) != null)
                    return Color.getColor (c);
                else
                    return Color.decode (c);
            }
            catch (Exception E) {
                return null;
            }
        }
    }

    /**
     * Does nothing when the emulator has no selection; registering this as owner lets
     * lostOwnership clear the highlight later.
     */
    public void copy (Clipboard clipboard) {
        String sel = terminal.getSelection ();
        if (sel == null) return;
        StringSelection stsel = new StringSelection (sel);
        clipboard.setContents (stsel, this);
    }

    /**
     * Content that is not text, or a null Transferable, throws and is caught below, so the paste
     * is dropped without any message.
     */
    public void paste (Clipboard clipboard) {
        if (clipboard == null) return;
        Transferable content = clipboard.getContents (this);
        try {
            String data = (String) content.getTransferData (DataFlavor.stringFlavor);
            // In the terminal's encoding, whatever the platform's default charset.
            byte[] sdata = data.getBytes (encoding);
            try {
                write (sdata);
            } catch (IOException er) {

            }
        } catch (Exception ex) {

        }
    }

    /**
     * Runs when another owner replaces our clipboard contents, so the on-screen selection no
     * longer suggests it is the copied text.
     */
    public void lostOwnership (Clipboard clip, Transferable cont) {
        terminal.clearSelection ();
    }

    /**
     * Reads and sets tPanel, so it must run after tPanel is created, as the AWT constructor does.
     */
    private void configure () {
        terminal.setForeground (Color.white);
        terminal.setBackground (Color.black);
        terminal.setColorPrinting (false);
        terminal.setCursorColors (Color.black, Color.white);
        terminal.setBorder (2, false);
        terminal.setBufferSize (100);

        terminal.setFont (new java.awt.Font ("Monospaced", Font.PLAIN, 14));

        terminal.setVMS (false);
        terminal.setIBMCharset (false);
        encoding = "UTF-8";

        // Set terminal background
        tPanel.setBackground (terminal.getBackground ());
    }

    /**
     * Uses the Swing bar when the emulator has a display and the AWT bar otherwise; the chosen bar
     * must be the one the constructor created.
     */
    public void setOnlineStatus (boolean on, String hname, int port) {
        if (terminal.display != null) {
            statusBar_new.setStatus (on, hname, port);
        }
        else {
            statusBar.setStatus (on, hname, port);
        }
    }

    /**
     * read and write use the in and out fields on every call, so a running read loop takes its
     * next chunk from the new session's stdout.
     */
    public void setSession (Session session) {
        this.session = session;
        in = session.getStdout ();
        out = session.getStdin ();
    }

    public vt320 getTerminal () {
        return terminal;
    }

    public TerminalDisplay getDisplay () {
        return newDisplay;
    }

}
