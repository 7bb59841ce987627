/*
 * Lets the user pick four terminal colors (text, background, highlight text and highlight
 * background) and previews them before applying them. When built with a Configure, the frame
 * copies the current colors from its display and shows each one as a swatch icon on a button. Each
 * button opens a shared color chooser, and its OK result updates the pending color, the swatch and
 * the preview pane. Pending colors live only in this frame's fields until Accept writes them to
 * the display and calls its updateColor; Cancel or the title-bar close discards them, and Default
 * reloads the display's default colors.
 */
package gui.enhance;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The color buttons only get their swatches and listeners when the Configure constructor is used,
 * because only that constructor calls init.
 */
public class setColor extends JFrame {
	private Configure parent;

	private JPanel contentPane;
	private JButton textBtn, bgBtn, hlbgBtn, hltextBn, btnDefault, btnAccept,
			btnCancel;
	/**
	 * Pending colors edited in this frame; they reach the display only when Accept is pressed.
	 */
	public Color txtColor, bgColor, hltxtColor, hlbgColor;
	JDialog dialog;
	/**
	 * One chooser is reused by every button, so each opening first loads the matching pending
	 * color into it.
	 */
	private JColorChooser chooser;
	JTextPane previewPanel;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// A standalone launch uses the no-argument constructor, so parent stays null and the four
		// color buttons keep their placeholder text with no listeners.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					new setColor().setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public setColor() {
		// Fallback colors for a frame built without a Configure; the other constructor overwrites
		// them from the display.
		txtColor = Color.white;
		bgColor = Color.black;
		hltxtColor = Color.yellow;
		hlbgColor = Color.red;
		chooser = new JColorChooser();
		setResizable(false);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 611, 309);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		GridBagLayout gbl_contentPane = new GridBagLayout();
		// Column 0 holds the color buttons at a minimum of 241 pixels, and column 1, the preview,
		// takes all extra width through its weight of 1.0.
		gbl_contentPane.columnWidths = new int[] { 241, 0, 0 };
		gbl_contentPane.rowHeights = new int[] { 0, 0, 0 };
		gbl_contentPane.columnWeights = new double[] { 0.0, 1.0,
				Double.MIN_VALUE };
		gbl_contentPane.rowWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		contentPane.setLayout(gbl_contentPane);

		JPanel colorPanel = new JPanel();
		colorPanel.setBorder(new TitledBorder(null, "Colors Setting",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagLayout gbl_colorPanel = new GridBagLayout();
		gbl_colorPanel.columnWidths = new int[] { 83, 56, 0 };
		gbl_colorPanel.rowHeights = new int[] { 0, 0, 0, 0, 0 };
		gbl_colorPanel.columnWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
		gbl_colorPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0,
				Double.MIN_VALUE };
		colorPanel.setLayout(gbl_colorPanel);
		GridBagConstraints gbc_colorPanel = new GridBagConstraints();
		gbc_colorPanel.insets = new Insets(0, 0, 5, 5);
		gbc_colorPanel.fill = GridBagConstraints.BOTH;
		gbc_colorPanel.gridx = 0;
		gbc_colorPanel.gridy = 0;
		contentPane.add(colorPanel, gbc_colorPanel);

		JLabel textlb = new JLabel("Text color:");
		textlb.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_textlb = new GridBagConstraints();
		gbc_textlb.fill = GridBagConstraints.BOTH;
		gbc_textlb.anchor = GridBagConstraints.SOUTH;
		gbc_textlb.insets = new Insets(0, 10, 5, 5);
		gbc_textlb.gridx = 0;
		gbc_textlb.gridy = 0;
		colorPanel.add(textlb, gbc_textlb);

		// Placeholder text; initBtn replaces it with a color swatch icon.
		textBtn = new JButton("button");
		GridBagConstraints gbc_textBtn = new GridBagConstraints();
		gbc_textBtn.fill = GridBagConstraints.BOTH;
		gbc_textBtn.anchor = GridBagConstraints.SOUTH;
		gbc_textBtn.insets = new Insets(0, 0, 5, 5);
		gbc_textBtn.gridx = 1;
		gbc_textBtn.gridy = 0;
		colorPanel.add(textBtn, gbc_textBtn);

		JLabel bglb = new JLabel("Background color:");
		GridBagConstraints gbc_bglb = new GridBagConstraints();
		gbc_bglb.fill = GridBagConstraints.BOTH;
		gbc_bglb.anchor = GridBagConstraints.NORTH;
		gbc_bglb.insets = new Insets(5, 10, 5, 5);
		gbc_bglb.gridx = 0;
		gbc_bglb.gridy = 1;
		colorPanel.add(bglb, gbc_bglb);

		bgBtn = new JButton("button");
		GridBagConstraints gbc_bgBtn = new GridBagConstraints();
		gbc_bgBtn.fill = GridBagConstraints.HORIZONTAL;
		gbc_bgBtn.anchor = GridBagConstraints.NORTH;
		gbc_bgBtn.insets = new Insets(5, 0, 5, 5);
		gbc_bgBtn.gridx = 1;
		gbc_bgBtn.gridy = 1;
		colorPanel.add(bgBtn, gbc_bgBtn);

		JLabel hltextlb = new JLabel("Highlight Text color:");
		GridBagConstraints gbc_hltextlb = new GridBagConstraints();
		gbc_hltextlb.fill = GridBagConstraints.HORIZONTAL;
		gbc_hltextlb.anchor = GridBagConstraints.SOUTH;
		gbc_hltextlb.insets = new Insets(40, 10, 10, 5);
		gbc_hltextlb.gridx = 0;
		gbc_hltextlb.gridy = 2;
		colorPanel.add(hltextlb, gbc_hltextlb);

		hltextBn = new JButton("button");
		GridBagConstraints gbc_hltextBn = new GridBagConstraints();
		gbc_hltextBn.fill = GridBagConstraints.HORIZONTAL;
		gbc_hltextBn.anchor = GridBagConstraints.SOUTH;
		gbc_hltextBn.insets = new Insets(10, 0, 5, 5);
		gbc_hltextBn.gridx = 1;
		gbc_hltextBn.gridy = 2;
		colorPanel.add(hltextBn, gbc_hltextBn);

		JLabel hlbglb = new JLabel("Highlight Background color:");
		GridBagConstraints gbc_hlbglb = new GridBagConstraints();
		gbc_hlbglb.fill = GridBagConstraints.BOTH;
		gbc_hlbglb.anchor = GridBagConstraints.NORTH;
		gbc_hlbglb.insets = new Insets(5, 10, 5, 5);
		gbc_hlbglb.gridx = 0;
		gbc_hlbglb.gridy = 3;
		colorPanel.add(hlbglb, gbc_hlbglb);

		hlbgBtn = new JButton("button");
		GridBagConstraints gbc_hlbgBtn = new GridBagConstraints();
		gbc_hlbgBtn.insets = new Insets(5, 0, 5, 5);
		gbc_hlbgBtn.fill = GridBagConstraints.HORIZONTAL;
		gbc_hlbgBtn.anchor = GridBagConstraints.NORTH;
		gbc_hlbgBtn.gridx = 1;
		gbc_hlbgBtn.gridy = 3;
		colorPanel.add(hlbgBtn, gbc_hlbgBtn);

		JPanel previewPane = new JPanel();
		previewPane.setBorder(new TitledBorder(null, "Preview",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagLayout gbl_previewPane = new GridBagLayout();
		gbl_previewPane.columnWidths = new int[] { 0, 0 };
		gbl_previewPane.rowHeights = new int[] { 0, 0 };
		gbl_previewPane.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
		gbl_previewPane.rowWeights = new double[] { 1.0, Double.MIN_VALUE };
		previewPane.setLayout(gbl_previewPane);
		GridBagConstraints gbc_previewPane = new GridBagConstraints();
		gbc_previewPane.insets = new Insets(0, 0, 5, 0);
		gbc_previewPane.fill = GridBagConstraints.BOTH;
		gbc_previewPane.gridx = 1;
		gbc_previewPane.gridy = 0;
		contentPane.add(previewPane, gbc_previewPane);

		// Read-only text pane whose document updatePreview rewrites on every color change.
		previewPanel = new JTextPane();
		previewPanel.setFont(new Font(TerminalDisplay.getFontName(),
				Font.PLAIN, 14));
		previewPanel.setEditable(false);
		GridBagConstraints gbc_previewPanel = new GridBagConstraints();
		gbc_previewPanel.insets = new Insets(0, 5, 0, 5);
		gbc_previewPanel.fill = GridBagConstraints.BOTH;
		gbc_previewPanel.gridx = 0;
		gbc_previewPanel.gridy = 0;
		previewPane.add(previewPanel, gbc_previewPanel);

		JPanel buttonPanel = new JPanel();
		GridBagLayout gbl_buttonPanel = new GridBagLayout();
		gbl_buttonPanel.columnWidths = new int[] { 0, 0, 0, 0 };
		gbl_buttonPanel.rowHeights = new int[] { 0, 0 };
		gbl_buttonPanel.columnWeights = new double[] { 1.0, 1.0, 1.0,
				Double.MIN_VALUE };
		gbl_buttonPanel.rowWeights = new double[] { 1.0, Double.MIN_VALUE };
		buttonPanel.setLayout(gbl_buttonPanel);
		GridBagConstraints gbc_buttonPanel = new GridBagConstraints();
		// Spans both columns so the three action buttons sit below both the color panel and the
		// preview panel.
		gbc_buttonPanel.gridwidth = 2;
		gbc_buttonPanel.insets = new Insets(30, 0, 0, 5);
		gbc_buttonPanel.fill = GridBagConstraints.BOTH;
		gbc_buttonPanel.gridx = 0;
		gbc_buttonPanel.gridy = 1;
		contentPane.add(buttonPanel, gbc_buttonPanel);

		btnDefault = new JButton("Default");

		GridBagConstraints gbc_btnDefault = new GridBagConstraints();
		gbc_btnDefault.anchor = GridBagConstraints.EAST;
		gbc_btnDefault.insets = new Insets(0, 0, 0, 5);
		gbc_btnDefault.gridx = 0;
		gbc_btnDefault.gridy = 0;
		buttonPanel.add(btnDefault, gbc_btnDefault);

		btnAccept = new JButton("Accept");
		GridBagConstraints gbc_btnAccept = new GridBagConstraints();
		gbc_btnAccept.insets = new Insets(0, 0, 0, 5);
		gbc_btnAccept.gridx = 1;
		gbc_btnAccept.gridy = 0;
		buttonPanel.add(btnAccept, gbc_btnAccept);

		btnCancel = new JButton("Cancel");
		GridBagConstraints gbc_btnCancel = new GridBagConstraints();
		gbc_btnCancel.anchor = GridBagConstraints.WEST;
		gbc_btnCancel.gridx = 2;
		gbc_btnCancel.gridy = 0;
		buttonPanel.add(btnCancel, gbc_btnCancel);
		// Each button gets its own listener instance; the listener works out which button fired by
		// comparing the event source.
		btnAccept.addActionListener(new controlActionListener());
		btnDefault.addActionListener(new controlActionListener());
		btnCancel.addActionListener(new controlActionListener());
	}

	public setColor(Configure ref) {
		// Builds the widgets first, then loads colors through parent, which init needs to be set.
		this();
		parent = ref;
		init();
		setVisible(true);
	}

	/**
	 * Shows color c as a swatch instead of text; a null color is drawn as black, but the matching
	 * color field itself stays null. init calls this once per color button.
	 */
	public void initBtn(JButton btn, Color c) {
		if (c == null)
			c = Color.black;
		btn.setText(null);
		btn.setIcon(new myIcon(c));
		btn.setFocusPainted(false);
		btn.addActionListener(new colorSetActionListener());
	}

	/**
	 * Copies the display's current colors into the pending fields; parent and its display must
	 * already be set.
	 */
	public void initColors() {
		txtColor = parent.display.textColor;
		bgColor = parent.display.bgColor;
		hltxtColor = parent.display.highlightFg;
		hlbgColor = parent.display.highLightBg;
	}

	public void init() {
		initColors();
		initBtn(textBtn, txtColor);
		initBtn(bgBtn, bgColor);
		initBtn(hlbgBtn, hlbgColor);
		initBtn(hltextBn, hltxtColor);
		updatePreview();
		// Runs when the frame is disposed by Accept, Cancel or the title-bar close: it re-enables
		// the parent frame and hands focus back to the display's text pane.
		addWindowListener(new WindowAdapter() {

			public void windowClosed(WindowEvent arg0) {
				parent.parentFrame.setEnabled(true);
				parent.display.textPane.requestFocus();
			}
		});
	}

	/**
	 * Replaces the pending colors with the display's defaults without applying them, so Accept is
	 * still needed. The repaint redraws the swatch icons, whose colors setBtnColor changes without
	 * repainting anything.
	 */
	public void setDefault() {
		txtColor = parent.display.getDefaultTxtColor();
		bgColor = parent.display.getDefaultBgColor();
		hltxtColor = parent.display.getDefaultHighlightTxtColor();
		hlbgColor = parent.display.getDefaultHighlightBgColor();
		setBtnColor(textBtn, txtColor);
		setBtnColor(bgBtn, bgColor);
		setBtnColor(hlbgBtn, hlbgColor);
		setBtnColor(hltextBn, hltxtColor);
		updatePreview();
		repaint();
	}

	/**
	 * initBtn must already have given btn a myIcon, or the cast or the call fails. Only the icon's
	 * color changes, so the caller must repaint.
	 */
	public void setBtnColor(JButton btn, Color c) {
		((myIcon) btn.getIcon()).setColor(c);
	}

	/**
	 * Opens a non-modal chooser dialog for the button's color; the title stays empty if btn
	 * matches none of the four buttons.
	 */
	public void openColorChooser(final JButton btn) {
		String title = "";

		// A fresh preview panel replaces the chooser's preview each time the chooser is opened.
		PreviewPanel pan = new PreviewPanel();
		pan.setSize(pan.getPreferredSize());
		pan.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
		chooser.setPreviewPanel(pan);
		if (btn == textBtn) {
			title = "Set Text Color";
			chooser.setColor(txtColor);
		}
		if (btn == bgBtn) {
			title = "Set Background Color";
			chooser.setColor(bgColor);
		}
		if (btn == hltextBn) {
			title = "Set Highlight Text Color";
			chooser.setColor(hltxtColor);
		}
		if (btn == hlbgBtn) {
			title = "Set Highlight Background Color";
			chooser.setColor(hlbgColor);
		}
		// Runs only on OK: it writes the chosen color into the field that matches btn, then
		// updates that button's swatch and the preview. Cancel leaves every field unchanged.
		ActionListener OkListener = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (btn == textBtn)
					txtColor = chooser.getColor();
				if (btn == bgBtn)
					bgColor = chooser.getColor();
				if (btn == hltextBn)
					hltxtColor = chooser.getColor();
				if (btn == hlbgBtn)
					hlbgColor = chooser.getColor();

				setBtnColor(btn, chooser.getColor());
				updatePreview();

			}
		};
		// Because the dialog is non-modal, setVisible below returns at once, so the window
		// listener added after that call is registered before the user can close the dialog.
		final JDialog dialog = JColorChooser.createDialog(null, title, false, chooser,
				OkListener, null);
		// OK and Cancel only hide a created dialog; disposing it then is what closes it.
		dialog.addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				dialog.dispose();
			}
		});

		dialog.setVisible(true);
		// Closing the dialog disposes it, which fires windowClosed; this re-enables the frame that
		// colorSetActionListener disabled. Toggling always-on-top on and then off raises the
		// parent frame and then this frame above it, without leaving either one pinned on top.
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				parent.parentFrame.setAlwaysOnTop(true);
				setEnabled(true);
				requestFocus();
				setAlwaysOnTop(true);
				parent.parentFrame.setAlwaysOnTop(false);
				setAlwaysOnTop(false);

			}

		});

	}

	/**
	 * Rebuilds the preview text: the plain sample is inserted without attributes, so it takes the
	 * pane's foreground (txtColor) over its background (bgColor). The highlight sample carries
	 * explicit hltxtColor and hlbgColor attributes.
	 */
	public void updatePreview() {
		String txt1 = "Sample:\r\nThe quick brown fox jumps over a lazy dog.\r\n\r\n";
		String txt2 = "Highlight Sample:\r\nThe quick brown fox jumps over a lazy dog.";
		// The cast holds because a JTextPane's default document is a DefaultStyledDocument.
		DefaultStyledDocument doc = (DefaultStyledDocument) (previewPanel
				.getDocument());
		previewPanel.setBackground(bgColor);
		previewPanel.setForeground(txtColor);
		int len = doc.getLength();
		SimpleAttributeSet hlightAttr = new SimpleAttributeSet();
		StyleConstants.setForeground(hlightAttr, hltxtColor);
		StyleConstants.setBackground(hlightAttr, hlbgColor);
		try {
			// Clears the old samples first, so repeated updates replace the text rather than
			// append to it.
			doc.remove(0, len);
			doc.insertString(0, txt1, null);
			doc.insertString(doc.getLength(), txt2, hlightAttr);
		} catch (BadLocationException ex) {
			System.out.println("BadLocationException:" + ex);
		}

	}

	public static double max(double a, double b) {
		return (a < b ? b : a);
	}

	// scales each channel to 80%
	public static Color darken(Color c) {
		// Example: a red channel of 200 becomes 160, and 255 becomes 204 because the cast
		// truncates 204.0.
		int r = (int) max(c.getRed() * 0.8, 0);
		int g = (int) max(c.getGreen() * 0.8, 0);
		int b = (int) max(c.getBlue() * 0.8, 0);

		return new Color(r, g, b);
	}

	/**
	 * Shared by the four color buttons. Disabling this frame keeps the user from opening a second
	 * chooser or pressing Accept while the non-modal dialog is open; the dialog's windowClosed
	 * handler re-enables the frame.
	 */
	public class colorSetActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			setEnabled(false);
			openColorChooser((JButton) e.getSource());
		}

	}

	/**
	 * Chooser preview: a 300 by 100 swatch whose background follows this panel's foreground, which
	 * the color chooser sets to the selected color.
	 */
	class PreviewPanel extends JPanel {
		JPanel showPane;

		public PreviewPanel() {
			GridBagLayout gbl_contentPane = new GridBagLayout();
			gbl_contentPane.columnWidths = new int[] { 0, 0 };
			gbl_contentPane.rowHeights = new int[] { 0, 0 };
			gbl_contentPane.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
			gbl_contentPane.rowWeights = new double[] { 1.0, Double.MIN_VALUE };
			setLayout(gbl_contentPane);

			showPane = new JPanel();
			GridBagConstraints gbc_showPane = new GridBagConstraints();
			gbc_showPane.insets = new Insets(5, 5, 5, 5);
			gbc_showPane.fill = GridBagConstraints.BOTH;
			gbc_showPane.gridx = 0;
			gbc_showPane.gridy = 0;
			add(showPane, gbc_showPane);
			showPane.setPreferredSize(new Dimension(300, 100));
		}

		/**
		 * Copies the current foreground onto the swatch whenever the chooser repaints its preview.
		 */
		public void paint(Graphics g) {
			showPane.setBackground(getForeground());
		}
	}

	/**
	 * Fixed 32 by 14 swatch icon whose color can change, so setBtnColor can recolor a button
	 * without replacing its icon.
	 */
	public class myIcon extends ImageIcon {
		int width = 32;
		int height = 14;
		Color color = Color.black;

		myIcon() {
		}

		myIcon(Color color) {
			this();
			setColor(color);
		}

		public int getIconWidth() {
			return width;
		}

		public int getIconHeight() {
			return height;
		}

		public void setColor(Color c) {
			color = c;
		}

		/**
		 * Fills the swatch with its color, then outlines it in black with a 1.8-pixel stroke; the
		 * cast relies on Swing passing a Graphics2D.
		 */
		public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(color);
			g.fillRect(x, y, width, height);
			((Graphics2D) g).setStroke(new BasicStroke(1.8f));
			g.setColor(Color.black);
			g.drawRect(x, y, width, height);
		}
	}

	public class controlActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Default only reloads the pending colors and leaves the frame open.
			if (e.getSource() == btnDefault)
				setDefault();
			if (e.getSource() == btnAccept)
			{

				// Accept copies all four pending colors to the display and calls updateColor only
				// after all four are set. dispose then fires the frame's windowClosed handler.
				parent.display.bgColor = bgColor;
				parent.display.textColor = txtColor;
				parent.display.highLightBg = hlbgColor;
				parent.display.highlightFg = hltxtColor;
				parent.display.updateColor();
				dispose();

			}
			// Cancel discards the pending colors simply by not copying them back.
			if (e.getSource() == btnCancel)
				dispose();
		}

	}
}
