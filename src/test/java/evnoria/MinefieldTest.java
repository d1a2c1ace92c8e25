/*
 * Builds Minefield objects directly and reads their private mines, counts and regions by
 * reflection, so each check knows the hidden layout. Boards are played with click(x, y, reveal):
 * true reveals a cell and false cycles a mark. The getCell codes, counters and getRating are then
 * compared with values worked out from those fields.
 */
package evnoria;

import static evnoria.MinesweeperPanelTest.read;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules under the board's jobs: bounds, layout, end state, chord counts and rating.
 */
class MinefieldTest {

	private static boolean[][] mines(Minefield field) {
		return (boolean[][]) read(field, "mines");
	}

	static int[] sizeOf(Minefield field) {
		return new int[] {field.getWidth(), field.getHeight(), field.getMineCount()};
	}

	/**
	 * Reveals every non-mine cell, including any that a zero area has already opened.
	 */
	private static void revealAllSafe(Minefield field) {
		boolean[][] mines = mines(field);
		for (int x = 0; x < field.getWidth(); x++)
			for (int y = 0; y < field.getHeight(); y++)
				if (!mines[x][y])
					field.click(x, y, true);
	}

	@Test
	void sizeAndMineCountOutsideBoundsFallBackToRandom() {
		// Both of these are kept as given; 41 x 7 with 265 mines and 9 x 9 with 18 are replaced by
		// random boards, which are checked over 100 deals.
		assertArrayEquals(new int[] {40, 30, 132}, sizeOf(new Minefield(40, 30, 132)));
		assertArrayEquals(new int[] {8, 8, 14}, sizeOf(new Minefield(8, 8, 14)));
		for (int i = 0; i < 100; i++) {
			for (Minefield field : new Minefield[] {new Minefield(41, 7, 265), new Minefield(9, 9, 18)}) {
				int cells = field.getWidth() * field.getHeight();
				assertTrue(field.getWidth() >= 8 && field.getWidth() <= 39, "width " + field.getWidth());
				assertTrue(field.getHeight() >= 8 && field.getHeight() <= 29, "height " + field.getHeight());
				// On a 20 x 10 board of 200 cells this allows 22 to 43 mines.
				assertTrue(field.getMineCount() >= (int) (cells * 0.11) && field.getMineCount() < (int) (cells * 0.22),
					field.getMineCount() + " mines on " + cells + " cells");
			}
		}
	}

	@Test
	void layoutAbove200MinesKeepsExactCount() {
		// Each deal is random, so twenty are checked.
		for (int i = 0; i < 20; i++)
			assertEquals(264, minesOf(new Minefield(40, 30, 264)).length);
	}

	@Test
	void endStateMarksFlaggedAndQuestionedMines() {
		// Flags the first mine, turns the second into a question mark with two clicks and reveals
		// the third, which loses; the codes expected are 6, 8 and 4 for those, and 7 for the
		// untouched fourth.
		Minefield lost = new Minefield(9, 9, 10);
		int[][] mine = minesOf(lost);
		lost.click(mine[0][0], mine[0][1], false);
		lost.click(mine[1][0], mine[1][1], false);
		lost.click(mine[1][0], mine[1][1], false);
		lost.click(mine[2][0], mine[2][1], true);
		assertEquals(2, lost.getState());
		assertArrayEquals(new byte[] {6, 8, 4, 7}, cells(lost, mine));

		Minefield won = new Minefield(9, 9, 10);
		mine = minesOf(won);
		won.click(mine[0][0], mine[0][1], false);
		won.click(mine[1][0], mine[1][1], false);
		won.click(mine[1][0], mine[1][1], false);
		revealAllSafe(won);
		assertEquals(1, won.getState());
		// After the win a click on a mine changes nothing, and all four mines, whether flagged,
		// questioned or untouched, show 6.
		won.click(mine[3][0], mine[3][1], false);
		assertArrayEquals(new byte[] {6, 6, 6, 6}, cells(won, mine));
	}

	private static int[][] minesOf(Minefield field) {
		boolean[][] mines = mines(field);
		List<int[]> found = new ArrayList<>();
		for (int x = 0; x < field.getWidth(); x++)
			for (int y = 0; y < field.getHeight(); y++)
				if (mines[x][y])
					found.add(new int[] {x, y});
		return found.toArray(new int[0][]);
	}

	private static byte[] cells(Minefield field, int[][] mine) {
		return new byte[] {field.getCell(mine[0][0], mine[0][1]), field.getCell(mine[1][0], mine[1][1]),
			field.getCell(mine[2][0], mine[2][1]), field.getCell(mine[3][0], mine[3][1])};
	}

	@Test
	void adjacentFlagsAgainstTheNumber() {
		Minefield field = new Minefield(9, 9, 10);
		boolean[][] mines = mines(field);
		byte[][] counts = (byte[][]) read(field, "counts");
		for (int x = 1; x < 8; x++) {
			for (int y = 1; y < 8; y++) {
				// Inner cells have all eight neighbours on the board; a count of 8 leaves no safe
				// neighbour for the extra flag, and a count of 0 leaves no mine to flag.
				if (mines[x][y] || counts[x][y] == 0 || counts[x][y] == 8)
					continue;
				// A closed cell's neighbour count is -1; getAdjacentMines counts marked
				// neighbours, so flagging one safe cell raises it past the number.
				assertEquals(-1, field.getNeighborCount(x, y), "closed");
				field.click(x, y, true);
				assertEquals(counts[x][y], field.getNeighborCount(x, y));
				assertEquals(0, field.getAdjacentMines(x, y));
				int safeX = -1, safeY = -1;
				for (int dx = -1; dx <= 1; dx++) {
					for (int dy = -1; dy <= 1; dy++) {
						if (mines[x + dx][y + dy]) {
							field.click(x + dx, y + dy, false);
						} else if (dx != 0 || dy != 0) {
							safeX = x + dx;
							safeY = y + dy;
						}
					}
				}
				assertEquals(counts[x][y], field.getAdjacentMines(x, y));
				field.click(safeX, safeY, false);
				assertEquals(counts[x][y] + 1, field.getAdjacentMines(x, y));
				// Column 9 lies just past a 9-wide board; both methods answer -1 off the board.
				assertEquals(-1, field.getAdjacentMines(9, 0));
				assertEquals(-1, field.getNeighborCount(-1, 0));
				return;
			}
		}
		throw new AssertionError("no numbered inner cell");
	}

	@Test
	void ratingFollowsItsBands() {
		assertEquals(1, new Minefield(40, 30, 264).getRating(), "before the end");
		int[] bandEnds = {5, 10, 15, 25, 40, 65, 105, 170, 275};
		boolean[] seen = new boolean[11];
		// Random boards reach bands 1 to 9, the 264-mine layout 8 to 10.
		for (int i = 0; i < 2000; i++) {
			Minefield field = i % 2 == 0 ? new Minefield(40, 30, 264) : new Minefield();
			revealAllSafe(field);
			int regions = (int) read(field, "regions");
			// value is (regions + mines) * regions / cells in integer arithmetic, and the band is
			// one more than the number of band ends at or below it, up to 10: value 30 passes 5,
			// 10, 15 and 25 but not 40, giving band 5.
			int value = (regions + field.getMineCount()) * regions / (field.getWidth() * field.getHeight());
			int band = 1;
			while (band < 10 && value >= bandEnds[band - 1])
				band++;
			assertEquals(band, field.getRating(), "value " + value);
			seen[band] = true;
		}
		for (int band = 1; band <= 10; band++)
			assertTrue(seen[band], "band " + band);
	}
}
