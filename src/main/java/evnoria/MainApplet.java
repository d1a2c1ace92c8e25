/*
 * Builds a Swing applet whose Game and Help menus drive a single MinesweeperPanel through one
 * ActionListener. Each menu item carries an action command string that actionPerformed compares
 * against, so a command and its branch must stay spelled the same. Size choices turn into width,
 * height and mine counts passed to the panel's newGame, while "Same game" calls the panel's
 * restart. The board starts at 40 by 30 with 264 mines, the same numbers as the Gosu entry.
 */
package evnoria;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JApplet;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class MainApplet extends JApplet
	implements ActionListener {

	private static final long serialVersionUID = 7809348685359778508L;

	/**
	 * Created at the end of the constructor and never replaced, so every menu command acts on this
	 * one panel.
	 */
	private MinesweeperPanel board;
	
	//Create and set up the window.
	public MainApplet() {
		JMenuItem gameNewSameItem = new JMenuItem("Same game");
		gameNewSameItem.setMnemonic(KeyEvent.VK_S);
		gameNewSameItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
		gameNewSameItem.setActionCommand("samegame");
		gameNewSameItem.addActionListener(this);
		
		JMenuItem gameNewSmallItem = new JMenuItem("Chobo");
		gameNewSmallItem.setMnemonic(KeyEvent.VK_C);
		gameNewSmallItem.setActionCommand("chobo");
		gameNewSmallItem.addActionListener(this);
		gameNewSmallItem.setToolTipText("Purchase the pro version - $1337");
		// Chobo, Hasu, Jungsu, Random and High Scores get listeners and command strings but are
		// disabled, so Swing fires none of their commands; only Same game (F2), Gosu, Exit
		// (Ctrl+X) and About reach actionPerformed.
		gameNewSmallItem.setEnabled(false);
		
		JMenuItem gameNewMediumItem = new JMenuItem("Hasu");
		gameNewMediumItem.setMnemonic(KeyEvent.VK_H);
		gameNewMediumItem.setActionCommand("hasu");
		gameNewMediumItem.addActionListener(this);
		gameNewMediumItem.setToolTipText("Purchase the pro version - $1337");
		gameNewMediumItem.setEnabled(false);
		
		JMenuItem gameNewLargeItem = new JMenuItem("Jungsu");
		gameNewLargeItem.setMnemonic(KeyEvent.VK_J);
		gameNewLargeItem.setActionCommand("jungsu");
		gameNewLargeItem.addActionListener(this);
		gameNewLargeItem.setToolTipText("Purchase the pro version - $1337");
		gameNewLargeItem.setEnabled(false);
		
		JMenuItem gameNewHugeItem = new JMenuItem("Gosu");
		gameNewHugeItem.setMnemonic(KeyEvent.VK_G);
		gameNewHugeItem.setActionCommand("gosu");
		gameNewHugeItem.addActionListener(this);
		
		JMenuItem gameNewRandItem = new JMenuItem("Random");
		gameNewRandItem.setMnemonic(KeyEvent.VK_R);
		gameNewRandItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		gameNewRandItem.setActionCommand("random");
		gameNewRandItem.addActionListener(this);
		gameNewRandItem.setToolTipText("Purchase the pro version - $1337");
		gameNewRandItem.setEnabled(false);
		
		// Separators split the New submenu into Same game, the four fixed sizes, and Random.
		JMenu gameNewItem = new JMenu("New");
		gameNewItem.setMnemonic(KeyEvent.VK_N);
		gameNewItem.add(gameNewSameItem);
		gameNewItem.addSeparator();
		gameNewItem.add(gameNewSmallItem);
		gameNewItem.add(gameNewMediumItem);
		gameNewItem.add(gameNewLargeItem);
		gameNewItem.add(gameNewHugeItem);
		gameNewItem.addSeparator();
		gameNewItem.add(gameNewRandItem);
		
		JMenuItem gameScoreMeItem = new JMenuItem("High Scores");
		gameScoreMeItem.setMnemonic(KeyEvent.VK_H);
		gameScoreMeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
		gameScoreMeItem.setActionCommand("score");
		gameScoreMeItem.addActionListener(this);
		gameScoreMeItem.setToolTipText("Purchase the pro version - $1337");
		gameScoreMeItem.setEnabled(false);
		
		JMenuItem gameExitItem = new JMenuItem("Exit");
		gameExitItem.setMnemonic(KeyEvent.VK_X);
		gameExitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
		gameExitItem.setActionCommand("exit");
		gameExitItem.addActionListener(this);
		
		JMenu gameItem = new JMenu("Game");
		gameItem.setMnemonic(KeyEvent.VK_G);
		gameItem.add(gameNewItem);
		gameItem.addSeparator();
		gameItem.add(gameScoreMeItem);
		gameItem.addSeparator();
		gameItem.add(gameExitItem);

		//Help menu items
		JMenuItem helpAbout = new JMenuItem("About");
		helpAbout.setMnemonic(KeyEvent.VK_A);
		helpAbout.setActionCommand("about");
		helpAbout.addActionListener(this);
		
		JMenu helpItem = new JMenu("Help");
		helpItem.setMnemonic(KeyEvent.VK_H);
		helpItem.add(helpAbout);

		//Build the menu bar.
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(gameItem);
		menuBar.add(helpItem);
		setJMenuBar(menuBar);
        
        // These numbers match the Gosu branch below, so choosing Gosu requests the same board size
        // and mine count as the opening game.
        board = new MinesweeperPanel(40, 30, 264);
		add(board);
		setSize(new Dimension(670, 590));
	}
	
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// Dispatches on the command string; an unmatched command falls through every branch and
		// does nothing. Random passes zeros for all three values, leaving the panel to handle
		// out-of-range sizes.
		if (cmd.equals("samegame"))
			board.restart();
		else if (cmd.equals("chobo"))
			startGame(9, 9, 10);
		else if (cmd.equals("hasu"))
			startGame(16, 16, 40);
		else if (cmd.equals("jungsu"))
			startGame(30, 16, 99);
		else if (cmd.equals("gosu"))
			startGame(40, 30, 264);
		else if (cmd.equals("random"))
			startGame(0, 0, 0);
		else if (cmd.equals("exit"))
			System.exit(0);
		else if (cmd.equals("about"))
			JOptionPane.showMessageDialog(this,
				"<html>Copyright &copy; 2013 exampleuser</html>",
				"About",
				JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Forwards the chosen width, height and mine count to the panel unchanged, including the zeros
	 * sent by Random.
	 */
	private void startGame(final int width, final int height, final int mines) {
		board.newGame(width, height, mines);
	}
	
	/**
	 * Applet entry point; it builds a second MainApplet and makes that one visible instead of
	 * configuring this instance.
	 */
	@Override
	public void init() {
		new MainApplet().setVisible(true);
	}
}
