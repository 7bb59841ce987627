/*
 * Shows a terminal emulator's screen in a Swing styled document that also keeps the scrollback.
 * Output for one screen row is buffered column by column and then written into its document line
 * as runs of characters that share attributes. A batch of output follows a fixed order:
 * prepareStringInput fixes the starting line and row, then putChar and handleCharInput are called
 * for each character, and finishStringInput ends the batch. The shared counters currentLineInDoc,
 * lastUpdateLine, lastScreenRow and cursor link screen rows to document lines. On top of this sit
 * string highlighting that can put back the characters' original styling, a right-click menu,
 * resize handling that reports the new size to the session, and a caret drawn at a computed
 * offset.
 */
package gui.enhance;

import gui.Terminal;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.plaf.TextUI;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * A scroll pane that fills the panel and holds one JTextPane. The text pane's
 * DefaultStyledDocument holds one root element per terminal line, and all methods address lines by
 * their index in that root.
 */
public class TerminalDisplay extends JPanel {
	JScrollPane scrollPane;
	public JTextPane textPane;
	Terminal terminal;
	/**
	 * outToLog reads this, so logging needs a non-null Configure from the constructor.
	 */
	Configure configure = null;
	
	/**
	 * Index of the document line the emulator is writing to. It moves by screen-row deltas in
	 * handleCharInput and is decremented when docsLimit drops the first line.
	 */
	public int currentLineInDoc = 0;
	/**
	 * The document line that the pending characters in tmpLine belong to. outputUpdate writes to
	 * this line, not to currentLineInDoc.
	 */
	public int lastUpdateLine = 0;	
	
	/**
	 * The emulator screen row seen at the last call. It is the baseline for turning row changes
	 * into line moves.
	 */
	public int lastScreenRow = 0;
	public int consoleWidth = 80;
	public int consoleHeight = 24;
	/**
	 * Pixels kept free for the vertical scroll bar when sizes are computed.
	 */
	public int scrollBarWidth = 15;
	/**
	 * Column on the current line. putChar uses it as the index into tmpLine, so it must stay in
	 * the range 0 to consoleWidth - 1.
	 */
	public int cursor = 0;
	
	/**
	 * Highest line count docsLimit allows before it removes the first line. Only docsLimit reads
	 * it.
	 */
	private int limit = 10000;

	private JMenuItem copyItem;
	private JMenuItem pasteItem;
	private JMenuItem setHighlight;
	private JMenuItem removeHightlight;
	private JCheckBoxMenuItem controlAutoScroll;
	private JMenuItem clearScreen;
	public JPopupMenu pop;

	/**
	 * Both are set in initTextPanel, and each child of root is one line of text.
	 */
	DefaultStyledDocument docs;
	Element root;
	boolean autoScroll = true;
	
	/**
	 * Values above 0 turn on trace prints, and values above 3 also print every character in
	 * putChar.
	 */
	int debug = 0;

	/**
	 * Field initializers run before the constructor body, so these colours exist before
	 * initTextPanel applies them.
	 */
	Color  textColor = getDefaultTxtColor();
	Color  bgColor = getDefaultBgColor();
	Color  highLightBg = getDefaultHighlightBgColor();
	Color  highlightFg = getDefaultHighlightTxtColor();

	/**
	 * Buffer for one row, indexed by column, with its attributes in charAttributes and the pending
	 * columns marked in updateSets. All three are replaced together when the window is resized.
	 */
	char []tmpLine = new char[consoleWidth];
	SimpleAttributeSet []charAttributes  = new SimpleAttributeSet[consoleWidth];
	BitSet updateSets = new BitSet(consoleWidth);
	/**
	 * Maps each search string to its highlighter, in insertion order. handleHightlight reuses an
	 * entry when the same string is requested again.
	 */
	LinkedHashMap<String, MyHightlighter> allHightLighter = new LinkedHashMap();
	
	/**
	 * The document offset where MyCaret draws the cursor. setCaretPosition sets it, separate from
	 * the Swing caret's dot.
	 */
	public int caretPosition = 0;
	
	
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * Needs textPane to exist already, which is why the constructor calls it only after creating
	 * the pane. A JTextPane's default document is a DefaultStyledDocument, so the cast holds for
	 * that document.
	 */
	public void initTextPanel() {
		int w, h;
		int textpaneWidth, textpaneHeight;
		
		docs = (DefaultStyledDocument) textPane.getDocument();
		root = docs.getDefaultRootElement();
		
		List fontlist = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());

		// Takes the first of these families that is installed. If none is installed, fontName
		// keeps its current value, which starts as DEFAULT_FONT_NAME. Because fontName is static,
		// the choice is shared by every instance.
		for (String s: new String []{"Courier New", 
									"Consolas", 
									"Lucida Console", 
									}) {
			if (fontlist.indexOf(s) >= 0) {
				fontName = s; 
				break;
			}
		}
		
		textPane.setFont(new Font(fontName, Font.PLAIN, 14));
		FontMetrics fm = textPane.getFontMetrics(textPane.getFont());
		
		// The width of '@' is used as the cell width, which assumes a monospaced font.
		w = fm.charWidth('@');
		h = fm.getHeight();
		// For example, with w = 8, 80 columns and a 15-pixel bar, the width is 80 * 8 + 15 + 8 =
		// 663 pixels. The extra w leaves one spare column.
		textpaneWidth = consoleWidth * w + scrollBarWidth + w;
		textpaneHeight = consoleHeight * h;
		
		textPane.setPreferredSize(new Dimension(textpaneWidth, textpaneHeight));
		// keep the view scrolled to the bottom right corner when the pane resizes
		
		textPane.addComponentListener(new ComponentListener() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Rectangle(Point) builds a zero-size rectangle at the pane's bottom-right, so
				// scrolling to it brings that corner into view.
				if (autoScroll) {
					Rectangle rect = new Rectangle(
							new java.awt.Point(
							textPane.getWidth(), textPane.getHeight()));
					textPane.scrollRectToVisible(rect);
				}
			}

			@Override
			public void componentMoved(ComponentEvent e) {
			}

			@Override
			public void componentShown(ComponentEvent e) {
			}

			@Override
			public void componentHidden(ComponentEvent e) {
			}
		});

		textPane.setBackground(bgColor);
		textPane.setForeground(textColor);
		// MyCaret draws at caretPosition rather than at the caret's dot, so the visible cursor
		// follows the emulator.
		textPane.setCaret(new MyCaret());
		textPane.getCaret().setBlinkRate(500);
		textPane.setCaretColor(Color.white);
		
		textPane.setEditable(true);
		// Each key event goes to the emulator component and is then consumed. A consumed event
		// skips the pane's own key bindings, so typing does not edit the document directly.
		// Without a Terminal, no key listener is added.
		if (terminal != null) {
			textPane.addKeyListener(new KeyListener() {
				@Override
				public void keyTyped(KeyEvent e) {
					terminal.getTerminal().dispatchEvent(e);
					e.consume();
				}
	
				@Override
				public void keyPressed(KeyEvent e) {
					terminal.getTerminal().dispatchEvent(e);
					e.consume();
				}
	
				@Override
				public void keyReleased(KeyEvent e) {
					terminal.getTerminal().dispatchEvent(e);
					e.consume();
				}
	
			});
		}
		BuildPopupMenu();
	}
	
	/**
	 * Must be called separately from the constructor. It registers a resize listener on this panel
	 * that converts its pixel size into character cells and pushes the new size out. That listener
	 * dereferences terminal, so terminal must be non-null.
	 */
	public void enableTerminalWindowSizeAdjust() {
		this.addComponentListener(new ComponentListener() {
			public void componentResized(ComponentEvent e) {
				FontMetrics fm;
				int w, h;
				int tw, th;

				fm = textPane.getFontMetrics(textPane.getFont());
				
				w = fm.charWidth('@');
				h = fm.getHeight();
				
				// A bar narrower than scrollBarWidth, such as a hidden bar of width 0, has not yet
				// taken space from the pane, so that width is subtracted here. For example, (663 -
				// 15 - 8) / 8 = 80 columns.
				if (scrollPane.getVerticalScrollBar().getWidth() < scrollBarWidth) {
					th = (scrollPane.getViewport().getHeight()) / h;
					tw = (textPane.getBounds().width - scrollBarWidth - w) / w;
				}
				else {
					th = scrollPane.getViewport().getHeight() / h;
					tw = (textPane.getBounds().width - w) / w;
				}
				consoleHeight = th;
				consoleWidth = tw;
				// New arrays and a new BitSet replace the old ones, so any characters buffered but
				// not yet written by outputUpdate are discarded.
				tmpLine = new char[consoleWidth];
				charAttributes  = new SimpleAttributeSet[consoleWidth];
				updateSets = new BitSet(consoleWidth);

				// The new size is pushed to the emulator, the client and the remote session. A
				// session failure is only reported, and the local size is kept. The library waits
				// for a reply to window-change that servers do not send, so the request runs on a
				// thread of its own and the event thread goes on.
				terminal.getTerminal().setScreenSize(tw, th);
				terminal.client.setSize(tw, th);
				final int columns = tw, lines = th;
				Thread request = new Thread() {
					public void run() {
						try {
							terminal.session.requestWindowChange(columns, lines, 0, 0);
						}catch (Exception exception) {
							System.err.println("requestWindowChange failed");
						}
					}
				};
				// As a daemon, a request that never returns does not keep the JVM running.
				request.setDaemon(true);
				request.start();
			}

			public void componentMoved(ComponentEvent e) {
			}

			public void componentShown(ComponentEvent e) {
			}

			public void componentHidden(ComponentEvent e) {
			}
		});
		
	}
	public TerminalDisplay(Terminal term, Configure cfg) {
		terminal = term;
		configure = cfg;
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		// One grid cell whose weight is 1.0, so the scroll pane takes all the panel's space as it
		// grows.
		gridBagLayout.columnWidths = new int[] {0, 0};
		gridBagLayout.rowHeights = new int[] {0, 0};
		gridBagLayout.columnWeights = new double[] {1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[] {1.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);

		scrollPane = new JScrollPane();

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		add(scrollPane, gridBagConstraints);

		textPane = new JTextPane();
		scrollPane.setViewportView(textPane);
		
		initTextPanel();
	}
	
	public void docsLimit() {
		int n = getDocLineCount(); 
		
		if (n > limit) {
			if (debug > 0) {
				System.out.println("docsLimit");
			}
			clearlineAt(0);
			// the lines moved up by one, and so did the rows being written
			currentLineInDoc--;
			lastUpdateLine--;
		}
	} 
	
	/**
	 * An empty document still has one root element, so this is never below 1.
	 */
	public int getDocLineCount() {
		return root.getElementCount();
	}
	
	/**
	 * Drops every painted highlight at once. Each highlighter then restores its saved character
	 * attributes, going from the newest map entry to the oldest. Clearing the map last means a
	 * later search starts from a new highlighter at offset 0.
	 */
	public void RemoveAllHightlight() {
		DefaultHighlighter hl = (DefaultHighlighter)textPane.getHighlighter();
		MyHightlighter hightlighter = null;
		
		hl.removeAllHighlights();
		Object allhls[];

		
		allhls = allHightLighter.values().toArray();
		for (int i = allhls.length - 1; i >= 0; i--) {
			hightlighter = (MyHightlighter) allhls[i];
			hightlighter.RemoveHightlight();
			hightlighter = null;
		}
		allHightLighter.clear();
	}
	
	/**
	 * Writes back one saved attribute set per character, starting at start. Adjacent equal sets
	 * are merged into one setCharacterAttributes call that replaces everything. For example, attrs
	 * [A, A, B] at start 10 gives set(10, 2, A), then set(12, 1, B), and the final entry ends the
	 * loop.
	 */
	public void SetDocAttributs(int start, int len, ArrayList<SimpleAttributeSet> attrs) {
		SimpleAttributeSet a;
		int tl = 0;
		int s = start;
		
		if (debug > 0) {
			System.out.println("SetDocAttributs");
		}
		
		a = null; 
		for (int i = 0; i < len && i < attrs.size(); i++) {
			if (a == null) {
				a = attrs.get(0);
			}
			else {
				a = attrs.get(i);
			}
			tl++;
			
			if (i + 1 == attrs.size()) {
				docs.setCharacterAttributes(s, tl, a,	true);
				break;
			}
			else if (i + 1 == attrs.size() || !a.equals(attrs.get(i + 1))) {
				docs.setCharacterAttributes(s, tl, a,	true);
				s += tl;
				tl = 0;
			}
		}
	}
	
	/**
	 * Empties the document and the highlight records, but keeps the map keys. Each highlighter's
	 * lastOffset goes back to -1, so searching again starts from the top. lastScreenRow and cursor
	 * are not changed.
	 */
	public void clearAll() {
		
		try {
			docs.remove(0, docs.getLength());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// clear all hightlight line record
		
		for (MyHightlighter hightlighter: allHightLighter.values()) {
			hightlighter.clearAll();
		}

		currentLineInDoc = 0;
		lastUpdateLine = 0;
	}

	public void clearlineAt(int index) {
		Element elem = null;
		int start, len;
		
		if  (debug > 0) {
			System.out.println("clearElemAt");
		}
		
		elem = root.getElement(index);
		if (elem == null) {
			return;
		}
		
		start = elem.getStartOffset();
		len = elem.getEndOffset() - start;
		
		// the last line has no newline of its own, so take the preceding one instead
		if (root.getElementCount() == index + 1) { // last line
			start--;
		}
		try {
			docs.remove(start, len);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Unlike clearlineAt, the range always starts at the line's own start and is never shifted
	 * onto the preceding newline.
	 */
	public void eraseLineAt(int index) {
		Element elem = null;
		int start, len;
				
		if  (debug > 0) {
			System.out.println("eraseLineAt");
		}
		
		elem = root.getElement(index);
		if (elem == null) {
			return;
		}
		
		start = elem.getStartOffset();
		len = elem.getEndOffset() - start;
		try {
			docs.remove(start, len);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void ClearCurrentLine() {
			clearlineAt(currentLineInDoc);
	}
	
	/**
	 * Inserting a newline at the line's start pushes that line down, so an empty line takes its
	 * index. The index must name an existing line, because elem is used without a null check.
	 */
	public void InserLineAtLine(int line) {
		Element elem = root.getElement(line);
		try {
			docs.insertString(elem.getStartOffset(), "\n", null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	public void InserLineAfterLine(int line) {
		Element elem = null;
		
		int doclines = getDocLineCount();
		while (doclines - 1 < line) {
			InserLineAfterLine(doclines - 1);
			doclines = getDocLineCount();
		}
		
		elem = root.getElement(line);
		try {
			// Just before the line's own newline, so the new empty line lands right after line,
			// the last line included (its end offset is one past the document).
			docs.insertString(elem.getEndOffset() - 1, "\n", null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A newline at the very end adds one empty line at the bottom.
	 */
	public void LineInsert() {
		try {
			docs.insertString(docs.getLength(), "\n", null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		
	}
	public void CursorReset() {
		cursor = 0;
	}
	
	/**
	 * The caret colour is the bitwise complement of the background. For example, black 0xFF000000
	 * gives 0x00FFFFFF, and Color(int) makes that opaque white. The highlight foreground is then
	 * applied again to every recorded highlight.
	 */
	public void updateColor() {
		textPane.setBackground(bgColor);
		textPane.setForeground(textColor);
		textPane.setCaretColor(new Color(~ bgColor.getRGB()));
		
		StyleConstants.setForeground(new SimpleAttributeSet(), textColor);
	
		SetHighlightForground(highlightFg);
	}
	public void SetHighlightForground(Color c) {
		for (MyHightlighter hightlighter: allHightLighter.values()) {
			hightlighter.SetAllHighlightForground(c);
		}		
	}
	
	/**
	 * The offset is the line start plus cursor, with no limit to the line's length. If the line
	 * does not exist, caretPosition keeps its previous value.
	 */
	public void setCaretPosition() {
		Element elem;
		
		elem = textPane.getDocument().getDefaultRootElement().getElement(currentLineInDoc);
		if (elem != null) {
			caretPosition = elem.getStartOffset() + cursor;
		}
	}
	/**
	 * Overwrites the columns before the cursor with spaces, so the text after them keeps its
	 * columns, and pending columns [0, cursor) are dropped. For example, "hello\n" with cursor 3
	 * becomes "   lo\n". With cursor 10 on "ab\n", len is 3 and tlen is 2.
	 */
	public void ClearCursorToStartOfLine() {
		Element elem;
		
		if (debug > 0) {
			System.out.println("ClearCursorToStartOfLine");
		};
		
		updateSets.clear(0, cursor);
		try {
			elem = docs.getDefaultRootElement().getElement(currentLineInDoc);
			int start = elem.getStartOffset();
			int len = elem.getEndOffset() - start;
			int tlen =  cursor;
			if (len <= cursor) {
				tlen = len - 1; // leave the trailing '\n' in place
			}
			StringBuffer buffer = new StringBuffer();
			buffer.ensureCapacity(tlen);
			for (int i = 0; i < tlen; i++) {
				buffer.append(" ");
			}
			docs.replace(start, tlen, buffer.toString(), null);
			cursor = 0;
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Removes everything from document offset 0 up to the cursor on the current line, including
	 * all earlier lines and the scrollback. The second argument of remove is a length, and because
	 * matchStart is 0, end equals that length. For example, a line starting at 20 with cursor 4
	 * gives remove(0, 24).
	 */
	public void ClearBeginOfScreenToCursor() {
		int start, end, len;
		Element elem;
		
		if (debug > 0) {
			System.out.println("ClearBeginOfScreenToCursor");
		};
		
		try {
			elem = docs.getDefaultRootElement().getElement(currentLineInDoc);
			start = elem.getStartOffset();
			len = cursor;
			int matchStart = 0;
			end = matchStart + start + len;
			docs.remove(matchStart, end);
			
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	public void ClearCursorToEndOfScreen() {
		int start, end, len;
		
		Element elem;
		
		if (debug > 0) {
			System.out.println("ClearCursorToEndOfScreen");
		};
		
		// BitSet.clear(from, to) throws when from > to, so clearing happens only when pending bits
		// reach the cursor column.
		if (updateSets.length() > cursor) {
			updateSets.clear(cursor, updateSets.length());
		}
		try {
			Element root = docs.getDefaultRootElement();
			elem = root.getElement(currentLineInDoc);
			int s = elem.getStartOffset();
			// A cursor past the end of a short line starts at that line's end, not in the next line.
			start = s + Math.min(cursor, elem.getEndOffset() - 1 - s);
			end = root.getEndOffset();
			len = end - start;
			
			// - 1 keeps the final newline
			docs.remove(start, len - 1);
			
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For example, "hello\n" at 0 with cursor 2 gives start 2 and len 4, so 3 characters are
	 * removed and "he\n" is left. When the cursor is at or past the newline, len - 1 is zero or
	 * negative and remove does nothing.
	 */
	public void ClearCursorToEndOfLine() {
		Element elem;
		int start, len;
		
		if (debug > 0) {
			System.out.println("ClearCursorToEndOfLine");
		};

		if (updateSets.length() > cursor) {
			updateSets.clear(cursor, updateSets.length());
		}
		try {
			elem = docs.getDefaultRootElement().getElement(currentLineInDoc);
			if (elem == null) {
				return;
			}

			start = elem.getStartOffset();
			
			start = start + cursor;
			len = elem.getEndOffset() - start;

			// - 1 keeps the trailing newline
			docs.remove(start, len - 1);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes the whole line to the log, including its trailing newline, and only after logging has
	 * been started.
	 */
	public void outToLog(int line) {
		Element elem;
		int start, end;
		String s = null;
		
		if (configure.loggingStart == false) {
			return;
		}
		elem = root.getElement(line);
		if (elem == null) {
			return;
		}
		start = elem.getStartOffset();
		end = elem.getEndOffset();
		try {
			s = docs.getText(start, end - start);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (debug > 0) {
			System.out.print("write to log = " + s);
		}
		
		configure.writeToLog(s);
		s = null;
	}
	
	/**
	 * Stores into the row buffer only. The cursor is not advanced here, and nothing reaches the
	 * document until outputUpdate. attr should be non-null, because outputUpdate calls equals on
	 * the stored attributes.
	 */
	public void putChar(char s, SimpleAttributeSet attr) {
		if (debug > 3) {
			System.out.println("output= " + s + " line= " + currentLineInDoc + " cursor= " + cursor);
		}
		tmpLine[cursor] = s;
		charAttributes[cursor] = attr;
		updateSets.set(cursor);
	}
	
	public void SearchAndHighlightSelected() {
		String searchStr;

		searchStr = textPane.getSelectedText();
		if (searchStr != null) {
			handleHightlight(searchStr);
		}
	}
	
	/**
	 * Compares paragraphs by element identity, and only highlighters whose string occurs in the
	 * line's current text are asked to act.
	 */
	public void removeHighlightAtLine(int line) {
		Element elem;
		int start, end;
		String p = "";
		Element paragraph;
		
		if (debug > 0) {
			System.out.println("removeHighlightAtLine");
		}
		
		elem = docs.getDefaultRootElement().getElement(line);
		if (elem == null) {
			return;
		}
		paragraph = docs.getParagraphElement(elem.getStartOffset());
	
		start = paragraph.getStartOffset();
		end = paragraph.getEndOffset();
		
		try {
			p = docs.getText(start, end - start);
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		for (MyHightlighter hightlighter: allHightLighter.values()) {
			if (p.contains(hightlighter.str) ) {
				hightlighter.RemoveHightlight(paragraph);
			}
		}
	}

	/**
	 * Searches the line again for every highlighted string that occurs in it, so text newly
	 * written there gets highlighted.
	 */
	public void handleHighlightWhenUpdateLine(int line) {
		Element elem;
		int start, end;
		String p = "";
		Element paragraph;
		
		if (debug > 0) {
			System.out.println("handleHighlightWhenUpdateLine");
		}

		elem = docs.getDefaultRootElement().getElement(line);
		if (elem == null) {
			return;
		}
		paragraph = docs.getParagraphElement(elem.getStartOffset());
		
		start = paragraph.getStartOffset();
		end = paragraph.getEndOffset();
		
		try {
			p = docs.getText(start, end - start);
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		for (MyHightlighter hightlighter: allHightLighter.values()) {
			if (p.contains(hightlighter.str) ) {
				hightlighter.handleHightlightAtElement(paragraph);
			}
		}
	}

	/**
	 * Keeps one highlighter per distinct string. A repeated request reuses it and searches on from
	 * its lastOffset, so only text past the previous search end is newly highlighted.
	 */
	public void handleHightlight(String str) {
		MyHightlighter hightlighter = null;
		
		if (allHightLighter.containsKey(str)) {
			hightlighter = allHightLighter.get(str);
		} else {
			hightlighter = new MyHightlighter(str);
			allHightLighter.put(str, hightlighter);
		}
		hightlighter.handleHightlight(str);
		hightlighter = null;
	}

	public void DisplaySetForground(Color color) {
		textPane.setForeground(color);
	}
	
	/**
	 * Starts a batch. The current line loses its highlights because it is about to be rewritten,
	 * it becomes the write target, and l becomes the baseline row.
	 */
	public void prepareStringInput(int l) {
		removeHighlightAtLine(currentLineInDoc);
		lastUpdateLine = currentLineInDoc;
		lastScreenRow = l;
	}
	
	/**
	 * When the row changes, the order matters. lineLimitCheck makes the new line exist, and
	 * outputUpdate writes the pending columns to the old line. Then highlights are redone on the
	 * old line and cleared on the new one, and the old line is logged. Only after all that does
	 * lastUpdateLine move, since moving it earlier would send the buffered text to the wrong line.
	 */
	public void handleCharInput(int line, int c) {
		// Screen rows are tracked as a delta from lastScreenRow, the row seen at the last call. For
		// example, with lastScreenRow = 5 and line = 7, currentLineInDoc moves down by 2 and
		// lastScreenRow becomes 7.
		currentLineInDoc = currentLineInDoc + (line - lastScreenRow);
		lastScreenRow = line;
		cursor = c;
		
		if (currentLineInDoc < 0) {
			currentLineInDoc = 0;
		}
			
		if (lastUpdateLine != (currentLineInDoc)) {
			lineLimitCheck();
			outputUpdate();
			
			removeHighlightAtLine(lastUpdateLine);
			handleHighlightWhenUpdateLine(lastUpdateLine);
			removeHighlightAtLine(currentLineInDoc);
			outToLog(lastUpdateLine);
			lastUpdateLine = currentLineInDoc;
		}
	}
	
	/**
	 * Writes the pending columns into lastUpdateLine. m is the line's text length without its
	 * newline. If the line is missing, the method returns and the pending bits stay set.
	 */
	public void outputUpdate() {
		int i = -1;
		int v = -1;
		int runStart;
		int start, end;
		Element elem;
		int m;
		int len;
		SimpleAttributeSet current;
		
		len = updateSets.length();
	
		elem = root.getElement(lastUpdateLine);
		if (elem == null) {
			return;
		}
		
		start = elem.getStartOffset();
		end = elem.getEndOffset();	
		
		m = end - start - 1;
		// If no column is pending, i is -1 and the loop below is skipped.
		i = updateSets.nextSetBit(0);
		current = null;
		runStart = i;
		
		
		try {
			// pad the line with spaces up to the highest updated column
			StringBuffer spaceb = new StringBuffer();
			// BitSet.length() is the highest pending column plus one. For example, with "ab\n" (m
			// = 2) and column 5 pending, len is 6, so 4 spaces go before the newline and column 5
			// then exists.
			if (m < len) {
				m = len - m;
				while (m-- > 0) {
					spaceb.append(" ");
				}
				docs.insertString(end - 1, spaceb.toString(), null);
			}
			StringBuffer buffer = new StringBuffer();
	
			while (i != -1) {
				v = updateSets.nextSetBit(i + 1);
				current = charAttributes[i];
				
				buffer.append(tmpLine[i]);
				// write out each run of adjacent characters sharing the same attributes
				if (v == -1 || 
						(v - i) > 1 || 
						(!current.equals(charAttributes[v]))) {
					// replace overwrites exactly as many characters as it inserts, so the line
					// length stays the same. For example, columns 0 and 1 with attribute A become
					// one replace at offset 0 of length 2, and the gap at column 2 starts a new
					// run at column 3.
					docs.replace(start + runStart, buffer.length(), buffer.toString(), current);
					runStart = v;
					i = v;
					buffer = new StringBuffer();
					continue;
				}
				i = v;
			}
		} catch (Exception e) {
			System.out.println("index = " + i);
			e.printStackTrace();
		}
		
		// Runs after the try block, so the pending bits are cleared even when a write failed.
		updateSets.clear();
	}
	
	/**
	 * Appends empty lines at the end until currentLineInDoc exists. For example, with 5 lines and
	 * currentLineInDoc 7, three newlines make 8 lines.
	 */
	public void lineLimitCheck() {
		while (currentLineInDoc > getDocLineCount() - 1) {
			LineInsert();
		}
	}
	
	/**
	 * Ends a batch. After prepareStringInput or a row change, lastUpdateLine equals
	 * currentLineInDoc, so the flush goes to the current line.
	 */
	public void finishStringInput() {
		
		setCaretPosition();
		
		// prepare to output string in to display
		outputUpdate();	
		
		// handle hightlight changes
		handleHighlightWhenUpdateLine(currentLineInDoc);
		
	}
	
	/**
	 * Every item gets its own menuListener, and the listener picks the action by comparing the
	 * event source with these fields. A right-click refreshes which items are enabled before the
	 * menu is shown.
	 */
	public void BuildPopupMenu() {
		pop = new JPopupMenu();
		copyItem = new JMenuItem("Copy");
		pasteItem = new JMenuItem("Paste");
		setHighlight = new JMenuItem("Hightlight Selected");
		removeHightlight = new JMenuItem("Hightlight Clean");
		controlAutoScroll = new JCheckBoxMenuItem("Auto Scroll");
		controlAutoScroll.setSelected(autoScroll);
		clearScreen = new JMenuItem("Clear Screen");

		pop.add(copyItem);
		pop.add(pasteItem);
		pop.addSeparator();
		pop.add(setHighlight);
		pop.add(removeHightlight);
		pop.addSeparator();
		pop.add(controlAutoScroll);
		pop.addSeparator();
		pop.add(clearScreen);
	
		copyItem.addActionListener(new menuListener());
		pasteItem.addActionListener(new menuListener());
		textPane.add(pop);

		setHighlight.addActionListener(new menuListener());
		removeHightlight.addActionListener(new menuListener());
		controlAutoScroll.addActionListener(new menuListener());
		clearScreen.addActionListener(new menuListener());
	
		
		textPane.addMouseListener(new MouseAdapter() {
			public void mouseClicked(final MouseEvent p1) {
				if (p1.getButton() == MouseEvent.BUTTON3) {
					controlPopMeumItem();
					pop.show(textPane, p1.getX(), p1.getY());
				}
			}
		});
	}
	
	class menuListener implements ActionListener {
		public void actionPerformed(final ActionEvent p1) {
			if (p1.getSource() == copyItem) {
				Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
				copy(clip);
			}
			if (p1.getSource() == pasteItem) {
				Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
				paste(clip);

			}
			if (p1.getSource() == setHighlight) {
				SearchAndHighlightSelected();
			}
			if (p1.getSource() == removeHightlight) {
				RemoveAllHightlight();
			}
			if (p1.getSource() == controlAutoScroll) {
				autoScroll = controlAutoScroll.isSelected();
			}
			
			if (p1.getSource() == clearScreen) {
				clearAll();
			}
		}
	}
	
	/**
	 * Copy and highlight need a selection, and paste needs some clipboard contents.
	 */
	public void controlPopMeumItem() {
		if (textPane.getSelectedText() == null) {
			copyItem.setEnabled(false);
			setHighlight.setEnabled(false);			
		}
		else {
			copyItem.setEnabled(true);			
			setHighlight.setEnabled(true);
		}

		Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		if (clip == null || clip.getContents(null) == null) {
			pasteItem.setEnabled(false);
		}
		else {
			pasteItem.setEnabled(true);
		}
	}
	
	public void copy(Clipboard clip) {
		Transferable tf;
		String textContent = textPane.getSelectedText();

		if (textContent == null) {
			return;
		}
		
		tf = new StringSelection(textContent);
		clip.setContents(tf, null);
	}
	
	/**
	 * Each default colour is a base AWT colour passed through setColor.darken. The field
	 * initializers call these while the instance is being built.
	 */
	public Color getDefaultTxtColor() {
		return setColor.darken(Color.white);
	}
	public Color getDefaultBgColor() {
		return setColor.darken(Color.black);
	}
	
	public Color getDefaultHighlightTxtColor() {
		return  setColor.darken(Color.yellow);
	}
	public Color getDefaultHighlightBgColor() {
		return  setColor.darken(Color.red);
	}
	
	/**
	 * Hands the clipboard to the Terminal only when it has contents.
	 */
	public void paste(Clipboard clip) {
		if (clip == null) {
			return;
		}
		if (clip.getContents(null) == null) {
			return;
		}
		terminal.paste(clip);
	}
	
	public static final String DEFAULT_FONT_NAME = "Monospaced";

	private static String fontName = DEFAULT_FONT_NAME;
	
	public static String getFontName() {
		return fontName;
	}

	//
	// class for maintain hightlighted text
	//
	class MyHightlighter {
		/**
		 * The document offset where the next search for str begins, with -1 meaning the start of
		 * the document. SaveHigthlightContent moves it to the end of each match.
		 */
		int lastOffset = -1;
		int strLength = 0;
		String str; 

		/**
		 * One record per highlighted occurrence, used later to remove it and to restore the
		 * original styling.
		 */
		ArrayList<HightlightContent> highlightContent = new ArrayList<MyHightlighter.HightlightContent>();  
		
		MyHightlighter(String s) {
			str = new String(s);
		}
		
		/**
		 * getColor and paintLayer read the outer highLightBg on every call and ignore the colour
		 * given to the constructor, so a colour change shows at the next repaint.
		 */
		class MyHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter{
			public MyHighlightPainter(Color c) {
				super(c);
			}

			@Override
			public Color getColor() {
				return highLightBg;
			}

			@Override
			public Shape paintLayer(Graphics g, int offs0, int offs1,
					Shape bounds, JTextComponent c, View view) {
				Color color = highLightBg;

				if (color == null) {
					g.setColor(c.getSelectionColor());
				}
				else {
					g.setColor(color);
				}
				// A highlight that covers the whole view fills its full allocation. Otherwise only
				// the rectangle of the range, taken from modelToView, is filled.
				if (offs0 == view.getStartOffset() && offs1 == view.getEndOffset()) {
					Rectangle alloc;
					if (bounds instanceof Rectangle) {
						alloc = (Rectangle)bounds;
					} else {
						alloc = bounds.getBounds();
					}
					g.fillRect(alloc.x, alloc.y, alloc.width, alloc.height);
					return alloc;
				} else {
					// Should only render part of the view.
					try {
						// --- determine locations ---
						Shape shape = view.modelToView(offs0, Position.Bias.Forward, 
								offs1,Position.Bias.Backward, 
								bounds);
						Rectangle r = (shape instanceof Rectangle) ?
								(Rectangle)shape : shape.getBounds();
								System.out.println("paint 222222222222");
								g.fillRect(r.x, r.y, r.width, r.height);
								return r;
					} catch (BadLocationException e) {
						// can't render
					}
				}
				// Only if exception
				return null;
			}
		}
		
		
		/**
		 * One occurrence: its paragraph, the absolute offset at record time, the offset inside the
		 * paragraph used to find it again after text moves, its length, one saved attribute set
		 * per character, and the tag from the highlighter.
		 */
		class HightlightContent {
			int offsetInElem;
			int offsetInDoc;
			int length;
			Element element;
			ArrayList<SimpleAttributeSet> attributs;
			Object HighlightEntry = null;
			HightlightContent(Element e, int d, int ofs, int l) {
				element = e;
				offsetInElem = ofs;
				offsetInDoc = d;
				length = l;
			}
			public boolean isValid() {
				if (element == null) {
					return false;
				}

				return true;
			}
			
			/**
			 * The start is taken from the element's current offset, so it follows the line if the
			 * line has moved. The last argument, true, replaces all the characters' attributes
			 * with only this foreground.
			 */
			public void setCharacterForground(Color c) {
				int start = element.getStartOffset() + offsetInElem;
				DefaultStyledDocument docs = (DefaultStyledDocument)textPane.getDocument();
				SimpleAttributeSet attr = new SimpleAttributeSet();
				StyleConstants.setForeground(attr, c);
				docs.setCharacterAttributes(start, length, attr, true);
			}
		}
		
		/**
		 * Forgets the records without touching the document, and resets lastOffset so the next
		 * search starts at offset 0.
		 */
		public void clearAll() {
			highlightContent.clear();
			lastOffset = -1;
		}
		
		public void SetAllHighlightForground(Color color) {
			for (int i = 0; highlightContent != null && i < highlightContent.size(); i++) {
				HightlightContent hightContent = highlightContent.get(i);
				if (hightContent.isValid() == false) {
					continue;
				}
				hightContent.setCharacterForground(color);
			}
		}
		
		// highlight [start, end) and record it so it can be cleared later
		public void SetHightlight(int start, int end) {
			DefaultHighlighter hl = (DefaultHighlighter)textPane.getHighlighter();
			MyHighlightPainter painter = new MyHighlightPainter(highLightBg);
			Object entry = null;
			if (debug > 0) {
				System.out.println("SetHightlight");
			}
			// Attributes are saved before setCharacterForground runs, so the saved list holds the
			// characters' own styling that RemoveHightlight later restores.
			try {
				// add highlight
				entry = hl.addHighlight(start, end, painter);
				// save highlight content
				SaveHigthlightContent(start, end, entry);
				if (debug > 0) {
					System.out.println("SetHightlight Text = " + docs.getText(start, end - start));
				}
				// set character foreground
				setCharacterForground(start, end, highlightFg);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * saveHigthlightContent.
		 * 
		 * @param from  start offset.
		 * @param to end offset
		 */
		public void SaveHigthlightContent(int from, int to, Object highlightEntry) {
			// Copies the attributes of each character in [from, to), one entry per offset. For
			// example, a match at 45 to 48 on a line starting at 40 stores 3 sets, offsetInDoc 45
			// and offsetInElem 5. lastOffset = to makes a continued search begin after this match.
			Element elem = null;
			AbstractDocument.AbstractElement aelem = null;
			SimpleAttributeSet tmp = null;
			SimpleAttributeSet a = null;
			int currentOffset;
			ArrayList<SimpleAttributeSet> attributs = new ArrayList<SimpleAttributeSet>();
			
			elem = docs.getParagraphElement(from);

			if (debug > 0) {
				System.out.println("SaveHigthlightContent");
			}
			
			// process attribute
			tmp = null;
			
			for (currentOffset = from; currentOffset < to; currentOffset++) {
				// save char attribute
	
				aelem = (AbstractDocument.AbstractElement) docs.getCharacterElement(currentOffset);
				SimpleAttributeSet attr = new SimpleAttributeSet(aelem.copyAttributes());
				tmp = a; 
				a = attr;
				if (tmp == null || !tmp.equals(a)) {
					tmp = a;
				}
				attributs.add(tmp);
			}
			
			// save highlight position for future restore
			HightlightContent hightlightContent = 
					new HightlightContent(elem, 
							from, 
							from - elem.getStartOffset(), 
							to - from);
			hightlightContent.attributs = attributs;
			hightlightContent.HighlightEntry = highlightEntry;
			highlightContent.add(hightlightContent);

			lastOffset = to;
			strLength = lastOffset - from;
		}
		
		/**
		 * For records on this paragraph, the text is checked first at the saved offset and then at
		 * the paragraph start plus offsetInElem. If neither still equals str, the method returns
		 * and the remaining records are kept. A match removes the painted entry, restores the
		 * attributes and drops the record.
		 */
		public void RemoveHightlight(Element paragraphElement) {
			Iterator<HightlightContent> iterator = null;
			HightlightContent currentElement;
			iterator = highlightContent.iterator();
			
			while (iterator.hasNext()) {
				currentElement = iterator.next();
				if (currentElement == null) {
					break;
				}
				if ( currentElement.element == paragraphElement) {
					int start, len;
					start = currentElement.offsetInDoc;
					len = currentElement.length;
					try {
						String t = textPane.getText(start, len);
						if (str.equals(t)) {
						}
						else {
							// paragraph changed, locate the text again from the element start
							if (currentElement.element == null) {
								return;
							}
							start = currentElement.element.getStartOffset() + currentElement.offsetInElem;
							t = textPane.getText(start, currentElement.length);
							if (str.equals(t)) {
							}
							else {
								return;
							}
						}
						DefaultHighlighter hl = (DefaultHighlighter)textPane.getHighlighter();
						hl.removeHighlight(currentElement.HighlightEntry);
						// restore character attr to document
						SetDocAttributs(start, len, currentElement.attributs);
						highlightContent.remove(currentElement);
						// The list was changed outside the iterator, so a new iterator is needed
						// to avoid ConcurrentModificationException. The scan then starts again
						// from the first record.
						iterator = highlightContent.iterator();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		/**
		 * Restores the saved character attributes of all recorded highlights.
		 */
		public void RemoveHightlight() {
			// Only restores the saved attributes. Painted entries and records are left in place,
			// and RemoveAllHightlight clears those itself.
			HightlightContent currentElement;
			
			for (int i = 0; highlightContent != null && i < highlightContent.size(); i++) {
				currentElement = highlightContent.get(i);
				int start, len;
				start = currentElement.offsetInDoc;
				len = currentElement.length;
				// Stops at the first record that would reach past the current document length.
				if ((start + len) > docs.getLength()) {
					break;
				}
				try {
					String t = textPane.getText(start, len);
					if (str.equals(t)) {
					}
					else {
						// paragraph changed, locate the text again from the element start
						if (currentElement.element == null) {
							return;
						}
				
						start = currentElement.element.getStartOffset() + currentElement.offsetInElem;
						t = textPane.getText(start, currentElement.length);
						if (str.equals(t)) {
						}
						else {
							return;
						}
					}
					System.out.println("clear hightlight= " + docs.getText(start, 
							len));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// restore character attr to document
					SetDocAttributs(start, len, currentElement.attributs);
				}
		}
		
		/**
		 * The last argument, false, merges the foreground and bold into the characters' existing
		 * attributes.
		 */
		public void setCharacterForground(int start, int end, Color c) {
			if (debug > 0) {
				System.out.println("setCharacterForground");
			}
			DefaultStyledDocument docs = (DefaultStyledDocument)textPane.getDocument();
			SimpleAttributeSet attr = new SimpleAttributeSet();
			StyleConstants.setForeground(attr, c);
			StyleConstants.setBold(attr, true);
			try {
				docs.setCharacterAttributes(start, end - start, attr, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Setting partial return to false makes getText fill the segment with the whole requested
		 * range. Matches do not overlap, because each search resumes after the previous match.
		 */
		public void handleHightlight(String s) {
			DefaultStyledDocument docs = (DefaultStyledDocument)textPane.getDocument();
			int foundIdx = -1;
			int nextOffset = -1;
			Segment segment = new Segment();
			segment.setPartialReturn(false);

			if (debug > 0) {
				System.out.println("handleHightlight");
			}
			
			// For example, with the document "abab ab", s = "ab" and lastOffset -1, matches are
			// found at 0, 2 and 5, and lastOffset ends at 7, the document length.
			int start = lastOffset == -1 ? 0 : lastOffset;
			int len = docs.getLength() - start;
			
			try {
				
				foundIdx = -1;
				
				while (len > 0) {	 
					docs.getText(start, len, segment );
					foundIdx = segment.toString().indexOf(s);	
					if (foundIdx == -1) {
						lastOffset = start + len;
						
						break;
					}
					
					nextOffset = start + foundIdx;
					start = nextOffset + s.length();
					len = docs.getLength() - start;
					SetHightlight(nextOffset, nextOffset + s.length());	
					lastOffset = nextOffset + s.length();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Works like handleHightlight but is limited to one paragraph and starts at its beginning.
		 * It changes lastOffset only through SaveHigthlightContent.
		 */
		public void handleHightlightAtElement(Element paragraph) {
			DefaultStyledDocument docs = (DefaultStyledDocument)textPane.getDocument();
			int foundIdx = -1;
			int nextOffset = -1;
			int start = paragraph.getStartOffset();
			int end = paragraph.getEndOffset();
			int len = end - start;
			Segment segment = new Segment();
			segment.setPartialReturn(false);
			if (debug > 0) {
				System.out.println("handleHightlightAtElement");
			}
			
			try {
				foundIdx = -1;
				while (len > 0) {
					docs.getText(start, len, segment );
					// Each search covers only the rest of the paragraph.
					foundIdx = segment.toString().indexOf(str);	
					if (foundIdx == -1) {
						break;
					}
				
					nextOffset = start + foundIdx;
					// len is measured to the paragraph's end, so the loop stops when the rest of
					// the paragraph is used up.
					start = nextOffset + str.length();
					len = end - start;
					SetHightlight(nextOffset, nextOffset + str.length());	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Draws a 2-pixel bar at the outer caretPosition instead of at the caret's own dot.
	 */
	public class MyCaret extends DefaultCaret {
		JTextComponent component;
		private int [] flagXPoints = new int[3];
	    private int [] flagYPoints = new int[3];
	    
	    boolean dotLTR = true;
	    
	    MyCaret() {
        }
	     
	    public void install(JTextComponent c) {
	        super.install(c);
	        component = c;
	    }
	    
	 
	    public void paint(Graphics g) {
	        if(isVisible()) {
	            try {
	                TextUI mapper = component.getUI();
	                Rectangle r = mapper.modelToView(component, caretPosition, getDotBias());
	                if (r == null || ((r.width == 0) && (r.height == 0))) {
	                    return;
	                }
	                // damage marks the caret area for repaint, so blinking erases and redraws it.
	                damage(r);
	               
	                g.setColor(component.getCaretColor());
	                int paintWidth = 2;
	                // Moving left by half the width centres the bar on the character boundary.
	                r.x -= paintWidth >> 1;
	                g.fillRect(r.x, r.y, paintWidth, r.height);
	                
	                // see if we should paint a flag to indicate the bias
	                // of the caret.

	                Document doc = component.getDocument();
	                
	                if (doc instanceof AbstractDocument) {
	                    Element bidi = ((AbstractDocument)doc).getBidiRootElement();
	                    // A bidi root with more than one element means the text mixes directions,
	                    // and only then is the direction flag drawn.
	                    if (bidi != null && bidi.getElementCount() > 1) {
	                        // there are multiple directions present.
	                
	                        flagXPoints[0] = r.x + ((dotLTR) ? paintWidth : 0);
	                        flagYPoints[0] = r.y;
	                
	                        flagXPoints[1] = flagXPoints[0];
	                        flagYPoints[1] = flagYPoints[0] + 4;
	                
	                        flagXPoints[2] = flagXPoints[0] + ((dotLTR) ? 4 : -4);
	                        flagYPoints[2] = flagYPoints[0];
	                        g.fillPolygon(flagXPoints, flagYPoints, 3);
	                    }
	                }
	            } catch (BadLocationException e) {
	                // can't render
	            }
	        }
	    }
	}
}
