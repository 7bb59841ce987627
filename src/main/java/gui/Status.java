/*
 * Builds an AWT status strip. A wide gray label in the panel's Center shows the connection target,
 * and a narrow label at the East edge shows online in green or offline in red. The constructor
 * starts in the offline look, and setStatus changes the text and colors of both labels in one
 * call.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Label;
import java.awt.Panel;

public class Status {
    /**
     * Public so the owner can place the strip in its own layout, as Terminal does at the South
     * edge of its panel.
     */
    public Panel sPanel = new Panel(new BorderLayout ());
    private Label status;
    private Label host;
    private static final int HOST_WIDTH = 600;

    public Status (int x, int y, int width, int height) {
        sPanel.setBounds (x, y, width, height);
        host = new Label ("Not connected.", Label.LEFT);
        host.setBounds (x, y, HOST_WIDTH, height);
        host.setBackground (Color.gray);
        sPanel.add ("Center", host);
        status = new Label ("offline", Label.CENTER);
        status.setBackground (Color.red);
        status.setBounds (x+HOST_WIDTH, y, width-HOST_WIDTH, height);
        sPanel.add ("East", status);

    }

    /**
     * hname and port are read only when on is true; the offline branch ignores them, so Terminal
     * can pass null and 0.
     */
    public void setStatus (boolean on, String hname, int port) {
        if (on == true) {
            status.setText ("online");
            status.setBackground (Color.green);
            host.setText ("Connected to " + hname + " on port " + port);
        }
        else {
            status.setText ("offline");
            status.setBackground (Color.red);
            host.setText ("Not connected.");
        }
    }
}
