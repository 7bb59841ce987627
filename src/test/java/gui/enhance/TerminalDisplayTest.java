/*
 * Tests the enhanced TerminalDisplay as a Terminal sets it up for a SwingShell client. One server
 * and one authenticated Connection serve all the tests. Each test gets a new session with a vt100
 * PTY and shell, a visible JFrame holding the terminal panel, and that terminal's display and
 * vt320. Text is mostly fed through vt.putString, as if it came from the server, and read back
 * from the display's text pane, whose document also holds the history.
 */
package gui.enhance;

import static ch.ethz.ssh2.TestServer.answer;
import static ch.ethz.ssh2.TestServer.readUntil;
import static ch.ethz.ssh2.TestServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import applet.SwingShell;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.TestServer;
import gui.Terminal;
import gui.vt320;

import java.awt.Color;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The enhanced window, built as SwingShell builds it for a session. */
class TerminalDisplayTest {
    /**
     * Made once in the BeforeAll method and closed in the AfterAll method, while the instance
     * fields are rebuilt for every test.
     */
    static TestServer ssh;
    static Connection conn;
    Session session;
    JFrame frame;
    Terminal terminal;
    TerminalDisplay display;
    vt320 vt;

    @BeforeAll
    static void server () throws Exception {
        ssh = new TestServer ();
        conn = new Connection (null, 0, "127.0.0.1", ssh.port, null);
        conn.connect ((host, port, algorithm, key) -> true);
        conn.authenticateWithPassword ("tester", "secret");
    }

    @AfterAll
    static void stop () throws Exception {
        conn.close ();
        ssh.close ();
    }

    @BeforeEach
    void window () throws Exception {
        session = conn.openSession ();
        session.requestPTY ("vt100", 80, 24, 0, 0, null);
        session.startShell ();
        frame = new JFrame ();
        SwingShell client = new SwingShell (null, 0, "127.0.0.1", ssh.port, null, null, true, false, null, "vt100", true);
        terminal = new Terminal (session, frame, "vt100", client);
        frame.add (terminal.panel);
        frame.pack ();
        frame.setVisible (true);
        terminal.setSession (session);
        display = terminal.newDisplay;
        vt = terminal.getTerminal ();
    }

    @AfterEach
    void close () {
        frame.dispose ();
        session.close ();
    }

    String text () {
        return display.textPane.getText ();
    }

    @Test
    void outputFillsTheDocumentLineByLine () {
        StringBuilder out = new StringBuilder ();
        StringBuilder lines = new StringBuilder ();
        // Every CRLF becomes one newline in the document, and none of the 300 lines is dropped
        // when they scroll past the 24 screen rows.
        for (int i = 1; i <= 300; i++) {
            out.append (i).append ("\r\n");
            lines.append (i).append ("\n");
        }
        vt.putString (out.toString ());
        vt.putString ("$ ");
        assertEquals (lines + "$ ", text ());
        vt.putString ("\033[H\033[J");                  // the screen is erased, the history stays
        // With 301 rows in all and 24 on screen, rows 1 to 277 are history (301 minus 24) and stay
        // as they were, while the screen part from 278 on is blank.
        assertTrue (text ().startsWith (lines.substring (0, lines.indexOf ("278\n"))));
        assertEquals ("", text ().substring (lines.indexOf ("278\n")).trim ());
        // Home then "top" and a CRLF; ESC[5;3H moves to row 5, column 3, so "mid" follows two
        // spaces after three empty rows, and rows 6 to 24 add 19 more newlines.
        vt.putString ("top\r\n\033[5;3Hmid");
        assertTrue (text ().endsWith ("\ntop\n\n\n\n  mid" + "\n".repeat (19)), text ());
    }

    @Test
    void historyKeepsTheLast10000Lines () {
        StringBuilder out = new StringBuilder ();
        for (int i = 1; i <= 10050; i++) out.append (i).append ("\r\n");
        vt.putString (out.toString ());
        String[] lines = text ().split ("\n", -1);
        assertEquals (10001, lines.length);
        assertEquals ("51", lines[0]);
        assertEquals ("10050", lines[9999]);
    }

    @Test
    void attributesAreWhatSgrSet () {
        // SGR 31;44 colors "red", 0 resets, 1;4 sets bold and underline, and 7 adds reverse; a new
        // row then gets "ab" and an erase to the end of the line.
        vt.putString ("\033[31;44mred\033[0m plain \033[1;4mbold\033[7mrev\033[0m\r\nab\033[K");
        StyledDocument doc = (StyledDocument) display.textPane.getDocument ();
        // Offset 0 lies in "red", 5 in " plain " after the reset, 10 in "bold" and 14 in "rev".
        AttributeSet red = doc.getCharacterElement (0).getAttributes ();
        assertEquals (new Color (205, 0, 0), StyleConstants.getForeground (red));
        assertEquals (new Color (0, 0, 238), StyleConstants.getBackground (red));
        assertFalse (doc.getCharacterElement (5).getAttributes ().isDefined (StyleConstants.Foreground));
        AttributeSet bold = doc.getCharacterElement (10).getAttributes ();
        assertTrue (StyleConstants.isBold (bold) && StyleConstants.isUnderline (bold));
        AttributeSet rev = doc.getCharacterElement (14).getAttributes ();
        // Reverse swaps the display's default colors, so the foreground takes the default
        // background.
        assertEquals (display.getDefaultBgColor (), StyleConstants.getForeground (rev));
        assertEquals (display.getDefaultTxtColor (), StyleConstants.getBackground (rev));
        // Erasing from row 1, column 7 to the end leaves "red pl"; erasing from the start through
        // column 3 blanks "red"; row 2 is erased whole, which leaves four spaces and then "pl".
        vt.putString ("\033[1;7H\033[K\033[1;3H\033[1K\033[2;1H\033[2K");
        assertEquals ("    pl\n", text ());
    }

    @Test
    void linesAreErasedAndInsertedInPlace () {
        // ESC[1K blanks columns 1 to 5 inclusive, so row 1 becomes five spaces, one more than
        // "abc" plus the gap.
        vt.putString ("abc\r\nxyz\033[A\033[5G\033[1K");   // up to a column past "abc" and erase to it
        assertEquals ("     \nxyz", text ());
        display.InserLineAfterLine (0);
        assertTimeoutPreemptively (Duration.ofSeconds (10), () -> display.InserLineAfterLine (4));
        assertEquals ("     \n\nxyz\n\n\n", text ());
        display.currentLineInDoc = 1;
        display.prepareStringInput (0);
        for (char c : "abcdef".toCharArray ()) {                // buffered, then erased from column 3
            display.cursor = c - 'a';
            display.putChar (c, new SimpleAttributeSet ());
        }
        display.cursor = 3;
        display.ClearCursorToEndOfLine ();
        display.outputUpdate ();
        assertEquals ("     \nabc\nxyz\n\n\n", text ());
    }

    /** The highlights of Hightlight Selected, not the selection's. */
    long marks () {
        return java.util.Arrays.stream (display.textPane.getHighlighter ().getHighlights ())
            .filter (h -> h.getPainter () instanceof TerminalDisplay.MyHightlighter.MyHighlightPainter).count ();
    }

    @Test
    void highlightMarksEveryOccurrenceAndCleans () {
        vt.putString ("apple pie apple\r\n");
        // Selecting the first five characters, "apple", marks both of its occurrences on the row.
        display.textPane.select (0, 5);
        display.SearchAndHighlightSelected ();
        assertEquals (2, marks ());
        // New output is searched as it arrives, so the third "apple" is marked.
        vt.putString ("more apple\r\n");
        assertEquals (3, marks ());
        vt.putString ("\033[1;1Happle\033[3;1H");      // rewriting row 1 marks no other row again
        assertEquals (3, marks ());
        display.RemoveAllHightlight ();
        assertEquals (0, marks ());
        // Removing all highlights, then clearing everything, empties the marks and the text.
        display.clearAll ();
        assertEquals ("", text ());
    }

    @Test
    void logSessionWritesFinishedLines (@TempDir Path dir) throws Exception {
        Configure.MyMenu menu = display.configure.myMenu;
        Path log = Files.createFile (dir.resolve ("session.log"));
        // Starting the log with no log file configured shows a dialog, which answer disposes, and
        // logging stays off.
        answer ("Please configure the log file first", () -> menu.startLog ());
        assertFalse (display.configure.loggingStart);

        Configure.LogOption relative = display.configure.new LogOption ("session.log", true, vt, menu);
        // A relative file name is refused with a dialog.
        answer ("Please select a vaild file", relative::pressApply);
        // An absolute path, applied and confirmed while the option is the menu's window, lets
        // startLog begin logging.
        Configure.LogOption option = display.configure.new LogOption (log.toString (), true, vt, menu);
        menu.window = option;
        option.pressApply ();
        menu.checkConfirm (option.apply);
        menu.startLog ();
        vt.putString ("one\r\ntwo\r\nthr");
        // Only lines ended by CRLF are written; the unfinished "thr" is held back.
        assertEquals ("one\ntwo\n", Files.readString (log));
        // Applying a log option while logging runs is refused.
        answer ("Please stop the log session before apply changes!",
            display.configure.new LogOption (log.toString (), false, vt, menu)::pressApply);
    }

    @Test
    void colorOptionAcceptsDefaultsAndCancels () throws Exception {
        setColor colors = new setColor (display.configure);
        colors.txtColor = Color.green;
        // Accept applies the chosen text color to the pane.
        button (colors, "Accept").doClick ();
        assertEquals (Color.green, display.textPane.getForeground ());
        // A new color window starts from the color already applied.
        colors = new setColor (display.configure);
        assertEquals (Color.green, colors.txtColor);
        // Default resets only the window's choice, and Cancel then leaves the display's applied
        // color as it was.
        button (colors, "Default").doClick ();
        assertEquals (display.getDefaultTxtColor (), colors.txtColor);
        button (colors, "Cancel").doClick ();
        assertEquals (Color.green, display.textColor);
    }

    @Test
    void resizingChangesTheRemoteTerminal () throws Exception {
        // With size tracking on, enlarging the frame by 200 by 100 pixels must raise the column
        // count above 80.
        display.enableTerminalWindowSizeAdjust ();
        frame.setSize (frame.getWidth () + 200, frame.getHeight () + 100);
        frame.validate ();
        int columns = waitFor (() -> display.consoleWidth > 80 ? display.consoleWidth : null);
        // Each poll asks the shell for its size and reads up to the next prompt, until the PTY
        // reports the display's columns and lines, which shows the new size reached the server.
        waitFor (() -> {
            try {
                session.getStdin ().write ("size\r".getBytes ());
                return readUntil (session.getStdout (), "\r\n$ ").contains (columns + "x" + display.consoleHeight);
            } catch (java.io.IOException e) {
                throw new AssertionError (e);
            }
        });
    }

    static AbstractButton button (Container c, String text) {
        return TestServer.find (c, AbstractButton.class, b -> text.equals (b.getText ()));
    }

    @Test
    void optionWindowsStartOnTheirOwn () throws Exception {
        // Both option windows can be started through their main methods with no session, and each
        // shows a window found by its title or text.
        Configure.main (null);
        setColor.main (null);
        assertNotNull (TestServer.window ("Option"));
        assertNotNull (TestServer.window ("Highlight Background color:"));
    }
}
