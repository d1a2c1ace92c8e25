/*
 * Holds one Minesweeper game: where the mines are, how many mines touch each cell, what the player
 * sees of each cell, and whether play is running, won or lost. The constructor clamps or
 * randomises size and mine count, then placeMines fills mines and counts together through
 * placeMine. Callers play with click and read the board with getCell, getNeighborCount and
 * getAdjacentMines. When a click ends the game, markEndState rewrites the cover to show the
 * outcome, and countRegions computes the region total that getRating and decodeString read.
 */
package evnoria;

import java.util.Arrays;
import java.util.Random;

public final class Minefield {

	// playfield
	private boolean[][] mines;
	/**
	 * Visible state of each cell, using the codes listed above click; every cell starts at 1
	 * (closed).
	 */
	private byte[][] cover;
	/**
	 * Mines among the eight neighbours, built only by placeMine; mine cells get counts too.
	 */
	private byte[][] counts;

	// new game parameters
	private int width;
	private int height;
	private int mineCount;

	// game state
	private int safeRemaining;
	/**
	 * Starts at mineCount, drops per flag placed and rises per flag removed; flagging is not
	 * limited, so it can go negative.
	 */
	private int flagsLeft;
	private byte state;

	// difficulty rating
	private boolean[][] visited;
	/**
	 * Stays 0 while the game runs, so getRating returns 1 until the game ends.
	 */
	private int regions;

	// fixed mine layout for large boards: tens digit = x offset, units digit = y offset
	private static final int[] clearPattern = {173, 124, 167, 21, 105, 72, 82, 104, 56, 42,
		51,  35,  87, 115, 13, 17, 137, 106, 141,  25,
		55, 184,  61, 176, 54, 73, 161, 181,  63,  23,
		164, 157, 121, 185, 15, 96,   1,  75,   5,  31,
		117,  33, 177, 93, 133, 43,  27, 131, 172, 112,
		92,   6, 113, 146, 66, 143,  83,  97,  85, 166,
		11,  135, 152, 101, 153, 186 };

	public Minefield() {
		this(0, 0, 0);
	}

	public Minefield(int w, int h, int mc) {
		final Random random = new Random();

		// Out-of-range sizes are replaced at random: width 8..39, height 8..29.
		width = w >= 8 && w <= 40 ? w : random.nextInt(32) + 8;
		height = h >= 8 && h <= 30 ? h : random.nextInt(22) + 8;
		final int minMines = (int)(width * height * 0.11);
		final int maxMines = (int)(width * height * 0.22);
		// The mine count must lie between 11% and 22% of the cells. For 9x9 that is 8..17, so 10
		// is kept. Otherwise nextInt gives min..max-1, e.g. 7..13 on an 8x8 board.
		mineCount = mc >= minMines && mc <= maxMines ? mc : random.nextInt(maxMines - minMines) + minMines;

		placeMines();

		// Win condition: this counter reaches zero once every non-mine cell has been opened.
		safeRemaining = width * height - mineCount;
		flagsLeft = mineCount;
		state = 3;
	}

	// with more than 200 mines, the fixed layout is placed at a random offset
	// and the remaining mines are kept outside its 19x8 area
	private void placeMines() {
		mines = new boolean[width][height];
		cover = new byte[width][height];
		counts = new byte[width][height];
		for(int i = 0; i < width; i++) Arrays.fill(cover[i], (byte)1);

		final Random random = new Random();
		int minX = (int)Math.sqrt(1337);
		int minY = (int)Math.log(1337);
		int mc = mineCount;

		// More than 200 mines needs at least 914 cells, which forces width of at least 31 and
		// height of at least 23, so both nextInt bounds are positive. With the largest x offset at
		// 18, the layout's right edge minX+18 stays below width.
		if(mineCount > 200) {
			minX = 3 + random.nextInt(width - 25);
			minY = 3 + random.nextInt(height - 14);
			mc -= clearPattern.length;

			// Example: v = 173 puts a mine at (minX+17, minY+3).
			for(int v : clearPattern) {
				placeMine(minX + v / 10, minY + v % 10);
			}
		}

		for(int i = 0; i < mc; i++) {
			int x, y;
			do {
				x = random.nextInt(width);
				y = random.nextInt(height);
			} while((mineCount > 200 &&
					(x >= minX && x <= minX + 18) && (y >= minY && y <= minY + 7)) ||
				mines[x][y]);
			placeMine(x, y);
		}
	}

	/**
	 * Does not check for an existing mine, so placing the same cell twice would add its neighbour
	 * counts twice; the random loop only passes cells that have no mine yet.
	 */
	private void placeMine(int x, int y) {
		if(x < 0 || x >= width ||
			y < 0 || y >= height) return;

		mines[x][y] = true;

		incrementCount(x - 1, y - 1);
		incrementCount(x    , y - 1);
		incrementCount(x + 1, y - 1);
		incrementCount(x - 1, y    );
		incrementCount(x + 1, y    );
		incrementCount(x - 1, y + 1);
		incrementCount(x    , y + 1);
		incrementCount(x + 1, y + 1);
	}

	private void incrementCount(int x, int y) {
		if(x < 0 || x >= width ||
			y < 0 || y >= height) return;

		counts[x][y]++;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final int getMineCount() {
		return mineCount;
	}

	public final byte getCell(int x, int y) {
		if(x < 0 || x >= width ||
			y < 0 || y >= height)
			return -1;

		return cover[x][y];
	}

	// cell states:
	// 0 = cleared
	// 1 = closed
	// 2 = flag
	// 3 = question
	// 4 = mine (end only)
	// 5 = wrong flag
	// 6 = flagged mine, or any mine on a win
	// 7 = closed mine (lose only)
	// 8 = questioned mine (lose only)
	// game state: 1 = won, 2 = lost, 3 = running
	public final void click(int x, int y, boolean isButtonLeft) {
		if(x < 0 || x >= width ||
			y < 0 || y >= height) return;

		if(state != 3) return;

		if(isButtonLeft) {
			// Left clicks act only on closed cells, so flags and question marks protect a cell.
			// Only the clicked cell opens; zero-count neighbours are not revealed automatically.
			if(cover[x][y] != 1) return;

			if(mines[x][y]) {
				cover[x][y] = 4;
				state = 2;
				// The state must be set before these calls, because both return early while state
				// is still 3.
				markEndState();
				countRegions();
				return;
			} else {
				cover[x][y] = 0;
				if(--safeRemaining == 0) {
					state = 1;
					markEndState();
					countRegions();
					return;
				}
			}
		} else {
			// Right clicks cycle closed, flag, question, closed; flagsLeft changes only when
			// entering or leaving a flag.
			if(cover[x][y] == 1) { // closed
				cover[x][y] = 2;
				flagsLeft--;
			} else if(cover[x][y] == 2) { // flag
				cover[x][y] = 3;
				flagsLeft++;
			} else if(cover[x][y] == 3) { // question
				cover[x][y] = 1;
			}
		}
	}

	public final byte getNeighborCount(int x, int y) {
		if(x < 0 || x >= width ||
			y < 0 || y >= height)
			return -1;

		// Returns the mine count only for cleared cells, so closed or marked cells cannot leak
		// their count.
		return cover[x][y] == 0 ? counts[x][y] : -1;
	}

	public final byte getAdjacentMines(int x, int y) {
		if(x < 0 || x >= width ||
			y < 0 || y >= height)
			return -1;

		// Sums the neighbours that are flagged or are opened mines, giving 0..8; off-board
		// neighbours count 0.
		return (byte)(isMarkedMine(x - 1, y - 1) +
			isMarkedMine(x    , y - 1) +
			isMarkedMine(x + 1, y - 1) +
			isMarkedMine(x - 1, y    ) +
			isMarkedMine(x + 1, y    ) +
			isMarkedMine(x - 1, y + 1) +
			isMarkedMine(x    , y + 1) +
			isMarkedMine(x + 1, y + 1));
	}

	// 0 = no mine
	// 1 = revealed mine or flag
	private byte isMarkedMine(int x, int y) {
		if(x < 0 || x >= width ||
			y < 0 || y >= height)
			return 0;

		if(mines[x][y] && cover[x][y] == 0) return 1;
		if(cover[x][y] == 2) return 1;

		return 0;
	}

	public final int getFlagsLeft() {
		return flagsLeft;
	}

	public final byte getState() {
		return state;
	}

	private void markEndState() {
		// On a win, every unflagged mine becomes 6. On a loss, closed mines become 7 and
		// questioned mines 8. In both cases flagged mines become 6, flags on safe cells become 5,
		// and the clicked mine keeps 4.
		if(state == 3) return;

		for(int x = 0; x < width; x++) {
			for(int y = 0; y < height; y++) {
				if(mines[x][y]) {
					if(cover[x][y] == 1) {
						cover[x][y] = state == 1 ? (byte)6 : (byte)7;
					} else if(cover[x][y] == 2) {
						cover[x][y] = 6;
					} else if(cover[x][y] == 3) {
						cover[x][y] = state == 1 ? (byte)6 : (byte)8;
					}
				} else if(cover[x][y] == 2) {
					cover[x][y] = 5;
				}
			}
		}
	}

	public final int getRating() {
		// Integer arithmetic, e.g. 100 regions on 40x30 with 264 mines gives 364*100/1200 = 30,
		// which falls in the 25..39 band and returns 5.
		int rating = (regions + mineCount) * regions / (width * height);

		if(rating < 5) return 1;
		if(rating < 10) return 2;
		if(rating < 15) return 3;
		if(rating < 25) return 4;
		if(rating < 40) return 5;
		if(rating < 65) return 6;
		if(rating < 105) return 7;
		if(rating < 170) return 8;
		if(rating < 275) return 9;

		return 10;
	}

	// counts openings plus numbered cells that do not touch an opening
	private void countRegions() {
		if(state == 3) return;

		regions = 0;
		visited = new boolean[width][height];

		for(int x = 0; x < width; x++) {
			for(int y = 0; y < height; y++) {
				if(visited[x][y] || mines[x][y]) continue;

				// A zero-count cell starts one opening, and the flood fill also marks its numbered
				// border as visited. A numbered cell counts as its own region only if none of its
				// neighbours is an empty cell.
				if(counts[x][y] == 0) {
					regions++;
					floodFill(x, y);
				} else if(!isEmptyCell(x - 1, y - 1) && !isEmptyCell(x, y - 1) && !isEmptyCell(x + 1, y - 1) &&
					!isEmptyCell(x - 1, y) && !isEmptyCell(x + 1, y) &&
					!isEmptyCell(x - 1, y + 1) && !isEmptyCell(x, y + 1) && !isEmptyCell(x + 1, y + 1)) {
					visited[x][y] = true;
					regions++;
				}
			}
		}
	}

	private void floodFill(int x, int y) {
		if(x < 0 || x >= width ||
			y < 0 || y >= height) return;

		if(visited[x][y]) return;

		visited[x][y] = true;

		// Numbered cells are marked visited but not expanded, so the fill stops at the opening's
		// border. Recursion depth grows with the opening's size.
		if(counts[x][y] != 0) return;

		floodFill(x - 1, y - 1);
		floodFill(x    , y - 1);
		floodFill(x + 1, y - 1);
		floodFill(x - 1, y    );
		floodFill(x + 1, y    );
		floodFill(x - 1, y + 1);
		floodFill(x    , y + 1);
		floodFill(x + 1, y + 1);
	}

	private boolean isEmptyCell(int x, int y) {
		if(x < 0 || x >= width ||
			y < 0 || y >= height)
			return false;

		return counts[x][y] == 0 && !mines[x][y];
	}

	/**
	 * XORs each clearPattern entry with the matching pw entry, the low byte of mineCount and
	 * getRating, giving one char per pattern entry. The result therefore changes with the mine
	 * count and with the rating, which stays 1 until the game ends.
	 */
	public final String decodeString() {
		final int[] pw = {236, 17, 203, 112, 25, 43, 36, 31, 86, 73, 69, 72, 58, 31, 124, 63, 171, 17, 224, 110, 21, 205,
				86, 220, 21, 107, 247, 223, 88, 53, 213, 250, 24, 201, 104, 22, 35, 58, 104, 113, 2, 87, 218, 48,
				233, 9, 116, 232, 201, 26, 42, 36, 17, 245, 96, 198, 48, 14, 50, 207, 104, 232, 255, 15, 250, 153};

		final StringBuffer s = new StringBuffer(clearPattern.length);
		for(int i = 0; i < clearPattern.length; i++)
			s.append((char)(clearPattern[i] ^ pw[i] ^ (mineCount & 0x00FF) ^ getRating()));

		return s.toString();
	}
}
