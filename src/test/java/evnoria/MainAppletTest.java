/*
 * Checks the applet through its host window and through actionPerformed calls that carry the same
 * command strings as its menu items. The Minefield is reached by reflection in two steps: the
 * applet's "board" field holds a panel, and that panel's own "board" field holds the Minefield.
 * The exit check runs this class's main in a child JVM, so ending that process cannot end the test
 * run.
 */
package evnoria;

import static evnoria.MinesweeperPanelTest.closeNextDialog;
import static evnoria.MinesweeperPanelTest.read;
import static evnoria.MinefieldTest.sizeOf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The start and the menu's jobs, through actionPerformed with the menu items' own commands.
 */
class MainAppletTest {

	/**
	 * JUnit builds a new instance for each test, so every test starts from a fresh applet.
	 */
	private final MainApplet applet = new MainApplet();

	/**
	 * The exit test's own program: Game > Exit, then status 3 if that returned.
	 */
	public static void main(String[] args) {
		new MainApplet().actionPerformed(new ActionEvent(args, ActionEvent.ACTION_PERFORMED, "exit"));
		// halt ends the child at once with status 3, so the parent sees a non-zero status whenever
		// the exit command returns instead of ending the JVM.
		Runtime.getRuntime().halt(3);
	}

	private static Minefield field(MainApplet applet) {
		return (Minefield) read(read(applet, "board"), "board");
	}

	private void command(String command) {
		applet.actionPerformed(new ActionEvent(applet, ActionEvent.ACTION_PERFORMED, command));
	}

	private void assertBoard(int width, int height, int mines) {
		assertArrayEquals(new int[] {width, height, mines}, sizeOf(field(applet)));
	}

	/**
	 * Depth-first search of the menu tree; gives the first item with this action command, or null.
	 */
	private static JMenuItem item(MenuElement menu, String command) {
		for (MenuElement element : menu.getSubElements()) {
			if (element instanceof JMenuItem && command.equals(((JMenuItem) element).getActionCommand()))
				return (JMenuItem) element;
			JMenuItem found = item(element, command);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	void hostShowsAppletWithMenusAndGosuBoard() throws Exception {
		AppletHost.main(new String[0]);
		// The empty task returns only after the event queue has run the task that AppletHost.main
		// queued with invokeLater, so the window is built before the frames are scanned.
		SwingUtilities.invokeAndWait(() -> { });
		for (Frame frame : Frame.getFrames()) {
			if (!frame.isShowing() || !(frame instanceof JFrame))
				continue;
			MainApplet hosted = (MainApplet) ((JFrame) frame).getContentPane().getComponent(0);
			assertEquals("Game", hosted.getJMenuBar().getMenu(0).getText());
			assertEquals("Help", hosted.getJMenuBar().getMenu(1).getText());
			Minefield field = field(hosted);
			assertArrayEquals(new int[] {40, 30, 264}, sizeOf(field));
			assertEquals(264, field.getFlagsLeft());
			frame.dispose();
			return;
		}
		throw new AssertionError("no window shows the applet");
	}

	@Test
	void sameGameDealsNewBoardOfCurrentSize() {
		// Switching to 9 x 9 first shows that "samegame" keeps the current size, not the starting
		// 40 x 30.
		command("chobo");
		Minefield before = field(applet);
		command("samegame");
		assertNotSame(before, field(applet));
		assertBoard(9, 9, 10);
	}

	@Test
	void gosuDeals40x30With264Mines() {
		command("chobo");
		command("gosu");
		assertBoard(40, 30, 264);
	}

	@Test
	void proItemsStayDisabledAndTheirCommandsDealTheirBoards() {
		// These items are disabled, yet actionPerformed still acts on their commands below.
		for (String command : new String[] {"chobo", "hasu", "jungsu", "random", "score"})
			assertFalse(item(applet.getJMenuBar(), command).isEnabled(), command);
		command("chobo");
		assertBoard(9, 9, 10);
		command("hasu");
		assertBoard(16, 16, 40);
		command("jungsu");
		assertBoard(30, 16, 99);
		Minefield jungsu = field(applet);
		command("random");
		Minefield field = field(applet);
		assertNotSame(jungsu, field);
		assertTrue(field.getWidth() >= 8 && field.getWidth() <= 39, "width " + field.getWidth());
		assertTrue(field.getHeight() >= 8 && field.getHeight() <= 29, "height " + field.getHeight());
	}

	@Test
	void aboutShowsDialog() {
		// The poller starts first, so it is already running if actionPerformed returns only once
		// the dialog closes.
		AtomicReference<String> dialog = closeNextDialog();
		command("about");
		assertEquals("About", dialog.get());
	}

	@Test
	void exitEndsProgramWithStatusZero() throws Exception {
		Process program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), MainAppletTest.class.getName()).inheritIO().start();
		// waitFor gives false if the child is still alive after 60 seconds.
		assertTrue(program.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, program.exitValue());
	}
}
