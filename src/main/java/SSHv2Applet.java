/*
 * Starts the terminal client from a web page, or from the command line through main. init reads
 * page parameters and fills in defaults, start hands them to a SwingShell and launches it, and
 * stop and destroy close that shell's connection and windows. The JavaScript window object from
 * the page is kept in a static field. It is used to close the browser window when there is no
 * session and is passed on to the shell. stop and destroy use the client made by start, so they
 * need start to have run first.
 */
import applet.SwingShell;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import netscape.javascript.JSObject;

/*
 * The Applet Class - Entry to using the SSHv2 Java Applet
 */
public class SSHv2Applet extends Applet {
	/**
	 * Outside the applet viewer this takes the code base host; in the viewer it stays null and
	 * tunnelPort stays 0, and both are passed on to the shell that way.
	 */
	private String tunnelServer;
    private String host;
    private String port;
    private String session;
    private int tunnelPort;
    private SwingShell client;
    /**
     * Null when the page offers no JavaScript window, which makes closeBrowserWindow do nothing.
     */
    private static JSObject jsWin = null;
    private boolean acceptHostKey = false;
    private boolean bypassUsername = false;

    private String terminalID = "vt100";
    boolean isEnhance = false;
    private String sshKeyFile = null; // The full path of ssh private key file - e.g.
                                      // /home/somebody/.ssh/id_rsa

    public void init() {
        System.out.println("SonicWALL SSHv2 - Version " + getAppletVersion());

        try {
            // Any failure, including a missing browser bridge when run through main, is caught so
            // the applet still starts without page access.
            jsWin = JSObject.getWindow(this);
        } catch (Throwable t) {
            System.out.println("WARNING: jsWin = null");
            jsWin = null;
        }

        host = getParameter("host");
        if (host == null)
            host = getCodeBase().getHost();

        // Only outside the applet viewer does the code base give the tunnel endpoint and a session
        // parameter become required.
        if (!("sun.applet.AppletViewer".equals(System.getProperty("browser")))) {
            if (tunnelServer == null)
                tunnelServer = getCodeBase().getHost();
            // A code base URL with no explicit port reports -1, so 443 is used; an explicit port
            // such as 8443 is used as is.
            tunnelPort = getCodeBase().getPort() == -1 ? 443 : getCodeBase().getPort();

            session = getParameter("session");
            // Without a session the page is asked to close itself, but init still goes on to
            // finish.
            if (session == null)
                closeBrowserWindow();
        }

        port = getParameter("port");
        if (port == null)
            port = "22";

        // Only the presence of these parameters counts, so any value, even "false", switches the
        // option on.
        if (getParameter("accepthostkey") != null) {
            acceptHostKey = true;
        }

        if (getParameter("bypassUsername") != null) {
            bypassUsername = true;
        }

        sshKeyFile = getParameter("sshKeyFile");

        if (getParameter("enhancement") != null) {
            isEnhance = true;
        }

        terminalID = getParameter("terminalID");
        if (terminalID == null) {
            terminalID = "vt100";
        }
    }

    public void start() {
        // parseInt throws NumberFormatException if the port parameter is not a decimal number.
        client = new SwingShell(tunnelServer, tunnelPort, host, Integer.parseInt(port), session, jsWin,
                acceptHostKey, bypassUsername, sshKeyFile, terminalID, isEnhance);
        client.LaunchApp();
    }

    public void stop() {
        client.closeConnection();
    }

    public void destroy() {
        if (client.loginFrame != null) {
            client.loginFrame.dispose();
        }
        if (client.window != null) {
            client.window.dispose();
        }
    }

    public void closeBrowserWindow() {
        if (jsWin != null) {
            // Runs JavaScript in the page that closes the window after 50 ms.
            jsWin.eval("setTimeout('close()', 50);");
        }
    }

    /**
     * Builds "major.minor.build" from the properties, for example 2, 1 and 7 give "2.1.7". A
     * missing key shows as "null" in that text, and a read error returns null.
     */
    public static String getAppletVersion() {
        String ver = null;
        Properties prop = new Properties();
        try (InputStream in = SSHv2Applet.class.getResourceAsStream("/version.properties")) {
            if (in != null) {
                prop.load(in);

                ver = prop.getProperty("ver.major") + "." + prop.getProperty("ver.minor") + "."
                        + prop.getProperty("ver.build");
            }
            else {
                ver = "(Unknown Version)";
            }

        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return ver;
    }

    /**
     * Starts the applet without a browser: its parameters are the system properties of the same
     * names (java -Dhost=... -Dport=...), its code base the jar's own location.
     */
    public static void main(String[] args) {
        // The stub maps each applet parameter to the system property of the same name.
        SSHv2Applet applet = new SSHv2Applet();
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                // Resolves to the stub's own getCodeBase, so both bases are the jar location.
                return getCodeBase();
            }

            public URL getCodeBase() {
                return SSHv2Applet.class.getProtectionDomain().getCodeSource().getLocation();
            }

            public String getParameter(String name) {
                return System.getProperty(name);
            }

            public AppletContext getAppletContext() {
                // No applet context exists outside a browser, so callers of getAppletContext get
                // null.
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        applet.init();
        applet.start();
    }
}
