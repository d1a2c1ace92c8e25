/*
 * Drives a MinesweeperPanel through dispatched mouse events, and its timer by calling the timer's
 * listener directly. It then checks the Minefield in the panel's "board" field along with the
 * panel's timer, seconds and gameOver. The mouse helpers turn a cell into a pixel point, and find
 * scans the fixed 40 x 30 grid for the first cell that matches a test on the hidden mines and
 * counts.
 */
package evnoria;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiPredicate;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The board's jobs, driven by mouse events on a 40 x 30 panel of 264 mines, as the applet makes it.
 */
class MinesweeperPanelTest {

	private final MinesweeperPanel panel = new MinesweeperPanel(40, 30, 264);

	/**
	 * getDeclaredField searches only the owner's own class, so a field declared in a superclass is
	 * not found and the test fails with an AssertionError.
	 */
	static Object read(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Closes the next dialog that shows, and keeps its title.
	 */
	static AtomicReference<String> closeNextDialog() {
		AtomicReference<String> title = new AtomicReference<>();
		// Polls every 20 ms on its own thread, keeping the title of a showing JDialog and
		// disposing that dialog; the loop ends once a title is set.
		Thread closer = new Thread(() -> {
			while (title.get() == null) {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						title.set(((JDialog) window).getTitle());
						window.dispose();
					}
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// As a daemon the poller cannot keep the JVM alive if no dialog ever shows.
		closer.setDaemon(true);
		closer.start();
		return title;
	}

	private Minefield field() {
		return (Minefield) read(panel, "board");
	}

	private boolean[][] mines() {
		return (boolean[][]) read(field(), "mines");
	}

	private byte[][] counts() {
		return (byte[][]) read(field(), "counts");
	}

	private int[] find(BiPredicate<Integer, Integer> wanted) {
		// x is the outer loop, so the first match has the lowest x, then the lowest y.
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 30; y++)
				if (wanted.test(x, y))
					return new int[] {x, y};
		throw new AssertionError("no such cell");
	}

	// mask: the buttons held down after this press, or still held after this release
	private void mouse(int id, int button, int mask, int x, int y) {
		// dispatchEvent delivers the event on the calling thread, as a single click that is not a
		// popup trigger.
		panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), mask, x, y, 1, false, button));
	}

	private void press(int button, int mask, int[] cell) {
		// Cells are 16 pixels each way: cell (2, 1) maps to (20 + 32, 63 + 16) = (52, 79).
		mouse(MouseEvent.MOUSE_PRESSED, button, mask, 20 + (cell[0] << 4), 63 + (cell[1] << 4));
	}

	private void release(int button, int mask, int[] cell) {
		mouse(MouseEvent.MOUSE_RELEASED, button, mask, 20 + (cell[0] << 4), 63 + (cell[1] << 4));
	}

	private void leftClick(int[] cell) {
		press(MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, cell);
		release(MouseEvent.BUTTON1, 0, cell);
	}

	private void rightClick(int[] cell) {
		press(MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK, cell);
		release(MouseEvent.BUTTON3, 0, cell);
	}

	private void chord(int[] cell, boolean middle) {
		if (middle) {
			press(MouseEvent.BUTTON2, InputEvent.BUTTON2_DOWN_MASK, cell);
			release(MouseEvent.BUTTON2, 0, cell);
		} else {
			// Both buttons are held down before either is released, and each mask tells the panel
			// which buttons stay down.
			press(MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, cell);
			press(MouseEvent.BUTTON3, InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK, cell);
			release(MouseEvent.BUTTON1, InputEvent.BUTTON3_DOWN_MASK, cell);
			release(MouseEvent.BUTTON3, 0, cell);
		}
	}

	private int openCells() {
		Minefield field = field();
		int open = 0;
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 30; y++)
				if (field.getCell(x, y) == 0)
					open++;
		return open;
	}

	@Test
	void leftClickRevealsCellOpensZeroAreaAndStartsTimer() {
		boolean[][] mines = mines();
		byte[][] counts = counts();
		int[] numbered = find((x, y) -> !mines[x][y] && counts[x][y] > 0);
		// The timer waits for the first click, and a numbered cell opens alone, leaving exactly
		// one open cell.
		assertFalse(panel.timer.isRunning());
		leftClick(numbered);
		assertEquals(0, field().getCell(numbered[0], numbered[1]));
		assertEquals(1, openCells());
		assertTrue(panel.timer.isRunning());
		panel.timer.stop();

		int[] zero = find((x, y) -> !mines[x][y] && counts[x][y] == 0);
		leftClick(zero);
		Minefield field = field();
		assertEquals(0, field.getCell(zero[0], zero[1]));
		// Each opened zero cell (count 0, where a closed cell reports -1) must have every
		// neighbour open; getCell's -1 marks points off the board.
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 30; y++)
				if (field.getNeighborCount(x, y) == 0)
					for (int dx = -1; dx <= 1; dx++)
						for (int dy = -1; dy <= 1; dy++)
							if (field.getCell(x + dx, y + dy) != -1)
								assertEquals(0, field.getCell(x + dx, y + dy), "beside an opened zero cell");
	}

	@Test
	void rightClickCyclesFlagAndQuestionAndCounterFollows() {
		int[] corner = {0, 0};
		// Right-clicks cycle closed 1, flag 2, question 3 and back to 1; only the flag lowers the
		// counter.
		byte[] cells = {2, 3, 1};
		int[] left = {263, 264, 264};
		for (int i = 0; i < 3; i++) {
			rightClick(corner);
			assertEquals(cells[i], field().getCell(0, 0));
			assertEquals(left[i], field().getFlagsLeft());
		}
		// (0, 0) is closed again, so these 265 right-clicks flag (0, 0) through (24, 6), one more
		// than the 264 mines, which takes the counter to -1.
		for (int i = 0; i < 265; i++)
			rightClick(new int[] {i % 40, i / 40});
		assertEquals(-1, field().getFlagsLeft());
	}

	@Test
	void chordOpensNeighboursOnlyWhenFlagsMatch() {
		for (boolean middle : new boolean[] {false, true}) {
			boolean[][] mines = mines();
			byte[][] counts = counts();
			// Off the border all eight neighbours exist, and a count below 8 leaves at least one
			// safe neighbour to open.
			int[] cell = find((x, y) -> x > 0 && y > 0 && x < 39 && y < 29
				&& !mines[x][y] && counts[x][y] > 0 && counts[x][y] < 8);
			leftClick(cell);
			chord(cell, middle);
			// Without flags the number is not matched, so the chord opens nothing.
			assertEquals(1, openCells(), "no flags yet, middle " + middle);
			for (int dx = -1; dx <= 1; dx++)
				for (int dy = -1; dy <= 1; dy++)
					if (mines[cell[0] + dx][cell[1] + dy])
						rightClick(new int[] {cell[0] + dx, cell[1] + dy});
			chord(cell, middle);
			for (int dx = -1; dx <= 1; dx++)
				for (int dy = -1; dy <= 1; dy++)
					assertEquals(mines[cell[0] + dx][cell[1] + dy] ? 2 : 0,
						field().getCell(cell[0] + dx, cell[1] + dy), "middle " + middle);
			// restart deals a new board, so the next pass reads mines and counts afresh.
			panel.restart();
		}
	}

	@Test
	void leftClickOnMineLoses() {
		boolean[][] mines = mines();
		int[] mine = find((x, y) -> mines[x][y]);
		// A safe cell flagged before the loss must then show 5, beside 4 for the clicked mine and
		// 7 for another mine.
		int[] wrongFlag = find((x, y) -> !mines[x][y]);
		rightClick(wrongFlag);
		leftClick(mine);
		Minefield field = field();
		assertEquals(2, field.getState());
		assertTrue(panel.gameOver);
		assertEquals(4, field.getCell(mine[0], mine[1]));
		assertEquals(5, field.getCell(wrongFlag[0], wrongFlag[1]));
		int[] other = find((x, y) -> mines[x][y] && (x != mine[0] || y != mine[1]));
		assertEquals(7, field.getCell(other[0], other[1]));

		int[] closed = find((x, y) -> !mines[x][y] && field.getCell(x, y) == 1);
		// After the loss neither click changes a closed cell, and the counter still reflects the
		// one wrong flag.
		leftClick(closed);
		rightClick(closed);
		assertEquals(1, field.getCell(closed[0], closed[1]));
		assertEquals(263, field.getFlagsLeft());
	}

	@Test
	void revealingEverySafeCellWinsAndTopRatingOpensDialog() {
		AtomicReference<String> dialog = closeNextDialog();
		// About one board in ten reaches rating 10.
		for (int game = 0; game < 200 && dialog.get() == null; game++) {
			boolean[][] mines = mines();
			// Only cells still closed are clicked, as zero areas open many of them on the way.
			for (int x = 0; x < 40; x++)
				for (int y = 0; y < 30; y++)
					if (!mines[x][y] && field().getCell(x, y) == 1)
						leftClick(new int[] {x, y});
			Minefield field = field();
			assertEquals(1, field.getState());
			assertTrue(panel.gameOver);
			int[] mine = find((x, y) -> mines[x][y]);
			// A right-click on a mine after the win leaves every mine showing 6.
			rightClick(mine);
			for (int x = 0; x < 40; x++)
				for (int y = 0; y < 30; y++)
					if (mines[x][y])
						assertEquals(6, field.getCell(x, y));
			// The win dialog shows exactly when the rating is 10 or more.
			assertEquals(field.getRating() >= 10, dialog.get() != null);
			panel.restart();
		}
		assertEquals("You win!", dialog.get());
	}

	@Test
	void faceDealsNewBoardOfSameSize() {
		boolean[][] mines = mines();
		leftClick(find((x, y) -> mines[x][y]));
		Minefield lost = field();
		// (332, 28) is the point pressed as the face.
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, 332, 28);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 0, 332, 28);
		Minefield dealt = field();
		assertNotSame(lost, dealt);
		// A new board reports state 3, where 1 was a win and 2 a loss.
		assertEquals(3, dealt.getState());
		assertFalse(panel.gameOver);
		assertArrayEquals(new int[] {40, 30, 264}, MinefieldTest.sizeOf(dealt));
	}

	@Test
	void timerTicksWhileRunningAndStopsAtGameOverAnd999() throws Exception {
		// Calling the timer's first listener makes a tick at once, without waiting for the timer.
		ActionListener tick = panel.timer.getActionListeners()[0];
		// Ticks run on the event thread, as the timer's own do.
		SwingUtilities.invokeAndWait(() -> {
			tick.actionPerformed(null);
			tick.actionPerformed(null);
		});
		assertEquals(2, panel.seconds);

		boolean[][] mines = mines();
		leftClick(find((x, y) -> mines[x][y]));
		SwingUtilities.invokeAndWait(() -> tick.actionPerformed(null));
		// Losing stopped the timer, and a tick after it adds nothing.
		assertEquals(2, panel.seconds);
		assertFalse(panel.timer.isRunning());

		panel.restart();
		SwingUtilities.invokeAndWait(() -> {
			panel.timer.start();
			for (int i = 0; i < 1000; i++)
				tick.actionPerformed(null);
		});
		assertEquals(999, panel.seconds);
		assertFalse(panel.timer.isRunning());
	}

	@Test
	void counterDigitsForNegativeAndThreeDigitNumbers() throws Exception {
		Method digitsOf = MinesweeperPanel.class.getDeclaredMethod("digitsOf", int.class);
		digitsOf.setAccessible(true);
		// 10 is the blank sprite, 11 the minus sign
		int[][] cases = {{100, 1, 0, 0}, {7, 10, 10, 7}, {-5, 10, 11, 5}, {-10, 11, 1, 0}, {-100, 11, 11, 11}};
		for (int[] c : cases)
			assertArrayEquals(new byte[] {(byte) c[1], (byte) c[2], (byte) c[3]}, (byte[]) digitsOf.invoke(null, c[0]),
				"number " + c[0]);
	}
}
