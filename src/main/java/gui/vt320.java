/*
 * Emulates a VT100/VT220-style terminal inside an AWT component. Host output passes through
 * putString and the putChar state machine into control, escape, csi and print, which change the
 * cursor, modes and the character and attribute cells. Lines that scroll off the top of a
 * full-screen region move into a bounded history. When a TerminalDisplay is set, every change is
 * mirrored to it through document line numbers, which are the count of scrolled lines plus the
 * screen row. Keys are turned into byte sequences and passed to the abstract write. Painting reads
 * the history followed by the screen, starting at the row the scrollbar selects. The public entry
 * points that touch the cells are synchronized on the instance.
 */
package gui;

import gui.enhance.TerminalDisplay;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JScrollBar;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * VT100/VT220 terminal emulator: putString takes the host's output into a screen of character
 * cells, with the lines scrolled off the top kept in a history; keys go to the host through
 * write. It paints itself in the classic window and, once DisplayInit gives it a TerminalDisplay,
 * feeds that display too.
 */
public abstract class vt320 extends Component {
    // Attribute bits of a cell; bits 4-7 hold the foreground color + 1, bits 8-11 the background
    // color + 1 (0 is the component's own color).
    private static final int BOLD = 1, UNDERLINE = 2, BLINK = 4, INVERSE = 8;
    /**
     * Indexed by the SGR color number minus 30 or 40; the cell stores that index plus one, so
     * stored color 1 (SGR 30 or 40) reads COLORS[0] through color().
     */
    private static final Color[] COLORS = {Color.black, new Color (205, 0, 0), new Color (0, 205, 0),
        new Color (205, 205, 0), new Color (0, 0, 238), new Color (205, 0, 205), new Color (0, 205, 205),
        new Color (229, 229, 229)};
    // The DEC special graphics set for the characters 0x60 to 0x7e
    private static final String LINE_DRAWING = "\u25c6\u2592\u2409\u240c\u240d\u240a\u00b0\u00b1\u2424\u240b"
        + "\u2518\u2510\u250c\u2514\u253c\u23ba\u23bb\u2500\u23bc\u23bd\u251c\u2524\u2534\u252c\u2502\u2264\u2265"
        + "\u03c0\u2260\u00a3\u00b7";
    /**
     * Parser states: ESC after byte 27, CSI while collecting parameters after ESC [, OSC while
     * skipping a string up to BEL or ESC \, OSC_ESC after an ESC inside that string, CHARSET while
     * waiting for a designator, and SKIP, which drops one character after ESC #.
     */
    private static final int NORMAL = 0, ESC = 1, CSI = 2, OSC = 3, OSC_ESC = 4, CHARSET = 5, SKIP = 6;

    /**
     * Stays null until DisplayInit; while it is null, only the cell arrays and the painted window
     * change.
     */
    TerminalDisplay display;
    String terminalID;

    private int columns = 80, rows = 24;
    /**
     * text[row][col] and attrs[row][col] hold the rows by columns screen; setScreenSize replaces
     * both arrays whole, and scrolling moves their rows by reference.
     */
    private char[][] text;
    private int[][] attrs;
    /**
     * Rows that left the top of the screen, oldest first. Both lists stay the same length because
     * toHistory adds to and trims them together.
     */
    private ArrayList<char[]> historyText = new ArrayList<char[]> ();
    private ArrayList<int[]> historyAttrs = new ArrayList<int[]> ();
    /**
     * The largest number of history lines kept; toHistory drops the oldest lines above it the next
     * time a line is added.
     */
    private int bufferSize = 100;
    // lines scrolled off the top since the start: the display's line is scrolled + R
    private int scrolled = 0;

    /**
     * R and C are the zero-based cursor row and column, top and bottom are the inclusive
     * scroll-region rows, and attr holds the bits written into each printed cell.
     */
    private int R, C, top, bottom, attr;
    private int savedR, savedC, savedAttr;
    /**
     * wrapPending is set after a character lands in the last column. The cursor stays there, and
     * the next printed character wraps first, so a row can be filled to its last cell without
     * scrolling.
     */
    private boolean wrapPending, wrap = true, insert, cursorKeys, cursorVisible = true, keypad;
    /**
     * One flag per G0 to G3 slot, set by ESC ( ) * + followed by '0'. SO and SI set charset to 1
     * or 0 to choose the slot that print reads.
     */
    private boolean[] lineDrawing = new boolean[4];
    private int charset = 0;

    private int state = NORMAL;
    private int charsetSlot;
    /**
     * Holds the characters between ESC [ and the final byte, including '?' and '>', until csi
     * parses them.
     */
    private StringBuffer params = new StringBuffer ();

    /**
     * Caches display attribute sets by cell bits with blink removed. The cache lasts for the life
     * of the component, so a set built for inverse keeps the display's default colors as they were
     * when the set was first made.
     */
    private HashMap<Integer, SimpleAttributeSet> attributeSets = new HashMap<Integer, SimpleAttributeSet> ();

    // painting
    private JScrollBar scrollBar;
    /**
     * Buffer row shown at the top of the window; it equals the history size when the view is at
     * the bottom.
     */
    private int windowBase = 0;
    private Color cursorForeground = Color.black, cursorBackground = Color.white;
    private int borderWidth = 0;
    private boolean borderRaised, colorPrinting, vms, ibmCharset;
    private int resizeStrategy = 0;
    /**
     * The component size fit() last acted on, so repaints at the same size do not resize again.
     */
    private Dimension fittedSize;
    /**
     * Buffer coordinates {row, column} of the two selection ends, in either order; null when there
     * is no selection.
     */
    private int[] selBegin, selEnd;

    public vt320 (String terminalID) {
        this.terminalID = terminalID;
        setScreenSize (80, 24);
        setFocusable (true);
        // Keeps Tab from moving focus, so processKeyEvent receives it and sends it to the host.
        setFocusTraversalKeysEnabled (false);
        // Enabling these events makes the process*Event overrides run without any registered
        // listener.
        enableEvents (AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    /** Sends bytes to the host. */
    public abstract void write (byte[] b);

    public void DisplayInit (TerminalDisplay display) {
        // Only output that arrives after this call is mirrored; cells already on the screen are
        // not sent to the display.
        this.display = display;
    }

    public void setBufferSize (int n) {
        // Takes effect on the next line that enters the history; lines already there are not
        // trimmed now.
        bufferSize = n;
    }

    public void setVMS (boolean vms) {
        this.vms = vms;
    }

    public void setIBMCharset (boolean ibm) {
        ibmCharset = ibm;
    }

    public void setColorPrinting (boolean colorPrinting) {
        this.colorPrinting = colorPrinting;
    }

    public void setCursorColors (Color foreground, Color background) {
        cursorForeground = foreground;
        cursorBackground = background;
    }

    public void setBorder (int width, boolean raised) {
        borderWidth = width;
        borderRaised = raised;
    }

    public void setResizeStrategy (int strategy) {
        // 1 fits the screen size to the component and 2 fits the font to the screen; fit() ignores
        // any other value.
        resizeStrategy = strategy;
    }

    /**
     * Keeps the rows up to the cursor; rows that no longer fit above it go into the history.
     */
    public synchronized void setScreenSize (int cols, int lines) {
        // Zero or negative sizes are ignored. The constructor's first call finds text null, so
        // nothing shifts and no rows go into history.
        if (cols < 1 || lines < 1) return;
        char[][] newText = new char[lines][cols];
        int[][] newAttrs = new int[lines][cols];
        // Rows that would put the cursor below the new last row are moved out. For example, with R
        // = 30 and 24 lines, shift = 7: rows 0 to 6 go to history, old row 7 becomes row 0, and
        // the cursor ends on row 23.
        int shift = text == null ? 0 : Math.max (0, R + 1 - lines);
        for (int r = 0; r < shift; r++) toHistory (text[r], attrs[r]);
        for (int r = 0; r < lines; r++) {
            java.util.Arrays.fill (newText[r], ' ');
            // Copies up to the narrower of the two widths; new cells beyond the old width stay
            // blank with attribute 0.
            if (text != null && r + shift < rows) {
                System.arraycopy (text[r + shift], 0, newText[r], 0, Math.min (cols, columns));
                System.arraycopy (attrs[r + shift], 0, newAttrs[r], 0, Math.min (cols, columns));
            }
        }
        text = newText;
        attrs = newAttrs;
        columns = cols;
        rows = lines;
        R = Math.min (R - shift, rows - 1);
        C = Math.min (C, columns - 1);
        // The scroll region resets to the full new screen and any deferred wrap is dropped.
        top = 0;
        bottom = rows - 1;
        wrapPending = false;
        // Moves the view back to the bottom, since the history may have grown.
        updateScrollbar ();
        repaint ();
    }

    /**
     * Takes the host's output. With a display, each printed character goes to it at the line
     * scrolled + R and the cursor's column.
     */
    public synchronized void putString (String s) {
        // Gives the display the document line where this batch of output starts before any
        // character is parsed.
        if (display != null) display.prepareStringInput (scrolled + R);
        for (int i = 0; i < s.length (); i++) putChar (s.charAt (i));
        if (display != null) {
            // Leaves the display's cursor at the emulator's cursor after the batch.
            moveDisplay (R, C);
            display.finishStringInput ();
        }
        // Output drops the selection because the rows under it may have moved, and the view
        // returns to the bottom.
        selBegin = selEnd = null;
        updateScrollbar ();
        repaint ();
    }

    private void putChar (char c) {
        switch (state) {
        case NORMAL:
            if (c == 27) state = ESC;
            else if (c < 32 || c == 127) control (c);
            else print (c);
            break;
        case ESC:
            escape (c);
            break;
        case CSI:
            // Control characters inside a CSI sequence are carried out without ending the
            // sequence.
            if (c < 32) control (c);
            else if (c >= 0x40 && c <= 0x7e) {
                state = NORMAL;
                csi (c);
            }
            else params.append (c);
            break;
        case OSC:
            // Everything in an OSC string is dropped until BEL or ESC \ ends it.
            if (c == 7) state = NORMAL;
            else if (c == 27) state = OSC_ESC;
            break;
        case OSC_ESC:
            // An ESC that is not followed by a backslash returns to OSC, so the character after it
            // is dropped as well.
            state = c == '\\' ? NORMAL : OSC;
            break;
        case CHARSET:
            // Only designator '0' selects line drawing; any other designator clears the flag for
            // that slot.
            lineDrawing[charsetSlot] = c == '0';
            state = NORMAL;
            break;
        // SKIP and any unknown state drop this one character and return to normal parsing.
        default:
            state = NORMAL;
        }
    }

    private void control (char c) {
        switch (c) {
        case 7:
            Toolkit.getDefaultToolkit ().beep ();
            break;
        case 8:
            if (C > 0) C--;
            wrapPending = false;
            break;
        case 9:
            // Tab stops fall every eight columns and are clamped to the last column. For example,
            // with C = 77 and 80 columns, (9 + 1) * 8 = 80, so C becomes 79.
            C = Math.min ((C / 8 + 1) * 8, columns - 1);
            wrapPending = false;
            break;
        case 10:
        case 11:
        case 12:
            // LF, VT and FF all do a line feed without returning the carriage.
            lineFeed ();
            break;
        case 13:
            C = 0;
            wrapPending = false;
            break;
        case 14:
            charset = 1;
            break;
        case 15:
            charset = 0;
            break;
        }
    }

    private void escape (char c) {
        // Resets first, so cases that set no other state end the sequence here.
        state = NORMAL;
        switch (c) {
        case '[':
            params.setLength (0);
            state = CSI;
            break;
        case ']':
            state = OSC;
            break;
        case '(':
        case ')':
        case '*':
        case '+':
            // Maps ( ) * + to the slots 0 to 3 that CHARSET will set.
            charsetSlot = "()*+".indexOf (c);
            state = CHARSET;
            break;
        case '#':
            state = SKIP;
            break;
        // Saves the cursor and attributes for ESC 8; only one position is kept.
        case '7':
            savedR = R;
            savedC = C;
            savedAttr = attr;
            break;
        case '8':
            R = savedR;
            C = savedC;
            attr = savedAttr;
            wrapPending = false;
            break;
        case 'D':
            lineFeed ();
            break;
        case 'E':
            C = 0;
            lineFeed ();
            break;
        case 'M':
            wrapPending = false;
            // Reverse index: at the top margin the region scrolls down by one; elsewhere the
            // cursor moves up and stops at row 0.
            if (R == top) insertLines (top, 1);
            else if (R > 0) R--;
            break;
        // Full reset: modes, character sets and margins return to their start values, and the
        // screen is cleared after the cursor goes home.
        case 'c':
            attr = 0;
            wrap = cursorVisible = true;
            insert = cursorKeys = keypad = false;
            lineDrawing = new boolean[4];
            charset = 0;
            top = 0;
            bottom = rows - 1;
            R = C = 0;
            eraseDisplay (2);
            break;
        case '=':
            keypad = true;
            break;
        case '>':
            keypad = false;
            break;
        }
    }

    private void csi (char c) {
        String p = params.toString ();
        boolean privateMode = p.startsWith ("?");
        // Keeps only digits and semicolons, so "?25" becomes "25". A limit of -1 keeps empty
        // fields: "" gives one field read as 0, and "5;" gives {5, 0}.
        String[] list = p.replaceAll ("[^0-9;]", "").split (";", -1);
        // Has at least two entries so that H and r can read a[1] when only one parameter is given.
        int[] a = new int[Math.max (list.length, 2)];
        for (int i = 0; i < list.length; i++) a[i] = list[i].length () == 0 ? 0 : Integer.parseInt (list[i]);
        // Repeat counts default to 1 when the parameter is missing or 0.
        int n = Math.max (a[0], 1);
        // Every command except modes, SGR, reports and margins cancels a deferred wrap.
        if (c != 'm' && c != 'h' && c != 'l' && c != 'n' && c != 'c' && c != 'r') wrapPending = false;
        switch (c) {
        case 'A':
            // Stops at the top margin when the cursor is on or below it, otherwise at row 0. For
            // example, with top = 5, R = 8 and n = 10, max(-2, 5) gives 5.
            R = Math.max (R - n, R >= top ? top : 0);
            break;
        case 'B':
            R = Math.min (R + n, R <= bottom ? bottom : rows - 1);
            break;
        case 'C':
            C = Math.min (C + n, columns - 1);
            break;
        case 'D':
            C = Math.max (C - n, 0);
            break;
        case 'E':
            R = Math.min (R + n, R <= bottom ? bottom : rows - 1);
            C = 0;
            break;
        case 'F':
            R = Math.max (R - n, R >= top ? top : 0);
            C = 0;
            break;
        case 'G':
            // Turns a 1-based column into a 0-based one, clamped to the screen; a missing
            // parameter gives column 0.
            C = Math.min (n, columns) - 1;
            break;
        case 'd':
            R = Math.min (n, rows) - 1;
            break;
        case 'H':
        case 'f':
            R = Math.min (n, rows) - 1;
            // A missing or zero column counts as column 1.
            C = Math.min (Math.max (a[1], 1), columns) - 1;
            break;
        case 'J':
            eraseDisplay (a[0]);
            break;
        case 'K':
            eraseLine (a[0]);
            break;
        case 'L':
            // Line insert and delete act only while the cursor is inside the scroll region.
            if (R >= top && R <= bottom) insertLines (R, n);
            break;
        case 'M':
            if (R >= top && R <= bottom) deleteLines (R, n);
            break;
        case '@':
            // Insert characters: n is clamped to the room left, the rest of the row shifts right,
            // and cells pushed past the edge are lost. For example, with 80 columns, C = 78 and n
            // = 5, n becomes 2, nothing is copied, and cells 78 and 79 are blanked.
            n = Math.min (n, columns - C);
            System.arraycopy (text[R], C, text[R], C + n, columns - C - n);
            System.arraycopy (attrs[R], C, attrs[R], C + n, columns - C - n);
            clearCells (R, C, C + n);
            redrawRow (C);
            break;
        case 'P':
            // Delete characters: the tail of the row shifts left by n and n blank cells fill the
            // right end.
            n = Math.min (n, columns - C);
            System.arraycopy (text[R], C + n, text[R], C, columns - C - n);
            System.arraycopy (attrs[R], C + n, attrs[R], C, columns - C - n);
            clearCells (R, columns - n, columns);
            redrawRow (C);
            break;
        case 'X':
            // Erase characters: blanks n cells from the cursor without moving the rest of the row.
            clearCells (R, C, Math.min (C + n, columns));
            redrawRow (C);
            break;
        case 'r':
            // Without parameters the region becomes the whole screen. A region with top not above
            // bottom is ignored; a valid one moves the cursor home.
            int t = Math.max (a[0], 1) - 1;
            int b = a[1] == 0 ? rows - 1 : Math.min (a[1], rows) - 1;
            if (t < b) {
                top = t;
                bottom = b;
                R = C = 0;
            }
            break;
        case 'm':
            // Applies each field in turn; an empty parameter string yields a single 0, which
            // resets the attributes.
            for (int i = 0; i < list.length; i++) sgr (a[i]);
            break;
        case 'h':
        case 'l':
            for (int i = 0; i < list.length; i++) setMode (privateMode, a[i], c == 'h');
            break;
        case 'n':
            // Status report 5 answers "OK"; report 6 answers with the 1-based cursor row and
            // column.
            if (a[0] == 5) send ("\033[0n");
            if (a[0] == 6) send ("\033[" + (R + 1) + ";" + (C + 1) + "R");
            break;
        case 'c':
            // Answers the primary device-attributes query and ignores the secondary one, which
            // starts with '>'.
            if (!p.startsWith (">")) send ("\033[?1;2c");
            break;
        }
    }

    /**
     * Stores foreground colors as n - 29 in bits 4 to 7 and background colors as n - 39 in bits 8
     * to 11; for example, SGR 31 sets 0x20 and SGR 41 sets 0x200. Codes not listed here are
     * ignored.
     */
    private void sgr (int n) {
        if (n == 0) attr = 0;
        else if (n == 1) attr |= BOLD;
        else if (n == 4) attr |= UNDERLINE;
        else if (n == 5) attr |= BLINK;
        else if (n == 7) attr |= INVERSE;
        else if (n == 22) attr &= ~BOLD;
        else if (n == 24) attr &= ~UNDERLINE;
        else if (n == 27) attr &= ~INVERSE;
        else if (n >= 30 && n <= 37) attr = (attr & ~0xf0) | ((n - 29) << 4);
        else if (n == 39) attr &= ~0xf0;
        else if (n >= 40 && n <= 47) attr = (attr & ~0xf00) | ((n - 39) << 8);
        else if (n == 49) attr &= ~0xf00;
    }

    /**
     * Handles only insert mode (4) among ANSI modes, and cursor keys (1), autowrap (7) and cursor
     * visibility (25) among private modes.
     */
    private void setMode (boolean privateMode, int mode, boolean on) {
        if (!privateMode) {
            if (mode == 4) insert = on;
        }
        else if (mode == 1) cursorKeys = on;
        else if (mode == 7) wrap = on;
        else if (mode == 25) cursorVisible = on;
    }

    private void print (char c) {
        // With line drawing active in the current slot, 0x60 to 0x7e index the table at c - 0x60.
        if (lineDrawing[charset] && c >= 0x60 && c <= 0x7e) c = LINE_DRAWING.charAt (c - 0x60);
        // Carries out a deferred wrap. With autowrap off, the character overwrites the last column
        // instead.
        if (wrapPending) {
            wrapPending = false;
            if (wrap) {
                C = 0;
                lineFeed ();
            }
        }
        if (insert) {
            // Insert mode shifts the rest of the row right by one; the last cell is lost.
            System.arraycopy (text[R], C, text[R], C + 1, columns - C - 1);
            System.arraycopy (attrs[R], C, attrs[R], C + 1, columns - C - 1);
        }
        text[R][C] = c;
        attrs[R][C] = attr;
        // After an insert, the row is redrawn from the cursor because the later cells moved;
        // otherwise only the one cell is sent.
        if (insert) redrawRow (C);
        else if (display != null) {
            moveDisplay (R, C);
            display.putChar (c, attributes (attr));
        }
        if (C == columns - 1) wrapPending = true;
        else C++;
    }

    /**
     * At the bottom margin the region scrolls up. Below the margin the cursor moves down until the
     * last row, where it stays without scrolling.
     */
    private void lineFeed () {
        wrapPending = false;
        if (R == bottom) deleteLines (top, 1);
        else if (R < rows - 1) R++;
    }

    /**
     * Removes n lines at row from and opens blank lines at the bottom margin. From the top of the
     * full screen, the removed lines go into the history.
     */
    private void deleteLines (int from, int n) {
        // n is clamped to the number of rows in the region.
        n = Math.min (n, bottom - from + 1);
        // Lines go to history only when the region is the whole screen and the cursor sits on its
        // last row; otherwise the removed lines are discarded.
        boolean toHistory = from == 0 && bottom == rows - 1 && R == bottom;
        // Document line of screen row 0; the history path does not need it because scrolled moves
        // the mapping instead.
        int docTop = toHistory ? 0 : syncDisplay ();
        for (int i = 0; i < n; i++) {
            if (toHistory) {
                toHistory (text[from], attrs[from]);
                // Raising scrolled shifts every screen row one document line down, so the old top
                // row stays in the document above the screen.
                scrolled++;
                if (display != null) display.docsLimit ();
            }
            else if (display != null) {
                // Keeps the document in step: a line is inserted just past the region's bottom and
                // the line at from is cleared, each only when its index lies inside the document.
                if (docTop + bottom + 1 < display.getDocLineCount ()) display.InserLineAtLine (docTop + bottom + 1);
                if (docTop + from >= 0 && docTop + from < display.getDocLineCount ()) display.clearlineAt (docTop + from);
            }
            // Rows move up by reference; the bottom row then gets new arrays so it is not shared
            // with the row above or with history.
            System.arraycopy (text, from + 1, text, from, bottom - from);
            System.arraycopy (attrs, from + 1, attrs, from, bottom - from);
            text[bottom] = new char[columns];
            attrs[bottom] = new int[columns];
            clearCells (bottom, 0, columns);
        }
    }

    /** Opens n blank lines at row from; the lines pushed past the bottom margin are lost. */
    private void insertLines (int from, int n) {
        // n is clamped so no more than the region's rows are opened.
        n = Math.min (n, bottom - from + 1);
        int docTop = syncDisplay ();
        for (int i = 0; i < n; i++) {
            if (display != null && docTop + from >= 0 && docTop + from < display.getDocLineCount ()) {
                if (docTop + bottom < display.getDocLineCount ()) display.clearlineAt (docTop + bottom);
                if (docTop + from < display.getDocLineCount ()) display.InserLineAtLine (docTop + from);
            }
            // Rows move down by reference and the row at bottom is overwritten, so it is lost.
            System.arraycopy (text, from, text, from + 1, bottom - from);
            System.arraycopy (attrs, from, attrs, from + 1, bottom - from);
            // New arrays are needed because the old row at from is now referenced one row lower.
            text[from] = new char[columns];
            attrs[from] = new int[columns];
            clearCells (from, 0, columns);
        }
    }

    /**
     * Stores the row arrays themselves, so callers stop writing to a row once it is handed here;
     * deleteLines and setScreenSize both give the screen new arrays.
     */
    private void toHistory (char[] line, int[] lineAttrs) {
        historyText.add (line);
        historyAttrs.add (lineAttrs);
        while (historyText.size () > bufferSize) {
            historyText.remove (0);
            historyAttrs.remove (0);
        }
    }

    /**
     * Covers the half-open column range from to to.
     */
    private void clearCells (int row, int from, int to) {
        for (int i = from; i < to; i++) {
            text[row][i] = ' ';
            attrs[row][i] = 0;
        }
    }

    private void eraseLine (int mode) {
        // Mode 0 clears from the cursor to the end of the row, mode 1 from the start through the
        // cursor, and any other value clears the whole row.
        if (mode == 0) clearCells (R, C, columns);
        else if (mode == 1) clearCells (R, 0, C + 1);
        else clearCells (R, 0, columns);
        if (display == null) return;
        // After clearing to the start of the row, a blank with plain attributes is written at the
        // cursor cell, which mode 1 also erases.
        if (mode == 1) {
            syncDisplay ();
            display.ClearCursorToStartOfLine ();
            moveDisplay (R, C);
            display.putChar (' ', attributes (0));
        }
        else {
            // Mode 2 moves the display's cursor to column 0 so that clearing to the end takes the
            // whole row.
            moveDisplay (R, mode == 0 ? C : 0);
            display.outputUpdate ();
            display.ClearCursorToEndOfLine ();
        }
    }

    /**
     * Erases below the cursor (0), above it (1) or the whole screen (2). The display then holds
     * the screen's blank rows up to the bottom, so that the view shows the screen from its top.
     */
    private void eraseDisplay (int mode) {
        for (int r = 0; r < rows; r++) {
            if ((mode == 0 && r > R) || (mode == 1 && r < R) || mode == 2) clearCells (r, 0, columns);
        }
        // The cursor row is only partly erased: from C for mode 0, and up to and including C for
        // mode 1.
        if (mode == 0) clearCells (R, C, columns);
        if (mode == 1) clearCells (R, 0, C + 1);
        if (display == null) return;
        // Mode 1 clears each display row above the cursor, then eraseLine handles the cursor row.
        if (mode == 1) {
            for (int r = 0; r < R; r++) {
                moveDisplay (r, 0);
                display.ClearCursorToEndOfLine ();
            }
            eraseLine (1);
            return;
        }
        int docTop = syncDisplay ();
        // Mode 2 clears from the display line of screen row 0 rather than from the cursor.
        if (mode == 2) moveDisplay (0, 0);
        display.ClearCursorToEndOfScreen ();
        while (display.getDocLineCount () < docTop + rows) display.LineInsert ();
        moveDisplay (R, C);
    }

    /** Writes the row's cells from column from to the display, and erases the display's rest of it. */
    private void redrawRow (int from) {
        if (display == null) return;
        int end = columns;
        while (end > from && text[R][end - 1] == ' ' && attrs[R][end - 1] == 0) end--;
        for (int i = from; i < end; i++) {
            moveDisplay (R, i);
            display.putChar (text[R][i], attributes (attrs[R][i]));
        }
        moveDisplay (R, end);
        display.outputUpdate ();
        display.ClearCursorToEndOfLine ();
        // Returns the display's cursor to the emulator's cursor after the rewrite.
        moveDisplay (R, C);
    }

    private void moveDisplay (int row, int col) {
        // Screen rows map to document lines through scrolled, and the column is clamped to the
        // display's width.
        display.handleCharInput (scrolled + row, Math.max (0, Math.min (col, display.consoleWidth - 1)));
    }

    /** Puts the display's cursor where the emulator's is, writes what it holds, and gives the
     *  document line of the screen's first row. */
    private int syncDisplay () {
        if (display == null) return 0;
        moveDisplay (R, C);
        display.outputUpdate ();
        // Returns the document line of screen row 0, or 0 when there is no display.
        return display.currentLineInDoc - R;
    }

    /** The display's attributes for a cell: only what SGR set, the colors swapped for reverse. */
    private SimpleAttributeSet attributes (int a) {
        // Blink is not shown, so blinking and steady cells share one set.
        a &= ~BLINK;
        SimpleAttributeSet set = attributeSets.get (a);
        if (set != null) return set;
        set = new SimpleAttributeSet ();
        Color fg = color (a >> 4), bg = color (a >> 8);
        if ((a & INVERSE) != 0) {
            // Null colors mean the defaults, which have no value of their own to swap, so the
            // display's default text and background colors are used in their place.
            Color t = fg == null ? display.getDefaultTxtColor () : fg;
            fg = bg == null ? display.getDefaultBgColor () : bg;
            bg = t;
        }
        if (fg != null) StyleConstants.setForeground (set, fg);
        if (bg != null) StyleConstants.setBackground (set, bg);
        if ((a & BOLD) != 0) StyleConstants.setBold (set, true);
        if ((a & UNDERLINE) != 0) StyleConstants.setUnderline (set, true);
        attributeSets.put (a, set);
        return set;
    }

    /** The SGR color in the low four bits (the color + 1), null for 0: the component's own. */
    private static Color color (int bits) {
        // Reads only the low four bits, so it works on a >> 4 and a >> 8 alike. For example, bits
        // 0x2 give COLORS[1].
        return (bits & 0xf) == 0 ? null : COLORS[(bits & 0xf) - 1];
    }

    private void send (String s) {
        try {
            // UTF-8 is always supported by the platform, so the empty catch is never reached.
            write (s.getBytes ("UTF-8"));
        } catch (UnsupportedEncodingException e) {}
    }

    /**
     * Special keys are sent when pressed, characters when typed: the typed event of a key that
     * was sent when pressed (a control character) is passed over.
     */
    protected void processKeyEvent (KeyEvent e) {
        // Calls super first so registered key listeners still receive the event.
        super.processKeyEvent (e);
        if (e.getID () == KeyEvent.KEY_TYPED) {
            char c = e.getKeyChar ();
            // Only printable characters are sent from typed events. Ctrl without Alt is skipped
            // because the pressed handler already sent the control code; Ctrl and Alt together
            // still pass, so characters typed with both still go out.
            if (c != KeyEvent.CHAR_UNDEFINED && c >= 32 && c != 127 && !(e.isControlDown () && !e.isAltDown ()))
                send (String.valueOf (c));
            return;
        }
        if (e.getID () != KeyEvent.KEY_PRESSED) return;
        int code = e.getKeyCode ();
        // In cursor-key application mode the arrows use the ESC O prefix; otherwise they use ESC
        // [.
        String arrow = cursorKeys ? "\033O" : "\033[";
        String s = null;
        switch (code) {
        case KeyEvent.VK_ENTER: s = "\r"; break;
        case KeyEvent.VK_BACK_SPACE: s = "\177"; break;
        case KeyEvent.VK_TAB: s = "\t"; break;
        case KeyEvent.VK_ESCAPE: s = "\033"; break;
        case KeyEvent.VK_UP: s = arrow + "A"; break;
        case KeyEvent.VK_DOWN: s = arrow + "B"; break;
        case KeyEvent.VK_RIGHT: s = arrow + "C"; break;
        case KeyEvent.VK_LEFT: s = arrow + "D"; break;
        case KeyEvent.VK_HOME: s = "\033[1~"; break;
        case KeyEvent.VK_INSERT: s = "\033[2~"; break;
        case KeyEvent.VK_DELETE: s = "\033[3~"; break;
        case KeyEvent.VK_END: s = "\033[4~"; break;
        case KeyEvent.VK_PAGE_UP: s = "\033[5~"; break;
        case KeyEvent.VK_PAGE_DOWN: s = "\033[6~"; break;
        default:
            // F1 to F4 send ESC O followed by P to S; for example, F3 gives ESC O R.
            if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F4) s = "\033O" + (char) ('P' + code - KeyEvent.VK_F1);
            else if (code >= KeyEvent.VK_F5 && code <= KeyEvent.VK_F12)
                s = "\033[" + new int[] {15, 17, 18, 19, 20, 21, 23, 24}[code - KeyEvent.VK_F5] + "~";
            else if (e.isControlDown () && !e.isAltDown () && code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z)
                s = String.valueOf ((char) (code - KeyEvent.VK_A + 1));
        }
        if (s != null) send (s);
    }

    protected void processMouseEvent (MouseEvent e) {
        super.processMouseEvent (e);
        if (e.getID () == MouseEvent.MOUSE_PRESSED) {
            requestFocus ();
            // A press takes focus and starts an empty selection at the cell under the mouse.
            selBegin = selEnd = cell (e);
            repaint ();
        }
    }

    protected void processMouseMotionEvent (MouseEvent e) {
        super.processMouseMotionEvent (e);
        // A drag extends the selection only when a press started one.
        if (e.getID () == MouseEvent.MOUSE_DRAGGED && selBegin != null) {
            selEnd = cell (e);
            repaint ();
        }
    }

    /** The buffer row (history, then screen) and column under the mouse. */
    private int[] cell (MouseEvent e) {
        // Cells are charWidth('@') wide. The column may reach columns, so a selection can end
        // after the last character; windowBase turns the window row into a buffer row.
        FontMetrics fm = getFontMetrics (font ());
        int row = Math.max (0, Math.min (rows - 1, (e.getY () - borderWidth) / fm.getHeight ()));
        int col = Math.max (0, Math.min (columns, (e.getX () - borderWidth) / fm.charWidth ('@')));
        return new int[] {windowBase + row, col};
    }

    private boolean selected (int row, int col) {
        if (selBegin == null) return false;
        // Orders the two ends so that a comes first.
        int[] a = before (selBegin, selEnd) ? selBegin : selEnd, b = a == selBegin ? selEnd : selBegin;
        // The first end is inclusive and the second exclusive.
        return (row > a[0] || (row == a[0] && col >= a[1])) && (row < b[0] || (row == b[0] && col < b[1]));
    }

    private static boolean before (int[] a, int[] b) {
        return a[0] < b[0] || (a[0] == b[0] && a[1] <= b[1]);
    }

    /** The selected text, its lines without trailing blanks; null when nothing is selected. */
    public synchronized String getSelection () {
        // A selection whose ends coincide counts as nothing selected.
        if (selBegin == null || (selBegin[0] == selEnd[0] && selBegin[1] == selEnd[1])) return null;
        int[] a = before (selBegin, selEnd) ? selBegin : selEnd, b = a == selBegin ? selEnd : selBegin;
        StringBuffer sb = new StringBuffer ();
        for (int row = a[0]; row <= b[0]; row++) {
            char[] line = bufferLine (row);
            // The end is clamped to the line's length because history rows can have another width
            // after a resize.
            int from = row == a[0] ? a[1] : 0, to = row == b[0] ? Math.min (b[1], line.length) : line.length;
            String s = from < to ? new String (line, from, to - from) : "";
            // Trailing blanks are trimmed and lines are joined with newlines, with none after the
            // last.
            sb.append (s.replaceAll (" +$", "")).append (row == b[0] ? "" : "\n");
        }
        return sb.toString ();
    }

    public void clearSelection () {
        selBegin = selEnd = null;
        repaint ();
    }

    private char[] bufferLine (int row) {
        // Buffer rows number the history first; buffer row h + r, where h is the history size, is
        // screen row r.
        return row < historyText.size () ? historyText.get (row) : text[row - historyText.size ()];
    }

    private int[] bufferAttrs (int row) {
        return row < historyAttrs.size () ? historyAttrs.get (row) : attrs[row - historyAttrs.size ()];
    }

    public void setScrollbar (JScrollBar bar) {
        scrollBar = bar;
        // Moving the scrollbar sets the top buffer row; updateScrollbar sets it back to the bottom
        // on each output or resize.
        bar.addAdjustmentListener (new AdjustmentListener () {
            public void adjustmentValueChanged (AdjustmentEvent e) {
                windowBase = e.getValue ();
                repaint ();
            }
        });
        updateScrollbar ();
    }

    /** Shows the bottom: the scrollbar's range is the history plus the screen. */
    private void updateScrollbar () {
        windowBase = historyText.size ();
        // With 100 history lines and 24 rows, the value is 100, the extent 24 and the maximum 124,
        // so the thumb sits at the bottom.
        if (scrollBar != null) scrollBar.setValues (windowBase, rows, 0, historyText.size () + rows);
    }

    public Dimension getPreferredSize () {
        FontMetrics fm = getFontMetrics (font ());
        return new Dimension (columns * fm.charWidth ('@') + 2 * borderWidth, rows * fm.getHeight () + 2 * borderWidth);
    }

    private Font font () {
        // Falls back to a 14-point monospaced font when the component has no font.
        return getFont () != null ? getFont () : new Font ("Monospaced", Font.PLAIN, 14);
    }

    /** Strategy 1 fits the screen to the component, 2 the font size. */
    private void fit () {
        Dimension d = getSize ();
        // Nothing is done when the area inside the border is empty or the size has not changed
        // since the last fit.
        if (d.width <= 2 * borderWidth || d.height <= 2 * borderWidth || d.equals (fittedSize)) return;
        fittedSize = d;
        int w = d.width - 2 * borderWidth, h = d.height - 2 * borderWidth;
        if (resizeStrategy == 1) {
            FontMetrics fm = getFontMetrics (font ());
            setScreenSize (Math.max (1, w / fm.charWidth ('@')), Math.max (1, h / fm.getHeight ()));
        }
        else if (resizeStrategy == 2) {
            Font f = font ();
            // Tries sizes from 40 down and keeps the first that fits; when none fits, the loop
            // ends with size 5.
            for (int size = 40; size > 4; size--) {
                f = new Font (font ().getName (), Font.PLAIN, size);
                FontMetrics fm = getFontMetrics (f);
                if (columns * fm.charWidth ('@') <= w && rows * fm.getHeight () <= h) break;
            }
            setFont (f);
        }
    }

    public void paint (Graphics g) {
        // Fits before drawing so that a resize takes effect on the next paint.
        fit ();
        draw (g, getForeground (), getBackground (), true);
    }

    /** Prints the screen, black on white unless color printing is set. */
    public void print (Graphics g) {
        if (colorPrinting) draw (g, getForeground (), getBackground (), false);
        else draw (g, Color.black, Color.white, false);
    }

    private synchronized void draw (Graphics g, Color foreground, Color background, boolean screen) {
        Font f = font ();
        FontMetrics fm = getFontMetrics (f);
        int cw = fm.charWidth ('@'), ch = fm.getHeight ();
        Dimension d = getSize ();
        g.setColor (background);
        g.fillRect (0, 0, d.width, d.height);
        // Cell colors are always used on screen, and in print only when color printing is set.
        boolean colors = screen || colorPrinting;
        for (int r = 0; r < rows; r++) {
            // The screen view starts at the scrolled window row; printing always takes the live
            // screen rows.
            int row = screen ? windowBase + r : historyText.size () + r;
            char[] line = bufferLine (row);
            int[] lineAttrs = bufferAttrs (row);
            // Also stops at the line's length, since history rows may be narrower than the screen.
            for (int c = 0; c < columns && c < line.length; c++) {
                int a = lineAttrs[c];
                Color fg = colors && color (a >> 4) != null ? color (a >> 4) : foreground;
                Color bg = colors ? color (a >> 8) : null;
                // Selection toggles inverse, so a selected reverse-video cell shows normal colors.
                boolean inverse = ((a & INVERSE) != 0) != (screen && selected (row, c));
                if (inverse) {
                    Color t = fg;
                    fg = bg == null ? background : bg;
                    bg = t;
                }
                // The cursor cell takes the cursor colors, overriding both attributes and
                // selection.
                if (screen && cursorVisible && row == historyText.size () + R && c == C) {
                    fg = cursorForeground;
                    bg = cursorBackground;
                }
                int x = borderWidth + c * cw, y = borderWidth + r * ch;
                // A null background leaves the fill from the start of the method showing.
                if (bg != null) {
                    g.setColor (bg);
                    g.fillRect (x, y, cw, ch);
                }
                if (line[c] != ' ') {
                    g.setFont ((a & BOLD) != 0 ? f.deriveFont (Font.BOLD) : f);
                    g.setColor (fg);
                    g.drawChars (line, c, 1, x, y + fm.getAscent ());
                }
                if ((a & UNDERLINE) != 0) {
                    g.setColor (fg);
                    // The underline is drawn one pixel below the baseline across the cell.
                    g.drawLine (x, y + fm.getAscent () + 1, x + cw - 1, y + fm.getAscent () + 1);
                }
            }
        }
        if (borderWidth > 0) {
            g.setColor (background);
            // Draws borderWidth nested 3D rectangles inward from the edge.
            for (int i = 0; i < borderWidth; i++) g.draw3DRect (i, i, d.width - 1 - 2 * i, d.height - 1 - 2 * i, borderRaised);
        }
    }
}
