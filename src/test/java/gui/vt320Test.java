/*
 * Tests a vt100-mode vt320 by feeding it host output with putString and reading the screen back
 * through a mouse selection over the whole component. Bytes the terminal writes toward the host
 * are caught in a buffer, which sent() reads and empties, so each assertion sees only the replies
 * or key codes produced since the previous check. Key tests dispatch AWT key events to the
 * terminal while it sits in a visible frame.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;

import javax.swing.JScrollBar;

import org.junit.jupiter.api.Test;

class vt320Test {
    final ByteArrayOutputStream sent = new ByteArrayOutputStream ();
    /**
     * Overriding write routes every reply and key code into the sent buffer.
     */
    final vt320 vt = new vt320 ("vt100") {
        public void write (byte[] b) {
            sent.writeBytes (b);
        }
    };

    /** What a mouse selection over the whole visible screen gives, a line an entry. */
    String[] screen () {
        // The font is set and the component sized to its preferred size before dragging, so the
        // selection spans the visible character grid.
        vt.setFont (new Font ("Monospaced", Font.PLAIN, 12));
        Dimension d = vt.getPreferredSize ();
        vt.setSize (d);
        vt.dispatchEvent (new MouseEvent (vt, MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1));
        // Dragging 50 pixels past the bottom-right corner makes the selection reach the last row
        // and column.
        vt.dispatchEvent (new MouseEvent (vt, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK,
            d.width + 50, d.height + 50, 1, false));
        // The -1 limit keeps trailing empty rows, so a blank screen still yields 24 entries.
        return vt.getSelection ().split ("\n", -1);
    }

    String sent () {
        String s = sent.toString (java.nio.charset.StandardCharsets.UTF_8);
        sent.reset ();
        return s;
    }

    @Test
    void cursorAddressingAndErase () {
        vt.putString ("line1\r\nline2\r\nline3\r\nline4");
        vt.putString ("\033[2;3H\033[K");          // to the end of the line
        // Row 1 "line1" blanked through column 3 gives "   e1", as row 2 cut from column 3 gave
        // "li".
        vt.putString ("\033[1;3H\033[1K");         // from its start through the cursor
        vt.putString ("\033[3;1H\033[2K");         // all of it
        String[] s = screen ();
        assertEquals ("   e1", s[0]);
        assertEquals ("li", s[1]);
        assertEquals ("", s[2]);
        assertEquals ("line4", s[3]);
        vt.putString ("\033[1;4H\033[J");          // below the cursor
        s = screen ();
        assertEquals ("", s[0] + s[1] + s[3]);

        // Trace: row 5 column 5, up 2 to row 3, left 3 to column 2 puts x there; column 10 gets y;
        // row 7 keeps column 11 for z; two lines down to row 9 column 1 for w; previous line is
        // row 8, right 2 puts v at column 3.
        vt.putString ("\033[5;5H\033[2A\033[3Dx\033[10Gy\033[7dz\033[2Ew\033[F\033[2Cv");
        s = screen ();
        assertEquals (" x       y", s[2]);
        assertEquals (" ".repeat (10) + "z", s[6]);
        assertEquals ("  v", s[7]);
        assertEquals ("w", s[8]);
        // Position 99;99 is clamped to the last cell, so the position report reads 24;80.
        vt.putString ("\033[99;99H\033[6n\033[5n\033[c");
        assertEquals ("\033[24;80R\033[0n\033[?1;2c", sent ());
        vt.putString ("\033[H\033[2J");
        assertNull (vt.getSelection ());
        assertEquals (24, screen ().length);
        assertEquals ("", String.join ("", screen ()));
    }

    @Test
    void wrapTabsAndCharacterSets () {
        // 82 characters on 80 columns leave "yz" on the next row.
        vt.putString ("x".repeat (80) + "yz\r\n");              // wraps after the last column
        vt.putString ("\033[?7l" + "a".repeat (85) + "\033[?7h\r\n");  // no wrap: the last column is overwritten
        vt.putString ("a\tb\tc\r\nab\bC\r\n");
        // q, x, l and k become box-drawing characters in the line-drawing set, chosen directly for
        // G0 and through shift-out for G1; shift-in returns q to plain text.
        vt.putString ("\033(0qx\033(B \033)0\016lqk\017q\r\n");
        vt.putString ("abc\r\033[4hX\033[4l\r\n");
        // Trace: cursor to column 3, two blanks inserted give "ab  cdef", one right to column 4,
        // one deleted gives "ab cdef", two erased give "ab   ef".
        vt.putString ("abcdef\033[4D\033[2@\033[C\033[P\033[2X\r\n");
        // The title sequences, ended by BEL and by ST, print nothing; the saved cursor after "ok"
        // is restored so "!" follows it.
        vt.putString ("\033]0;title\007\033]2;t\033\\ok\0337\033[5;5H\0338!");
        String[] s = screen ();
        assertEquals ("x".repeat (80), s[0]);
        assertEquals ("yz", s[1]);
        assertEquals ("a".repeat (80), s[2]);
        assertEquals ("a       b       c", s[3]);
        assertEquals ("aC", s[4]);
        assertEquals ("\u2500\u2502 \u250c\u2500\u2510q", s[5]);
        assertEquals ("Xabc", s[6]);
        assertEquals ("ab   ef", s[7]);
        assertEquals ("ok!", s[8]);
    }

    @Test
    void scrollRegionAndHistory () {
        JScrollBar bar = new JScrollBar ();
        // 30 lines on 24 rows push 6 off the top, but only 5 are kept, so the scrollbar runs 0 to
        // 29 and sits at 5.
        vt.setBufferSize (5);
        vt.setScrollbar (bar);
        StringBuilder out = new StringBuilder ("1");
        for (int i = 2; i <= 30; i++) out.append ("\r\n").append (i);
        vt.putString (out.toString ());
        assertEquals ("7", screen ()[0]);
        assertEquals (29, bar.getMaximum ());
        assertEquals (5, bar.getValue ());
        bar.setValue (0);                                         // back over the history
        assertEquals ("2", screen ()[0]);
        vt.putString ("");                                        // new output returns to the bottom
        assertEquals ("7", screen ()[0]);

        // A line feed on row 4, the bottom margin of region 2 to 4, drops "8" and blanks row 4
        // while row 5 and the history stay.
        vt.putString ("\033[2;4r\033[4;1H\n");                    // the region scrolls, the history stays
        String[] s = screen ();
        assertEquals ("7|9|10||11", String.join ("|", s[0], s[1], s[2], s[3], s[4]));
        vt.putString ("\033[2;1H\033M");                          // reverse index at the top margin
        s = screen ();
        assertEquals ("7||9|10|11", String.join ("|", s[0], s[1], s[2], s[3], s[4]));
        // Deleting row 3 pulls "10" up and inserting a blank row there pushes it back.
        vt.putString ("\033[3;1H\033[M\033[L");
        s = screen ();
        assertEquals ("7|||10|11", String.join ("|", s[0], s[1], s[2], s[3], s[4]));
        assertEquals (29, bar.getMaximum ());
    }

    @Test
    void keysGoToTheHostOnce () {
        Frame frame = new Frame ();
        frame.add (vt);
        frame.pack ();
        frame.setVisible (true);
        // The frame is disposed in finally, even when an assertion fails.
        try {
            key (KeyEvent.VK_ENTER, 0, '\n');
            key (KeyEvent.VK_BACK_SPACE, 0, '\b');
            key (KeyEvent.VK_TAB, 0, '\t');
            key (KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK, (char) 3);
            key (KeyEvent.VK_A, 0, 'a');
            key (KeyEvent.VK_E, 0, '\u00e9');
            assertEquals ("\r\177\t\003a\u00e9", sent ());
            key (KeyEvent.VK_UP, 0, KeyEvent.CHAR_UNDEFINED);
            // Cursor-key application mode turns Up from ESC [ A into ESC O A.
            vt.putString ("\033[?1h");
            key (KeyEvent.VK_UP, 0, KeyEvent.CHAR_UNDEFINED);
            key (KeyEvent.VK_LEFT, 0, KeyEvent.CHAR_UNDEFINED);
            assertEquals ("\033[A\033OA\033OD", sent ());
            for (int code : new int[] {KeyEvent.VK_HOME, KeyEvent.VK_DELETE, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_F1,
                KeyEvent.VK_F4, KeyEvent.VK_F5, KeyEvent.VK_F11, KeyEvent.VK_ESCAPE})
                key (code, 0, KeyEvent.CHAR_UNDEFINED);
            assertEquals ("\033[1~\033[3~\033[6~\033OP\033OS\033[15~\033[23~\033", sent ());
        } finally {
            frame.dispose ();
        }
    }

    /**
     * Keys with a character get both a press and a typed event, as AWT sends them, so the expected
     * output proves each key reaches the host only once.
     */
    void key (int code, int modifiers, char c) {
        vt.dispatchEvent (new KeyEvent (vt, KeyEvent.KEY_PRESSED, 0, modifiers, code, c));
        if (c != KeyEvent.CHAR_UNDEFINED)
            vt.dispatchEvent (new KeyEvent (vt, KeyEvent.KEY_TYPED, 0, modifiers, KeyEvent.VK_UNDEFINED, c));
    }
}
