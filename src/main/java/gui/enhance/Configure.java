/*
 * Builds the terminal window's File and Options menus and a log settings dialog, and copies
 * terminal output into a chosen log file. Menu actions open the dialog, start or stop logging,
 * open a color dialog or reconnect through the shell client. The dialog holds its own path and
 * append flag; when it closes, a window listener calls checkConfirm, which copies them into the
 * menu only if Apply succeeded and re-enables the parent frame that was disabled while the dialog
 * was open. Starting a log checks that the file exists and can be locked, opens an appending
 * stream into the shared logFile, and sets loggingStart, which both writeToLog and pressApply
 * read.
 */
package gui.enhance;

import applet.SwingShell;

import gui.Terminal;
import gui.vt320;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.PopupMenu;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

public class Configure {

	/**
	 * Set only by the no-argument constructor; pressApply uses it as the parent of its error
	 * dialog, where a null parent is accepted by JOptionPane.
	 */
	LogOption logOptionWin;
	MyMenu myMenu;

	SwingShell client; 


	/**
	 * Must be set through setDisplay before a log dialog closes, because checkConfirm focuses its
	 * textPane.
	 */
	public TerminalDisplay display;

	/**
	 * Assigned by the MyMenu constructor, not by Configure's own constructors; it receives the
	 * menu bar and is disabled while an option dialog is open.
	 */
	public JFrame parentFrame;

	/**
	 * Shared by startLog, the Log Session toggle and writeToLog; while loggingStart is true,
	 * writes go through and Apply in the log dialog is refused.
	 */
	public FileOutputStream logFile;
	public boolean loggingStart = false;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds the standalone dialog on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					new Configure();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Opens only the log dialog, with an empty path, append mode, and no terminal or menu, so no
	 * listener copies its result anywhere.
	 */
	public Configure() {

		

		logOptionWin = new LogOption("", true, null, null);
		logOptionWin.setVisible(true);

	}

	/**
	 * Creating MyMenu installs the menus on the frame; the client is kept for Reconnect.
	 */
	public Configure(JFrame frame, SwingShell client,Terminal term) {
		myMenu = new MyMenu(term.getTerminal(), frame );

		this.client = client;

	}


	public void setDisplay(TerminalDisplay display) {

		this.display = display;

	}


	/**
	 * Reports whether another holder has the file by trying an exclusive lock through a read-write
	 * channel, showing an error dialog and returning true when no lock is obtained. Opening in rw
	 * mode would create a missing file, which is why isLogFileValid checks existence first.
	 */
	public boolean isFileInUse(File file){

		RandomAccessFile raf = null;
		FileLock fl = null;

		//try to lock the file through its channel
		try{
			raf = new RandomAccessFile(file, "rw");

			// tryLock returns null when another process holds the lock and throws
			// OverlappingFileLockException when this JVM already holds an overlapping one; both
			// cases leave fl null.
			fl = raf.getChannel().tryLock();
		}
		catch(Exception e)
		{
			System.out.println(" lock error");
			e.printStackTrace();
		}

		// release the file, whether the lock was had or not
		if(raf != null)
			try {
				// Closing the file also releases any lock just taken, so the check leaves nothing
				// held.
				raf.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		if(fl == null )
		{
			JOptionPane.showMessageDialog(null, "The process cannot access the log file because it is being used by another process.", "Error", JOptionPane.ERROR_MESSAGE);
			return true; 
		}

		return false;
	}


	/**
	 * the API method of writing the terminal display output into the file from other classes
	 */
	public void writeToLog(String msg){
		// Bytes come from String.getBytes, so the platform default charset is used and no line
		// ending is added.
		if(loggingStart == true){
			try{
				if(logFile!= null)
					logFile.write(msg.getBytes());
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}


	/**
	 * Owns the menu items and the log settings the dialog edits; log_file and append persist
	 * between dialog openings and are passed into each new LogOption.
	 */
	class MyMenu{

		private JMenuItem item_logConfigure;
		private JMenuItem item_colorConfigure;
		private JMenuItem item_reconnect;
		public JCheckBoxMenuItem item_LogSession;
		public JMenu menu_File;
		public JMenu menu_Options;
		public JMenuBar menuBar;

		public PopupMenu pop;

		public String log_file = "";


		public FileLock fileLock = null;

		public LogOption window;

		public boolean append = true;

		public vt320 myTerminal;

		/**
		 * parentFrame must be set before build_menu runs, since build_menu attaches the menu bar
		 * to it.
		 */
		public MyMenu(vt320 vt, JFrame frame){
			myTerminal = vt;
			parentFrame = frame;
			build_menu();
		}


		public void build_menu(){

			menu_File = new JMenu("File");
			menu_Options = new JMenu("Options");

			item_reconnect = new JMenuItem("Reconnect");
			item_LogSession = new JCheckBoxMenuItem("Log Session");

			item_logConfigure = new JMenuItem("Log Option");
			item_colorConfigure = new JMenuItem("Color Option");

			menu_File.add(item_reconnect);
			menu_File.addSeparator();

			menu_File.add(item_LogSession);

			menu_Options.add(item_logConfigure);
			menu_Options.add(item_colorConfigure);

			// Each item gets its own listener instance; menuListener tells them apart by comparing
			// the event source.
			item_logConfigure.addActionListener(new menuListener());
			item_reconnect.addActionListener(new menuListener());
			item_LogSession.addActionListener(new menuListener());
			item_colorConfigure.addActionListener(new menuListener());

			menuBar = new JMenuBar();
			parentFrame.setJMenuBar(menuBar);

			menuBar.add(menu_File);
			menuBar.add(menu_Options);

		}



		/**
		 * Stores the channel's lock in fileLock; tryLock returns null when the file is held
		 * elsewhere, and an exception is only printed.
		 */
		public void lockFile(FileOutputStream fo){

			try{
				fileLock = fo.getChannel().tryLock();
			}
			catch(Exception e){
				System.out.println(" lock file error");
				e.printStackTrace();
			}
		}

		/**
		 * Runs when Log Session is checked. A failed check unticks the item so the menu matches
		 * the real state; otherwise the stream is opened and writeToLog is enabled.
		 */
		public void startLog(){


			File f = new File(log_file);
			boolean pass = isLogFileValid(f);


			if(false == pass){

				//log session uncheck
				item_LogSession.setState(false);

				//focus the parent frame
				parentFrame.requestFocus();

			}
			else{
				// log session check
				try{

					// Overwrite mode deletes and recreates the file, so the appending stream
					// opened below starts on an empty file.
					if(append == false){
						f.delete();
						f.createNewFile();
					}

					logFile = new FileOutputStream(log_file, true);//append

				}catch(Exception e){
					e.printStackTrace();
				}	

				loggingStart = true;//enable writeToLog
			}

		}

		/**
		 * Called from the dialog's close events. With Apply pressed, path and mode are copied from
		 * the dialog; after Cancel or the close box they keep their earlier values. The parent
		 * frame is re-enabled either way.
		 */
		public void checkConfirm(boolean PressApplay){

			if(PressApplay){
				log_file = window.url;
				append = window.append;
			}


			parentFrame.setEnabled(true);//active the parent window

			//focus TerminalDisplay
			display.textPane.requestFocus();

		}



		/**
		 * Example: with log_file empty or naming a missing file, the first check fails and logging
		 * does not start; the file is never created here, only by the dialog's Apply.
		 */
		public boolean isLogFileValid(File f){
			boolean pass = true;

			//the log file must already exist
			if(f.exists()  == false){
				JOptionPane.showMessageDialog(null, "Please configure the log file first","Error",JOptionPane.ERROR_MESSAGE);
				return false;
			}


			//file is being used by another process
			if(true == isFileInUse(f))
				pass = false;


			return pass;
		}

		/**
		 * The parent stays disabled until checkConfirm runs from the window listener added below.
		 */
		public void openLogOption(){
			parentFrame.setEnabled(false);
			window = new LogOption(log_file, append, myTerminal, this);

			window.setVisible(true);
			window.addWindowListener(new MyWindowAdapter());

		}

		/**
		 * Disables the parent frame before constructing the color dialog with the outer Configure
		 * instance.
		 */
		public void openColorOption(){

			parentFrame.setEnabled(false);
			new setColor(Configure.this);

		}

		/**
		 * Closes the current connection before relaunching through the client.
		 */
		public void Reconnect(){

			//close current connection
			client.closeConnection();

			//relaunch the app
			client.LaunchApp();
		}

		class menuListener implements ActionListener  {

			@Override
			public void actionPerformed(ActionEvent e) {

				if(e.getSource() == item_logConfigure)
					openLogOption();
				if(e.getSource() == item_colorConfigure)
					openColorOption();
				if(e.getSource() == item_reconnect)
					Reconnect();

				// Checking starts a log; unchecking closes the stream and clears loggingStart so
				// writeToLog stops writing.
				if(e.getSource() == item_LogSession){
					if(item_LogSession.isSelected()){
						startLog();
					}
					else{
						try {
							logFile.close();
							loggingStart = false; 
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}


			}
		}

		/**
		 * Closing by the window box and disposal by Apply or Cancel both reach checkConfirm, so
		 * the parent frame is re-enabled however the dialog ends.
		 */
		public class MyWindowAdapter extends WindowAdapter {  
			public void windowClosing(WindowEvent e) {  
				checkConfirm(window.apply);  
			}  

			public void windowClosed(WindowEvent e) {  
				checkConfirm(window.apply);  
			}  


		}
	}

	/**
	 * Dialog for choosing the log file path and append or overwrite mode; the edited values stay
	 * in url and append, and apply records whether Apply accepted them.
	 */
	public class LogOption extends JFrame {

		private JPanel contentPane;
		private TextField textField;
		private JButton btnApply;
		private JButton btnCancel;
		private JButton btnBrowse;
		public JRadioButton overwriteFileBtn;
		public JRadioButton appendwriteBtn;


		public String url = null;
		public boolean apply = false;
		public boolean append = true;//yes for append to the file
		public MyMenu parentMenu;


		/**
		 * Builds three sections in rows 0 to 2 of a center panel: the path with a browse button,
		 * the mode radio buttons, and Apply and Cancel. Listeners are attached after the builders
		 * because the builders create the buttons.
		 */
		public LogOption(String filePath, boolean append, vt320 term, MyMenu parentMenu) {


			this.append = append;
			url = filePath;
			this.parentMenu = parentMenu;


			setResizable(false);

			setVisible(true);

			setTitle("Option");
			setBounds(300,300,450,240);

			contentPane = new JPanel();
			setContentPane(contentPane);

			GridBagLayout gb = new GridBagLayout();
			gb.columnWidths = new int[]{100, 0};
			gb.rowHeights = new int[]{0, 0};
			// The trailing zero width and Double.MIN_VALUE weight are the usual GridBagLayout
			// padding for a final empty column or row.
			gb.columnWeights = new double[]{1.0, Double.MIN_VALUE};
			gb.rowWeights = new double[]{1.0, Double.MIN_VALUE};
			contentPane.setLayout(gb);


			// The Windows look and feel may be unavailable on other platforms; a failure is only
			// printed and the current look and feel stays.
			String lookAndFeel = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";  
			try{  
				UIManager.setLookAndFeel(lookAndFeel);  
			}  
			catch(Exception e)  
			{  
				e.printStackTrace();  
			}  

			JPanel centerPanel = new JPanel();


			GridBagLayout gb2 = new GridBagLayout();
			gb2.columnWidths = new int[]{422, 0};
			gb2.rowHeights = new int[]{52, 40, 30, 0};
			gb2.columnWeights = new double[]{1.0, Double.MIN_VALUE};
			gb2.rowWeights = new double[]{0.0, 1.0, 1.0, Double.MIN_VALUE};
			centerPanel.setLayout(gb2);



			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx = 0;
			gbc.gridy = 0;
			contentPane.add(centerPanel, gbc);


			createFileSettingPanel(centerPanel);

			createControlPanel(centerPanel);

			createConfirmPanel(centerPanel);


			//add listener

			btnBrowse.addActionListener(new myBtnListener());
			btnApply.addActionListener(new myBtnListener());

			btnCancel.addActionListener(new myBtnListener());

			overwriteFileBtn.addActionListener(new myBtnListener());
			appendwriteBtn.addActionListener(new myBtnListener());


		}



		///////////////////////////////////////////////////////////////////////////////////
		/// 					Helper Methods		///////////////
		///////////////////////////////////////////////////////////////////////////////////



		public void filedialog(){

			// Uses an AWT FileDialog; the chosen name is kept in url and the text field shows the
			// directory followed by that name.
			JFrame parent = new JFrame(); 

			FileDialog fileDialog = new FileDialog(parent, "");
			fileDialog.setVisible(true);
			this.requestFocus(); //focus the configuration window
			if(fileDialog.getFile() != null)
				url = fileDialog.getFile();

			textField.setText(fileDialog.getDirectory() + url );


			fileDialog.setDirectory(textField.getText());


		}

		/**
		 * Browse handler. It starts the chooser at the current url and adds .txt and .log filters;
		 * only an approved selection replaces url and the text field.
		 */
		public void fileChoose(){

			JFileChooser chooser = new JFileChooser(); 

			JFrame parentFrame = new JFrame(); 

			this.requestFocus(); //focus the configuration window

			chooser.setCurrentDirectory(new File(url));

			chooser.addChoosableFileFilter(new MyFileFilter(".txt", "Txt File(*.txt)"));
			chooser.addChoosableFileFilter(new MyFileFilter(".log", "Log File(*.log)"));


			int returnValue = chooser.showOpenDialog(parentFrame);
			this.requestFocus();//focus the configuration window

			if(returnValue == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null){
				url = chooser.getSelectedFile().getPath();
				textField.setText(url);
			}

		}

		/**
		 * Asks before creating; returns null on refusal or if creating throws, and the File
		 * otherwise.
		 */
		public File CreateNewFile(String fileName){
			File newfile = null;

			if(JOptionPane.showConfirmDialog(new JFrame(), fileName + " does not exist, create?", "Alert", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION){
				newfile = new File(fileName);
				try {
					newfile.createNewFile();
				} catch (Exception e) {
					return null;
				}

			}
			return newfile;
		}




		/**
		 * Validates the typed path and closes the dialog with apply set. The text must already be
		 * absolute: a relative entry such as log.txt gains the working directory in
		 * getAbsolutePath, differs from the text, and is rejected. A directory is rejected too,
		 * and a missing file is offered for creation.
		 */
		public void pressApply(){


			if(loggingStart == true){
				JOptionPane.showMessageDialog(logOptionWin, "Please stop the log session before apply changes!", "Error", JOptionPane.ERROR_MESSAGE);
				return;

			}

			File f = new File(textField.getText());
			String filePath = f.getAbsolutePath();
			boolean pass = true;


			if(!filePath.equals(textField.getText()))
				pass = false;
			else if(f.isDirectory())
				pass = false;
			else if(f.exists() == false){ // valid input, file not exists, create a new file

				f = CreateNewFile(filePath); 

			}

			if(pass == false){

				JOptionPane.showMessageDialog(null, "Please select a vaild file", "Error", JOptionPane.ERROR_MESSAGE);
				//focus the window
				contentPane.requestFocus();
			}
			else if(f == null)//user declined to create the file, or creating it failed
				return;
			else{

				apply = true;
				// dispose fires windowClosed, and checkConfirm then copies url and append into the
				// menu.
				url = textField.getText();

				dispose();
			}

		}

		/**
		 * Puts a LineEnd label in column 0 and a combo box of three choices in column 1 of row 0.
		 */
		public void createLineEndComboBox(JPanel settingPanel){

			JComboBox cbox = new JComboBox();

			GridBagConstraints constraints = new GridBagConstraints();


			JLabel li = new JLabel("LineEnd:");
			li.setHorizontalAlignment(SwingConstants.CENTER);
			//set up constraints for label			
			GridBagConstraints labelCon = new GridBagConstraints();
			labelCon.fill = GridBagConstraints.HORIZONTAL;
			labelCon.gridx = 0;
			labelCon.gridy = 0;
			settingPanel.add(li, labelCon);


			//set up constraints for cbox
			constraints.insets = new Insets(4, 0, 4, 0);
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridx = 1;
			constraints.gridy = 0;
			settingPanel.add(cbox, constraints);



			String win = "win";
			String unix ="unix";
			String mac = "mac";

			cbox.addItem(win);
			cbox.addItem(unix);
			cbox.addItem(mac);




		}

		///////////////////////////////////////////////////////////////////////////////////
		/// 					GUI Methods		///////////////
		///////////////////////////////////////////////////////////////////////////////////


		public void logSettingContainer(JPanel fieldPanel){

			//textfield
			createTextField(fieldPanel);

			//browse button
			createBrowseBtn(fieldPanel);

		}

		/**
		 * The field starts with url, so reopening the dialog shows the last applied path.
		 */
		public void createTextField(JPanel fieldPanel){

			JPanel textPanel = new JPanel();
			textPanel.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
			textPanel.setLayout(new GridLayout(1,0,0,0));

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 0;
			gbc.gridy = 0;
			fieldPanel.add(textPanel, gbc);


			textField = new TextField();
			textField.setEditable(true);
			textPanel.add(textField);

			textField.setText(url);

		}

		public void createBrowseBtn(JPanel fieldPanel){

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new GridLayout(0, 1, 0, 0));

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 1;
			gbc.gridy = 0;
			fieldPanel.add(buttonPanel, gbc);

			btnBrowse = new JButton("Browse...");
			buttonPanel.add(btnBrowse);


		}




		public void createFileSettingPanel(JPanel centerPanel){


			JPanel fileSettingPanel = new JPanel();

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = new Insets(0, 0, 5, 0);
			gbc.gridx = 0;
			gbc.gridy = 0;
			centerPanel.add(fileSettingPanel, gbc);


			fileSettingPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Log file", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 70, 213)));
			GridBagLayout gb2 = new GridBagLayout();
			gb2.columnWidths = new int[]{331, 55, 0};
			gb2.rowHeights = new int[]{26, 0};
			gb2.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
			gb2.rowWeights = new double[]{0.0, Double.MIN_VALUE};
			fileSettingPanel.setLayout(gb2);

			logSettingContainer(fileSettingPanel);


		}







		public void createControlPanel(JPanel centerPanel){

			JPanel controlPanel = new JPanel();
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx = 0;
			gbc.gridy = 1;
			centerPanel.add(controlPanel, gbc);

			controlPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Settings", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 70, 213)));
			GridBagLayout gb3 = new GridBagLayout();
			gb3.columnWidths = new int[]{124, 125, 0};
			gb3.rowHeights = new int[]{0, 35, 0};
			gb3.columnWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
			gb3.rowWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
			controlPanel.setLayout(gb3);

			JPanel panel = new JPanel();
			GridBagLayout gb4 = new GridBagLayout();
			gb4.columnWidths = new int[]{79, 108, 0};
			gb4.rowHeights = new int[]{0, 0};
			gb4.columnWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
			gb4.rowWeights = new double[]{1.0, Double.MIN_VALUE};
			panel.setLayout(gb4);

			GridBagConstraints gbc_panel = new GridBagConstraints();
			gbc_panel.gridwidth = 1;
			gbc_panel.fill = GridBagConstraints.BOTH;
			gbc_panel.gridx = 0;
			gbc_panel.gridy = 0;
			controlPanel.add(panel, gbc_panel);



			//radio btn
			appendwriteBtn = new JRadioButton("Append to file");

			GridBagConstraints gbc_appendBtn = new GridBagConstraints();
			gbc_appendBtn.gridx = 0;
			gbc_appendBtn.gridy = 1;
			controlPanel.add(appendwriteBtn, gbc_appendBtn);


			overwriteFileBtn = new JRadioButton("Overwrite file");

			GridBagConstraints gbc_overwriteBtn = new GridBagConstraints();
			gbc_overwriteBtn.insets = new Insets(0, 0, 0, 5);
			gbc_overwriteBtn.gridx = 1;
			gbc_overwriteBtn.gridy = 1;
			controlPanel.add(overwriteFileBtn, gbc_overwriteBtn);


			// The initial selection mirrors the append value passed to the constructor; the
			// ButtonGroup below keeps the two buttons exclusive.
			if(append == true)
				appendwriteBtn.setSelected(true);
			else
				overwriteFileBtn.setSelected(true);

			ButtonGroup btngroup = new ButtonGroup();
			btngroup.add(overwriteFileBtn);
			btngroup.add(appendwriteBtn);

		}




		public void createConfirmPanel(JPanel centerPanel){

			JPanel confirmPanel = new JPanel();
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 0;
			gbc.gridy = 2;
			centerPanel.add(confirmPanel, gbc);

			confirmPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
			GridBagLayout gb4 = new GridBagLayout();
			gb4.columnWidths = new int[]{221, 65, 0};
			gb4.rowHeights = new int[]{23, 0};
			gb4.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
			gb4.rowWeights = new double[]{1.0, Double.MIN_VALUE};
			confirmPanel.setLayout(gb4);

			//Apply button

			btnApply = new JButton("Apply");
			GridBagConstraints gbc_btnApply = new GridBagConstraints();
			gbc_btnApply.insets = new Insets(0, 0, 0, 5);
			gbc_btnApply.gridx = 0;
			gbc_btnApply.gridy = 0;
			confirmPanel.add(btnApply, gbc_btnApply);


			//Cancel button

			btnCancel = new JButton("Cancel");
			GridBagConstraints gbc_cancelBtn = new GridBagConstraints();
			gbc_cancelBtn.gridx = 1;
			gbc_cancelBtn.gridy = 0;
			confirmPanel.add(btnCancel, gbc_cancelBtn);

		}


		///////////////////////////////////////////////////////////////////////////////////
		/// 					Listener and Inner Classes		///////////////
		///////////////////////////////////////////////////////////////////////////////////



		public class myBtnListener implements ActionListener {

			@Override
			public void actionPerformed(ActionEvent e) {

				// The radio buttons update append at once, but the value reaches the menu only if
				// Apply succeeds.
				if(e.getSource() == overwriteFileBtn)
					append = false;

				if(e.getSource() == appendwriteBtn)
					append = true;

				if(e.getSource() == btnBrowse){
					fileChoose();
				}

				if(e.getSource() == btnApply){

					pressApply();



				}

				// Clearing apply makes checkConfirm keep the menu's previous path and mode.
				if(e.getSource() == btnCancel){
					apply = false;

					dispose();
				}




			}
		}

		/**
		 * Chooser filter keyed by an extension string, with the label the chooser lists for it.
		 */
		public class MyFileFilter extends FileFilter{

			String type;
			String description;

			public MyFileFilter(String extension, String filter) {

				this.type = extension;
				this.description = filter;

			}


			public boolean accept(File f) {


				// The lowercased name is matched against the extension as given, so Session.LOG
				// passes the .log filter; directories pass as well so the user can navigate into
				// them.
				return f.getName().toLowerCase().endsWith(type) || f.isDirectory();

			}


			public String getDescription() {

				return description;

			}

		}



	}



}
