package evnoria;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Stands in for the applet viewer, which no longer runs on current JDKs: it puts MainApplet in a
 * window at the applet's own size and calls init() and start(), as a viewer would.
 */
public final class AppletHost {

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			MainApplet applet = new MainApplet();
			JFrame frame = new JFrame("Minesweeper");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			applet.setPreferredSize(applet.getSize());
			frame.add(applet);
			frame.pack();
			applet.init();
			applet.start();
			frame.setVisible(true);
		});
	}
}
