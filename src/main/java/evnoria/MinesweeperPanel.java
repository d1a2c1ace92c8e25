/*
 * Draws a Minesweeper game into one off-screen image and turns mouse input into moves on a
 * Minefield. newGame sizes the image from the board and paints the frames, cells, face and both
 * counters. Mouse handlers keep the button flags and the last pressed cell, show pressed tiles
 * while buttons are held, and act on release. Board changes are redrawn one cell at a time, and
 * paint only copies the image to the screen. TimerTickListener reads and updates the seconds,
 * gameOver and timer fields.
 */
package evnoria;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The Panel class that handles rendering the board and user input.
 */
public final class MinesweeperPanel extends JPanel implements MouseListener, MouseMotionListener
{
	private static final long serialVersionUID = -2887657743941561605L;
	
	private Minefield board;
	private SpriteSheets sprites = new SpriteSheets();
	/**
	 * All drawing goes into this image; paint copies it to the screen, so every visible change
	 * must be written here first.
	 */
	private BufferedImage buffer;
	private int columns;
	private int rows;
	private int mineCount;
	private int panelWidth;
	private int panelHeight;
	private int gridOffsetX;
	private int gridOffsetY;
	private int faceX;
	private int faceY;
	private int minesLeftX;
	private int minesLeftY;
	/**
	 * Package-private so TimerTickListener can stop it.
	 */
	Timer timer;
	private int timerX;
	private int timerY;
	int seconds;
	private boolean leftDown;
	private boolean rightDown;
	private boolean middleDown;
	private boolean timerStarted;
	boolean gameOver;
	/**
	 * Grid cell pressed last, or -1 for both when none is held; releaseLast uses it to restore
	 * those cells.
	 */
	private int lastX;
	private int lastY;
	private boolean facePressed;
	
	public MinesweeperPanel()
	{
		this(0, 0, 0);
	}
	
	public MinesweeperPanel(int columnCount, int rowCount, int bombCount)
	{
		newGame(columnCount, rowCount, bombCount);
		// The timer is created after newGame runs, so newGame must allow a null timer during
		// construction.
		timer = new Timer(999, new TimerTickListener(this));
		addMouseListener(this);
		addMouseMotionListener(this);
	}
	
	protected final void newGame(int columnCount, int rowCount, int bombCount)
	{
		board = new Minefield(columnCount, rowCount, bombCount);
		
		columns = board.getWidth();
		rows = board.getHeight();
		mineCount = board.getMineCount();
		// Each cell is 16 px, plus the frame margins; 9 columns give 9*16+24 = 168 px.
		panelWidth = (columns << 4) + 24;
		panelHeight = (rows << 4) + 66;
		buffer = new BufferedImage(panelWidth, panelHeight, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = buffer.createGraphics();
		
		graphics.setColor(Color.LIGHT_GRAY);
		graphics.fillRect(2, 2, panelWidth - 4, panelHeight - 4);
		
		drawRaisedBorder(graphics, 0, 0, panelWidth, panelHeight);
		drawRaisedBorder(graphics, 1, 1, panelWidth - 2, panelHeight - 2);
		
		gridOffsetX = 12;
		gridOffsetY = 55;
		
		// panelHeight - 62 equals rows*16 + 4, so the sunken frame wraps the grid with 2 px on
		// each side.
		drawSunkenBorder(graphics, gridOffsetX - 2, gridOffsetY - 2, (columns << 4) + 4, panelHeight - 62);
		drawSunkenBorder(graphics, gridOffsetX - 1, gridOffsetY - 1, (columns << 4) + 2, panelHeight - 64);
		
		drawBoard();
		
		int infoFrameWidth = (columns << 4) + 4;
		
		drawSunkenBorder(graphics, gridOffsetX - 2, 10, infoFrameWidth, 36);
		drawSunkenBorder(graphics, gridOffsetX - 1, 11, infoFrameWidth - 2, 34);
		
		// Centres the 24 px face; with a width of 168 px, faceX = (168-24)/2 = 72.
		faceX = (panelWidth - 24) >> 1;
		faceY = 16;
		
		setFaceImage(board.getState());
		
		minesLeftX = 18;
		minesLeftY = 16;
		
		drawSunkenBorder(graphics, minesLeftX - 1, minesLeftY - 1, 41, 25);
		drawMinesLeft();
		
		// Three 13 px digits take 39 px, so the timer ends 18 px from the right edge, matching the
		// mines counter's 18 px left margin; at width 168 it starts at 111.
		timerX = panelWidth - 57;
		timerY = 16;
		seconds = 0;
		
		drawSunkenBorder(graphics, timerX - 1, timerY - 1, 41, 25);
		drawTimer();
		
		facePressed = false;
		middleDown = false;
		rightDown = false;
		leftDown = false;
		gameOver = false;
		timerStarted = false;
		lastX = lastY = -1;
		
		// Stops a timer left running by the previous game so seconds start again from zero.
		if (timer != null && timer.isRunning())
		{
			timer.stop();
		}
		
		setPreferredSize(new Dimension(panelWidth, panelHeight));
	}
	
	protected final void restart()
	{
		newGame(columns, rows, mineCount);
	}
	
	/**
	 * White top and left edges with gray bottom and right edges give a raised look; the two end
	 * corners are set to light gray.
	 */
	private static void drawRaisedBorder(Graphics graphics, int x, int y, int w, int h)
	{
		graphics.setColor(Color.WHITE);
		graphics.drawLine(x, y, x + w - 2, y);
		graphics.drawLine(x, y + 1, x, y + h - 2);
		graphics.setColor(Color.GRAY);
		graphics.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
		graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
		graphics.setColor(Color.LIGHT_GRAY);
		graphics.fillRect(x + w - 1, y, 1, 1);
		graphics.fillRect(x, y + h - 1, 1, 1);
	}
	
	/**
	 * Same shape as drawRaisedBorder with the colours swapped, so the area looks sunken.
	 */
	private static void drawSunkenBorder(Graphics graphics, int x, int y, int w, int h)
	{
		graphics.setColor(Color.GRAY);
		graphics.drawLine(x, y, x + w - 2, y);
		graphics.drawLine(x, y + 1, x, y + h - 2);
		graphics.setColor(Color.WHITE);
		graphics.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
		graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
		graphics.setColor(Color.LIGHT_GRAY);
		graphics.fillRect(x + w - 1, y, 1, 1);
		graphics.fillRect(x, y + h - 1, 1, 1);
	}
	
	private void drawBoard()
	{
		for (int x = 0; x < columns; x++)
		{
			for (int y = 0; y < rows; y++)
			{
				drawCell(x, y);
			}
		}
	}
	
	private void drawCell(int x, int y)
	{
		if (x < 0 || x >= columns || y < 0 || y >= rows)
		{
			return;
		}
		
		// Maps the cell state to its index in the button sprite sheet
		switch (board.getCell(x, y))
		{
		// The sprite index equals the neighbour count, so sprite 0 is used both for a revealed
		// cell with no neighbours and for a pressed cell in pressCell.
		case 0:
			byte neighbors = board.getNeighborCount(x, y);
			paintCell(x, y, (neighbors < 0 && neighbors >= 9) ? (byte)-1 : neighbors);
			break;
			
		case 1:
			paintCell(x, y, (byte)9);
			break;
			
		case 2:
			paintCell(x, y, (byte)10);
			break;
			
		case 3:
			paintCell(x, y, (byte)11);
			break;
			
		case 4:
			paintCell(x, y, (byte)13);
			break;
			
		case 5:
			paintCell(x, y, (byte)14);
			break;
			
		case 6:
			paintCell(x, y, (byte)15);
			break;
			
		case 7:
			paintCell(x, y, (byte)12);
			break;
			
		case 8:
			paintCell(x, y, (byte)16);
		}
		
		repaint();
	}
	
	private void paintCell(int x, int y, byte index)
	{
		if (x < 0 || x >= columns || y < 0 || y >= rows)
		{
			return;
		}
		
		// Copies one 16x16 sprite; an index outside 0..16 makes SpriteSheets throw.
		buffer.setRGB((x << 4) + gridOffsetX, (y << 4) + gridOffsetY, 16, 16,
				sprites.getButtonPixels(index), 0, 16);
	}
	
	private void setFaceImage(byte state)
	{
		buffer.setRGB(faceX, faceY, 24, 24, sprites.getFacePixels(state), 0, 24);
		repaint();
	}
	
	private void drawMinesLeft()
	{
		drawDigits(minesLeftX, minesLeftY, digitsOf(board.getFlagsLeft()));
	}
	
	final void drawTimer()
	{
		drawDigits(timerX, timerY, digitsOf(seconds));
	}
	
	// Digit sprite 10 is a blank, 11 is the minus sign
	private static byte[] digitsOf(int number)
	{
		// Examples: 5 gives blank, blank, 5; 42 gives blank, 4, 2; 123 gives 1, 2, 3; -5 gives
		// blank, minus, 5; -42 gives minus, 4, 2; -150 gives three minus signs.
		byte[] digits = new byte[3];
		
		digits[0] = (number < -9) ? (byte)11
				: (
						(number < 0) ? (byte)10
						: (
								(number < 100) ? (byte)10
								: (byte)(number / 100)
								)
						);
		
		digits[1] = (number < -99) ? (byte)11
				: (
						(number < -9) ? (byte)((-number / 10) % 10)
								: (
										(number < 0) ? (byte)11
										: (
												(number < 10) ? (byte)10
												: (byte)((number / 10) % 10)
												)
										)
						);
		
		digits[2] = (number < -99) ? (byte)11
				: (
						(number < 0) ? (byte)(-number % 10)
									: (byte)(number % 10)
						);
		
		return digits;
	}
	
	private void drawDigits(int x, int y, byte[] digits)
	{
		for (int i = 0; i < digits.length; i++)
		{
			// Glyphs are placed 13 px apart, so the three fill 39 px inside the 41 px frame drawn
			// one pixel to the left.
			buffer.setRGB(x + i * 13, y, 13, 23, sprites.getNumberPixels(digits[i]), 0, 13);
		}
		
		repaint();
	}
	
	/**
	 * Replaces the default painting entirely, so only the buffer is shown.
	 */
	@Override
	public final void paint(Graphics graphics)
	{
		graphics.drawImage(buffer, 0, 0, this);
	}
	
	/**
	 * Maps a panel x to a column; for x = 52, (52-12) >> 4 = 2. Returns -1 outside the grid, which
	 * callers treat as off the board.
	 */
	private int columnAt(int x)
	{
		if (x >= gridOffsetX && x < gridOffsetX + (columns << 4))
		{
			return (x - gridOffsetX) >> 4;
		}
		
		return -1;
	}
	
	private int rowAt(int y)
	{
		if (y >= gridOffsetY && y < gridOffsetY + (rows << 4))
		{
			return (y - gridOffsetY) >> 4;
		}
		
		return -1;
	}
	
	private boolean isOnFace(int x, int y)
	{
		if (x >= faceX && x < faceX + 24 && y >= faceY && y < faceY + 24)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Shows the cells under the cursor as held: a single cell for the left button, or the 3x3
	 * block around it for left plus right or for the middle button.
	 */
	private void pressCells(int x, int y, boolean dragging)
	{
		if (x < 0 || x >= columns || y < 0 || y >= rows)
		{
			return;
		}
		
		if (gameOver)
		{
			return;
		}
		
		// While dragging inside the same cell nothing changes, so the redraw is skipped; a fresh
		// press always redraws.
		if (x == lastX && y == lastY)
		{
			if (dragging)
			{
				return;
			}
		}
		
		// Restores the previously pressed cells before pressing new ones, so only one press area
		// is visible.
		releaseLast(lastX, lastY);
		
		if ((leftDown && rightDown) || middleDown)
		{
			pressCell(x - 1, y - 1);
			pressCell(x, y - 1);
			pressCell(x + 1, y - 1);
			pressCell(x - 1, y);
			pressCell(x, y);
			pressCell(x + 1, y);
			pressCell(x - 1, y + 1);
			pressCell(x, y + 1);
			pressCell(x + 1, y + 1);
		}
		else if (leftDown)
		{
			pressCell(x, y);
		}
		
		// Face sprite 0 is shown while the left or middle button is held on the grid.
		if (leftDown || middleDown)
		{
			setFaceImage((byte)0);
		}
		
		repaint();
		lastX = x;
		lastY = y;
	}
	
	/**
	 * Only cells whose state is 1 are drawn pressed, using sprite 0; cells in other states stay as
	 * drawn.
	 */
	private void pressCell(int x, int y)
	{
		if (x < 0 || x >= columns || y < 0 || y >= rows)
		{
			return;
		}
		
		if (board.getCell(x, y) == 1)
		{
			paintCell(x, y, (byte)0);
		}
	}
	
	/**
	 * Reads the current button flags to decide between one cell and a 3x3 block, so it must run
	 * before those flags change; it also restores the face from the board state.
	 */
	private void releaseLast(int x, int y)
	{
		if ((leftDown && rightDown) || middleDown)
		{
			redrawCell(x - 1, y - 1);
			redrawCell(x, y - 1);
			redrawCell(x + 1, y - 1);
			redrawCell(x - 1, y);
			redrawCell(x, y);
			redrawCell(x + 1, y);
			redrawCell(x - 1, y + 1);
			redrawCell(x, y + 1);
			redrawCell(x + 1, y + 1);
		}
		else if (leftDown)
		{
			redrawCell(x, y);
		}
		
		setFaceImage(board.getState());
		repaint();
	}
	
	private void redrawCell(int x, int y)
	{
		if (x < 0 || x >= columns || y < 0 || y >= rows)
		{
			return;
		}
		
		drawCell(x, y);
	}
	
	/**
	 * Acts once per hold, only for the left button without the right; facePressed blocks repeats
	 * while dragging over the face.
	 */
	private void pressFace()
	{
		if (!facePressed && leftDown && !rightDown)
		{
			facePressed = true;
			byte state = board.getState();
			
			// States 1 to 4 are shifted up by three to pick the face shown while it is held, so
			// state 3 shows sprite 6.
			if (state > 0 && state <= 4)
			{
				state += 3;
			}
			
			setFaceImage(state);
		}
	}
	
	/**
	 * Opens one cell on the board, updates the face and, when the state is no longer 3, ends the
	 * game and redraws the whole board.
	 */
	private void revealCell(int x, int y)
	{
		if (x < 0 || x >= columns || y < 0 || y >= rows)
		{
			return;
		}
		
		if (board.getCell(x, y) == 0)
		{
			return; // Already revealed
		}
		
		if (gameOver)
		{
			return;
		}
		
		// The true flag is used for left-button reveals; right-button clicks pass false.
		board.click(x, y, true);
		drawCell(x, y);
		
		byte state = board.getState();
		
		setFaceImage(state);
		
		if (state != 3)
		{
			gameOver = true;
			drawBoard();
			
			if (state == 1 && board.getRating() >= 10)
			{
				JOptionPane.showMessageDialog(this, board.decodeString(), "You win!", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		
		// A cell with no neighbouring mines opens its eight neighbours. The recursion stops
		// because revealCell returns at once for cells already in state 0.
		if (board.getNeighborCount(x, y) == 0)
		{
			floodReveal(x, y);
		}
	}
	
	private void floodReveal(int x, int y)
	{
		if (board.getCell(x, y) != 0)
		{
			return; // Only flood from revealed cells
		}
		
		revealCell(x - 1, y - 1);
		revealCell(x, y - 1);
		revealCell(x + 1, y - 1);
		revealCell(x - 1, y);
		revealCell(x + 1, y);
		revealCell(x - 1, y + 1);
		revealCell(x, y + 1);
		revealCell(x + 1, y + 1);
	}
	
	public final void mouseClicked(MouseEvent event)
	{
		// Do nothing if the user clicks
	}
	
	public final void mousePressed(MouseEvent event)
	{
		// The SwingUtilities checks look at the event's modifiers, so a press with another button
		// still held can set two flags, which selects the 3x3 chord.
		leftDown = SwingUtilities.isLeftMouseButton(event);
		middleDown = SwingUtilities.isMiddleMouseButton(event);
		rightDown = SwingUtilities.isRightMouseButton(event);
		
		int cursorX = event.getX();
		int cursorY = event.getY();
		
		int column = columnAt(cursorX);
		int row = rowAt(cursorY);
		
		if (column != -1 && row != -1)
		{
			pressCells(column, row, false);
		}
		else
		{
			if (isOnFace(cursorX, cursorY))
			{
				pressFace();
			}
		}
	}
	
	public final void mouseReleased(MouseEvent event)
	{
		// Ignores releases that name no button.
		if (event.getButton() == MouseEvent.NOBUTTON)
		{
			return;
		}
		
		int cursorX = event.getX();
		int cursorY = event.getY();
		
		int column = columnAt(cursorX);
		int row = rowAt(cursorY);
		
		if (column != -1 && row != -1)
		{
			// Clears the pressed look before the move so the redrawn cells show the board's new
			// state.
			releaseLast(lastX, lastY);
			if (column >= 0 && column < columns && row >= 0 && row < rows)
			{
				if ((leftDown && rightDown) || middleDown)
				{
					// Opens the neighbours only when the two counts from the board match;
					// floodReveal still does nothing unless the cell is revealed.
					if (board.getAdjacentMines(column, row) == board.getNeighborCount(column, row))
					{
						floodReveal(column, row);
					}
				}
				else if (leftDown)
				{
					revealCell(column, row);
					// The first left-button reveal starts the clock; timerStarted keeps it from
					// restarting after the listener stops it.
					if (!timerStarted && !timer.isRunning())
					{
						timerStarted = true;
						timer.start();
					}
				}
				else if (rightDown)
				{
					board.click(column, row, false);
					drawCell(column, row);
				}
				
				// Refreshed after every move on the grid, since flags and reveals can both change
				// the count.
				drawMinesLeft();
			}
		}
		else
		{
			if (isOnFace(cursorX, cursorY))
			{
				if (leftDown && !rightDown)
				{
					// Releasing the left button over the face starts a new game of the same size
					// and mine count.
					restart();
				}
			}
		}
		
		leftDown = !SwingUtilities.isLeftMouseButton(event);
		middleDown = !SwingUtilities.isMiddleMouseButton(event);
		rightDown = !SwingUtilities.isRightMouseButton(event);
	}
	
	public final void mouseEntered(MouseEvent event)
	{
		// Do nothing if the mouse enters
	}
	
	public final void mouseExited(MouseEvent event)
	{
		// Do nothing if the mouse exits
	}
	
	/**
	 * Tracks the held press as the cursor moves: cells follow the cursor inside the grid, the face
	 * is pressed or unpressed depending on whether it is under the cursor.
	 */
	public final void mouseDragged(MouseEvent event)
	{
		int cursorX = event.getX();
		int cursorY = event.getY();
		
		int column = columnAt(cursorX);
		int row = rowAt(cursorY);
		
		if (column != -1 && row != -1)
		{
			pressCells(column, row, true);
		}
		else
		{
			if (isOnFace(cursorX, cursorY))
			{
				pressFace();
			}
			else
			{
				if (facePressed)
				{
					if (leftDown && !rightDown)
					{
						facePressed = false;
						setFaceImage(board.getState());
					}
				}
			}
		}
		
		// Leaving the grid releases any pressed cells and sets the last cell to -1, so a later
		// release off the grid has nothing to restore.
		if ((column == -1 || row == -1) && !(lastX == -1 && lastY == -1))
		{
			releaseLast(lastX, lastY);
			lastX = lastY = -1;
		}
	}
	
	public final void mouseMoved(MouseEvent event)
	{
		// Do nothing if the mouse moves
	}
}
