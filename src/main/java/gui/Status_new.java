/*
 * Swing counterpart of the AWT status strip: a host label in the Center and an online/offline
 * label at the East edge of a JPanel, both switched together by setStatus.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;

class Status_new {
    public JPanel sPanel = new JPanel(new BorderLayout ());
    private JLabel status;
    private JLabel host;
    private static final int HOST_WIDTH = 600;

    public Status_new(int x, int y, int width, int height) {
// The panel asks for five pixels more than the given height, so a height of 20 gives a preferred
// height of 25.
sPanel.setPreferredSize(new Dimension(width, height + 5));
host = new JLabel("Not connected.", JLabel.LEFT);
        host.setBackground (Color.gray);
        sPanel.add ("Center", host);
// JLabel is transparent by default; without setOpaque(true) the gray and red backgrounds set here
// would not be painted.
host.setOpaque(true);
        status = new JLabel ("offline", JLabel.CENTER);
        status.setBackground (Color.red);
        sPanel.add ("East", status);
	status.setOpaque(true);

    }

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
