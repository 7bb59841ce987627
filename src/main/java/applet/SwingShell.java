/*
 * Runs one interactive SSH login and shell, shown in Swing or AWT windows. The username comes from
 * a small login frame, or is skipped when bypassUsername is set. After that, ConnectionThread
 * connects through the tunnel endpoint, checks the server host key with AdvancedVerifier against a
 * KnownHosts database loaded from ~/.ssh/known_hosts, and tries public key, keyboard-interactive
 * and password authentication in that order. All credentials are asked for in modal
 * EnterSomethingDialogs, which block the connection thread until answered. Once logged in it opens
 * a PTY shell and hosts a Terminal either in a fresh AWT frame or in a reusable JFrame, depending
 * on isEnhance. The connection, login frame, terminal window and the static key path are shared
 * between the GUI code and that thread.
 */
package applet;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.KnownHosts;
import ch.ethz.ssh2.ServerHostKeyVerifier;
import ch.ethz.ssh2.Session;

import gui.Terminal;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import netscape.javascript.JSObject;

/*
 * Some Java Swing GUI.
 */
public class SwingShell {

    /**
     * Read once by the constructor and appended to when the user accepts a host key.
     */
    static String knownHostPath = System.getProperty("user.home") + "/.ssh/known_hosts";
    /**
     * Static, so every new SwingShell overwrites it for all instances; null turns public key
     * authentication off.
     */
    static String privateKeyPath = null; // The full path of ssh private key file - e.g.
                                         // /home/somebody/.ssh/id_rsa

    public JFrame loginFrame = null;
    JLabel userLabel;
    JTextField userField;
    JButton loginButton;

    /**
     * Built by the first enhanced-mode login and reused afterwards, so later logins only swap the
     * terminal's session.
     */
    public JFrame window = null;

    /**
     * When false, each login gets its own fixed-size AWT frame instead of the shared JFrame.
     */
    boolean isEnhance = false;
    /**
     * Used only in enhanced mode; the AWT path makes its own local Terminal.
     */
    Terminal td = null;
    public JSObject jsWin = null;

    String tunnelServer;
    int tunnelPort;
    String host;
    int port;
    String session;
    String terminalID;

    /**
     * Makes new host keys pass without asking; a changed key still prompts.
     */
    boolean acceptHostKey = false;

    /**
     * Assigned when the connection thread starts and closed from other threads through
     * closeConnection; null before the first login attempt.
     */
    Connection conn;

    boolean bypassUsername = false;

    /**
     * Passed as columns and rows to requestPTY, so a setSize call only matters if it happens
     * before the connection thread requests the PTY.
     */
    int x_width = 80;
    int y_width = 24;

    /**
     * Holds the keys read from known_hosts plus any the user accepts during this run.
     */
    KnownHosts database = new KnownHosts();

    public SwingShell(String tServer, int tPort, String host, int port, String session, JSObject js, boolean accept,
            boolean bypass, String privateKey, String tID, boolean enhancement) {
        tunnelServer = tServer;
        tunnelPort = tPort;
        this.host = host;
        this.port = port;
        this.session = session;
        jsWin = js;
        acceptHostKey = accept;
        bypassUsername = bypass;

        terminalID = tID;
        isEnhance = enhancement;

        // Writes the static path, replacing whatever an earlier instance set.
        privateKeyPath = privateKey;

        File knownHosts = new File(knownHostPath);

        // If the file is missing the database stays empty, so every server shows up as new; read
        // errors are swallowed and construction goes on.
        if (knownHosts.exists()) { // open all servers in the platform's default ~/.ssh/known_hosts
            try {
                database.addHostkeys(knownHosts); // add keys to the KnownHosts database know hosts
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * Generate the username dialog
     */
    void showGUI() {
        // Builds the username prompt; pressing Enter or Login calls loginPressed, and closing the
        // frame also closes the browser window.
        loginFrame = new JFrame("SonicWALL SSHv2");

        userLabel = new JLabel("Username:");
        userField = new JTextField("", 10);
        loginButton = new JButton("Login");
        loginButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                loginPressed();
            }
        });

        JPanel authPanel = new JPanel();
        authPanel.add(userLabel);
        authPanel.add(userField);
        authPanel.add(loginButton);

        // The default button lets Enter in the username field press Login.
        loginFrame.getRootPane().setDefaultButton(loginButton);
        loginFrame.getContentPane().add(authPanel, BorderLayout.PAGE_START);
        loginFrame.pack();

        loginFrame.setResizable(false);

        loginFrame.setLocationRelativeTo(null);
        loginFrame.setVisible(true);

        // Closing the login frame disposes it and asks the page to close.
        MyWindowListener w1 = new MyWindowListener();
        loginFrame.addWindowListener(w1);

        loginFrame.setFocusTraversalKeysEnabled(true);

        userField.requestFocus();
    }

    /**
     * Logs into the SSH server using the credentials provided
     */
    void loginPressed() {
        // With bypass the dialog was never built, so the username is empty and no fields are
        // touched. Otherwise the controls are disabled so a second press cannot start another
        // connection thread.
        String user;
        if (bypassUsername) {
            user = "";
        }
        else {
            user = userField.getText().trim();
            loginButton.setEnabled(false);
            userField.setEnabled(false);
        }
        // The network work runs on its own thread, so the event thread that calls this stays free
        // to show the modal dialogs the thread opens.
        new ConnectionThread(tunnelServer, tunnelPort, host, port, session, user).start();
    }

    /**
     * Closes the SSHv2 connection
     */
    public void closeConnection() {
        // Does nothing before the first connection attempt has created a Connection.
        if (conn != null) {
            conn.close();
        }
    }

    /**
     * Returns at once so the caller is not blocked; the login frame is built, or the login
     * started, on a new plain thread.
     */
    public void LaunchApp() {
        Runnable runnable = new Runnable() {
            public void run() {
                if (bypassUsername) {
                    loginPressed();
                }
                else {
                    showGUI();
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Sets the size of the terminal
     * 
     * @param x Number of columns
     * @param y Number of rows
     */
    public void setSize(int x, int y) {
        x_width = x;
        y_width = y;
    }

    /**
     * Asks the page to close its window after 50 ms, and does nothing without a JavaScript window.
     */
    public void closeBrowserWindow() {
        if (jsWin != null) {
            jsWin.eval("setTimeout('close()', 50);");
        }
    }

    /**
     * Thrown only when the user cancels the password prompt; the connection thread catches it and
     * shuts down without an error dialog.
     */
    public class AuthenticationException extends Exception {
        public AuthenticationException() {
            super();
        }

        public AuthenticationException(Throwable t) {
            super(t);
        }

        public AuthenticationException(String s) {
            super(s);
        }

        public AuthenticationException(String s, Throwable t) {
            super(s, t);
        }
    }

    /**
     * Attached to the login frame, every credential dialog and the terminal windows. Closing any
     * of them disposes that window and asks the page to close, even when only a password prompt is
     * closed.
     */
    public class MyWindowListener implements WindowListener {
        public void windowOpened(WindowEvent e) {
        }

        public void windowClosing(WindowEvent e) {
            Window window = e.getWindow();
            if (window != null) {
                window.dispose();
            }
            closeBrowserWindow();
        }

        public void windowClosed(WindowEvent e) {
        }

        public void windowIconified(WindowEvent e) {
        }

        public void windowDeiconified(WindowEvent e) {
        }

        public void windowActivated(WindowEvent e) {
        }

        public void windowDeactivated(WindowEvent e) {
        }
    }

    /**
     * Holds its own copy of the connection settings taken when loginPressed runs, and stores its
     * Connection in the outer conn field.
     */
    class ConnectionThread extends Thread {
        String tServer;
        int tPort;
        String hostname;
        String username;
        int port;
        String session;

        public ConnectionThread(String tServer, int tPort, String hostname, int port, String session, String username) {
            this.tServer = tServer;
            this.tPort = tPort;
            this.hostname = hostname;
            this.port = port;
            this.session = session;
            this.username = username;
        }

        public void run() {
            // The connection is built from the tunnel endpoint, the target host and port, and the
            // session value.
            conn = new Connection(tServer, tPort, hostname, port, session);
            try {
                /*
                 * We are going to use the advanced version of the connect() method, otherwise
                 * how can one specify a different hostkey verifier algorithm?
                 */
                /*
                 * The following is retrieving list of preferred server host key algorithm types
                 * based on KnownHosts and then set the result into Connection
                 */
                String[] serverHostKeyAlgorithms = database.getPreferredServerHostkeyAlgorithmOrder(hostname);
                // Null means no known key for this host, which leaves the library's default
                // algorithm order.
                if (serverHostKeyAlgorithms != null) {
                    conn.setServerHostKeyAlgorithms(serverHostKeyAlgorithms);
                }

                /* Now connect */
                conn.connect(new AdvancedVerifier());

                /* Now the authentication part all by hand... */

                boolean enableKeyboardInteractive = true;
                // Controls whether public key attempts are made. It is cleared when no key path is
                // set, or after the key file has been tried once.
                boolean enableDSA = true;
                boolean isAuthenticated = false;

                // Text of the previous failure, shown at the top of the next prompt; null adds no
                // line because the dialog skips null entries.
                String lastError = null;

                if (privateKeyPath == null)
                    enableDSA = false;

                // initial authentication;
                while (isAuthenticated == false) {

                    // Each pass asks the server whether a method is allowed for this user, so the
                    // order is public key, then keyboard-interactive, then password. The loop ends
                    // on success or when none applies.
                    if (enableDSA && conn.isAuthMethodAvailable(username, "publickey")) {

                        if (enableDSA) {
                            File privateKey = new File(privateKeyPath);

                            // A missing key file goes straight to disabling public key
                            // authentication, with no prompt.
                            if (privateKey.exists()) {
                                isAuthenticated = false;

                                try {
                                    // First tries an empty passphrase, which covers unencrypted
                                    // keys; any exception counts as a failure.
                                    isAuthenticated = conn.authenticateWithPublicKey(username, privateKey, "");
                                }
                                catch (Exception e) {
                                }

                                // continue re-tests the loop condition, which is now true, so the
                                // loop exits.
                                if (isAuthenticated == true)
                                    continue;

                                // Only one passphrase prompt is given. For example, an encrypted
                                // key fails with "", the user types a wrong passphrase, lastError
                                // is set, and the next pass moves on to keyboard-interactive
                                // showing "Key authentication failed.".
                                EnterSomethingDialog esd = new EnterSomethingDialog(loginFrame,
                                        "Key Authentication", new String[] { lastError, "Enter private key password:" },
                                        true);

                                esd.addWindowListener(new MyWindowListener());

                                esd.setVisible(true);

                                try {

                                    isAuthenticated = conn.authenticateWithPublicKey(username, privateKey,
                                            esd.answer);
                                }
                                catch (Exception e) {
                                }

                                if (isAuthenticated == true)
                                    continue;

                                lastError = "Key authentication failed.";
                            }

                            // Reached after the passphrase try fails or when the file is absent,
                            // so the key is never tried again.
                            enableDSA = false;

                            continue;
                        }
                    }
                    else if (enableKeyboardInteractive && conn.isAuthMethodAvailable(username, "keyboard-interactive")) {
                        // Gets lastError so the first challenge dialog can show why the previous
                        // attempt failed.
                        InteractiveLogic il = new InteractiveLogic(lastError);

                        isAuthenticated = conn.authenticateWithKeyboardInteractive(username, il);
                        if (isAuthenticated == true)
                            continue;

                        // Zero prompts means the server never asked anything. Retrying would fail
                        // the same way forever, so the method is switched off.
                        if (il.getPromptCount() == 0) {
                            lastError = "Keyboard-interactive does not work.";
                            enableKeyboardInteractive = false;
                            continue;
                        }

                        // Otherwise keyboard-interactive is retried on each pass until it succeeds
                        // or the user cancels a prompt.
                        lastError = "Keyboard-interactive auth failed.";
                        continue;
                    }
                    else if (conn.isAuthMethodAvailable(username, "password")) {
                        EnterSomethingDialog esd = new EnterSomethingDialog(loginFrame, "Password Authentication",
                                new String[] { lastError, "Enter password for " + username }, true);

                        esd.addWindowListener(new MyWindowListener());

                        esd.setVisible(true);

                        // answer is null only when the dialog was closed without OK or Enter,
                        // which ends the login as a cancel.
                        if (esd.answer == null) {
                            throw new AuthenticationException("Login canceled by user");
                        }

                        isAuthenticated = conn.authenticateWithPassword(username, esd.answer);

                        if (isAuthenticated == true)
                            continue;

                        lastError = "Password authentication failed.";
                        continue;
                    }
                    else {
                        // No allowed method is left, so the loop is left without authentication.
                        break;
                    }

                }

                // The login frame is no longer needed once authentication has ended.
                if (loginFrame != null) {
                    loginFrame.dispose();
                }

                Session sess = conn.openSession();
                // Asks for a terminal of type terminalID with x_width by y_width characters; pixel
                // sizes are 0 and no terminal modes are sent.
                sess.requestPTY(terminalID, x_width, y_width, 0, 0, null);
                sess.startShell();

                // Without enhancement, every login gets a new non-resizable AWT frame whose 663 by
                // 507 bounds are given to the Terminal.
                if (isEnhance == false) {
                    Frame f = new Frame("SonicWALL SSHv2 Terminal");
                    f.setResizable(false);
                    f.setBounds(new Rectangle(0, 0, 663, 507));
                    f.setVisible(true);

                    MyWindowListener w1 = new MyWindowListener();
                    f.addWindowListener(w1);

                    // A local Terminal, separate from the td field that the enhanced path reuses.
                    Terminal td = new Terminal(sess, f.getBounds(), terminalID);
                    td.setOnlineStatus(true, hostname, port);
                    // The terminal runs its own loop on a separate thread, so this connection
                    // thread can return.
                    new Thread(td).start();
                    f.setLayout(new BorderLayout());
                    f.add(BorderLayout.CENTER, td.tPanel);
                    f.pack();
                    td.returnFocus();

                    // Returning here keeps the AWT path out of the shared-window code below.
                    return;
                }

                // The JFrame and its Terminal are made only once; later logins skip this block and
                // reuse them.
                if (window == null) {
                    window = new JFrame("SonicWALL SSHv2 Terminal");
                    window.setResizable(true);

                    MyWindowListener w1 = new MyWindowListener();
                    window.addWindowListener(w1);

                    // Initial session
                    td = new Terminal(sess, window, terminalID, SwingShell.this);
                    window.setLayout(new BorderLayout());

                    // Add events to the terminal window
                    // Automatically focus on the terminal panel when the window is in focus
                    window.addFocusListener(new FocusListener() {
                        // Sends window focus on to the terminal display so typing goes to it
                        // without clicking.
                        public void focusGained(FocusEvent e) {
                            if (td.getDisplay() != null) {
                                td.getDisplay().requestFocus();
                            }
                        }

                        public void focusLost(FocusEvent e) {
                        }
                    });

                    window.add(BorderLayout.CENTER, td.panel);
                    window.pack();
                    window.setVisible(true);

                    // Resizing is switched on only after the window has been packed and shown.
                    td.newDisplay.enableTerminalWindowSizeAdjust();
                }

                // Reset the session
                td.setSession(sess);
                // Runs on every login, including the first, so the reused Terminal always points
                // at the newest session.
                td.setOnlineStatus(true, hostname, port);
                new Thread(td).start();
                td.returnFocus();

                return;
            }
            catch (IOException e) {
                // Covers connection, host key and session failures. It prints the cause, shows the
                // message, closes the connection and both the login frame and the browser window.
                e.printStackTrace();

                if (e.getCause() != null) {
                    System.out.println("Caused by: " + e.getCause());
                    e.getCause().printStackTrace();
                }

                JOptionPane.showMessageDialog(null, "Exception: " + e.getMessage());

                closeConnection();
                if (loginFrame != null) {
                    loginFrame.dispose();
                }

                closeBrowserWindow();
            }
            catch (AuthenticationException e) {
                // A cancelled password prompt closes the connection and login frame but leaves the
                // browser window open and shows no message.
                closeConnection();
                if (loginFrame != null) {
                    loginFrame.dispose();
                }
            }
        }
    }

    /**
     * Answers a server challenge with one dialog per prompt. lastError is shown only above the
     * first prompt, and promptCount counts every answered prompt across all challenges in this
     * attempt.
     */
    class InteractiveLogic implements InteractiveCallback {
        int promptCount = 0;
        String lastError;

        public InteractiveLogic(String lastError) {
            this.lastError = lastError;
        }

        public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo)
                throws IOException {
            String[] result = new String[numPrompts];

            for (int i = 0; i < numPrompts; i++) {
                // Labels appear in this order: previous error, challenge name, instruction, then
                // the prompt itself.
                String[] content = new String[] { lastError, name, instruction, prompt[i] };

                if (lastError != null) {
                    lastError = null;
                }

                // A prompt the server marks as not echoed gets a masked password field.
                EnterSomethingDialog esd = new EnterSomethingDialog(loginFrame, "Keyboard Interactive Authentication",
                        content, !echo[i]);

                esd.addWindowListener(new MyWindowListener());

                esd.setVisible(true);

                // Closing the dialog throws, which ends the keyboard-interactive attempt.
                if (esd.answer == null) {
                    throw new IOException("Login canceled by user");
                }

                result[i] = esd.answer;

                promptCount++;
            }

            return result;
        }

        public int getPromptCount() {
            return promptCount;
        }
    }

    /**
     * Asks the user whether to accept an unknown or changed server host key,
     * showing its fingerprints.
     */
    class AdvancedVerifier implements ServerHostKeyVerifier {
        /**
         * A known matching key passes at once. A new key passes silently only with acceptHostKey,
         * and a changed key always asks the user. Any other status from the database throws
         * IllegalStateException.
         */
        public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey)
                throws Exception {
            final String host = hostname;
            final String algo = serverHostKeyAlgorithm;

            String message = null;

            switch (database.verifyHostkey(hostname, serverHostKeyAlgorithm, serverHostKey)) {
                case KnownHosts.HOSTKEY_IS_OK:
                    return true;

                case KnownHosts.HOSTKEY_IS_NEW:
                    // A key accepted this way is not stored, so it counts as new again on the next
                    // connection.
                    if (acceptHostKey)
                        return true;

                    message = "Do you want to accept the hostkey (type " + algo + ") from " + host + " ?\n";
                    break;

                case KnownHosts.HOSTKEY_HAS_CHANGED:
                    message = "WARNING! Hostkey for " + host + " has changed!\nAccept anyway?\n";
                    break;

                default:
                    throw new IllegalStateException();
            }

            /* Include more information about the key */

            String fingerprint = KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey);
            // Both fingerprints are added so the user can compare the key by either form.
            String bubblebabble = KnownHosts.createBubblebabbleFingerprint(serverHostKeyAlgorithm, serverHostKey);

            message += "Hex Fingerprint: " + fingerprint + "\nBubblebabble Fingerprint: " + bubblebabble;

            /* Now show the information and let the user decide */

            int result = JOptionPane.showConfirmDialog(loginFrame, message, "New Host Key",
                    JOptionPane.YES_NO_OPTION);

            // An accepted key goes into the in-memory database and is appended to known_hosts. A
            // file error is ignored, and the key is still accepted for this connection.
            if (result == JOptionPane.YES_OPTION) {
                // Stores a hashed form of the host name rather than the plain name.
                String[] hostnames = { KnownHosts.createHashedHostname(hostname) };

                database.addHostkey(hostnames, serverHostKeyAlgorithm, serverHostKey);

                try {
                    // Creates the .ssh directory when it does not exist yet, so the append has
                    // somewhere to write.
                    new File(knownHostPath).getParentFile().mkdirs();
                    KnownHosts.addHostkeyToFile(new File(knownHostPath), hostnames, serverHostKeyAlgorithm, serverHostKey);
                }
                catch (IOException e) {
                }

                return true;
            }
            else if (result == JOptionPane.CANCEL_OPTION) {
                throw new Exception("The user aborted the server hostkey verification.");
            }

            // Reached by No or by closing the dialog, which rejects the key.
            return false;
        }
    }

    /* A small modal dialog asking the user for one answer */

    class EnterSomethingDialog extends JDialog {
        private static final long serialVersionUID = 1L;
        JTextField answerField;
        JPasswordField passwordField;
        JButton okButton;
        /**
         * Chooses which of the two fields is shown and which one finish reads.
         */
        final boolean isPassword;
        /**
         * Stays null until finish runs; closing the window by its frame leaves it null, which
         * callers treat as a cancel.
         */
        String answer;

        private void finish() {
            if (isPassword)
                answer = new String(passwordField.getPassword());
            else
                answer = answerField.getText();

            dispose();
        }

        /**
         * Wraps a single line of text as a one-entry label list.
         */
        public EnterSomethingDialog(JFrame parent, String title, String content, boolean isPassword) {
            this(parent, title, new String[] { content }, isPassword);
        }

        /**
         * Modal, so setVisible(true) blocks the calling connection thread until finish disposes
         * the dialog or the user closes it.
         */
        public EnterSomethingDialog(JFrame parent, String title, String[] content, boolean isPassword) {
            super(parent, title, true);

            this.isPassword = isPassword;

            JPanel pan = new JPanel();
            pan.setLayout(new BoxLayout(pan, BoxLayout.Y_AXIS));

            // Skips null entries, so an absent lastError adds no empty label.
            for (int i = 0; i < content.length; i++) {
                if (content[i] != null && content[i] != "")
                    pan.add(new JLabel(content[i]));
            }

            // Both fields are created and both get the Enter listener, but only the one matching
            // isPassword is added.
            answerField = new JTextField(20);
            passwordField = new JPasswordField(20);

            if (isPassword)
                pan.add(passwordField);
            else
                pan.add(answerField);

            KeyAdapter kl = new KeyAdapter() {
                public void keyTyped(KeyEvent e) {
                    char keyChar = e.getKeyChar();

                    // Enter in the field submits just like the OK button.
                    if (keyChar == '\n') {
                        finish();
                    }
                }
            };

            answerField.addKeyListener(kl);
            passwordField.addKeyListener(kl);

            okButton = new JButton("OK");
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    finish();
                }
            });

            pan.add(okButton);

            getContentPane().add(BorderLayout.CENTER, pan);
            setResizable(false);
            pack();
            setLocationRelativeTo(null);
        }
    }

}
