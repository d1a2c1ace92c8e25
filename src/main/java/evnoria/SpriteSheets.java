/*
 * Loads three sprite strips from class resources, each stacked vertically, and slices them into
 * per-sprite ARGB arrays: 17 buttons of 16x16, 7 faces of 24x24 and 12 digits of 13x23. Getters
 * return the array for an index and throw IllegalArgumentException outside each range.
 */
package evnoria;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Facilitates acquiring the sprite images for the Minesweeper board.
 */
public final class SpriteSheets
{
	private int[][] buttonPixels;
	private int[][] facePixels;
	private int[][] numberPixels;
	
	public SpriteSheets()
	{
		try
		{
			loadImages();
		}
		catch (IOException e)
		{
			// A failed read only prints the stack trace, leaving the unread arrays unset.
			e.printStackTrace();
		}
	}
	
	private void loadImages() throws IOException
	{
		BufferedImage buttons = ImageIO.read(getClass().getResource("images/buttons.png"));
		// 256 = 16*16 pixels per sprite; sprite i starts at y = i*16.
		buttonPixels = new int[17][256];
		
		for (byte index = 0; index < 17; index++)
		{
			buttons.getRGB(0, index << 4, 16, 16, buttonPixels[index], 0, 16);
		}
		
		BufferedImage faces = ImageIO.read(getClass().getResource("images/faces.png"));
		facePixels = new int[7][576];
		
		for (byte index = 0; index < 7; index++)
		{
			faces.getRGB(0, index * 24, 24, 24, facePixels[index], 0, 24);
		}
		
		BufferedImage numbers = ImageIO.read(getClass().getResource("images/numbers.png"));
		// 299 = 13*23 pixels per digit glyph; glyph i starts at y = i*23.
		numberPixels = new int[12][299];
		
		for (byte index = 0; index < 12; index++)
		{
			numbers.getRGB(0, index * 23, 13, 23, numberPixels[index], 0, 13);
		}
	}
	
	public final int[] getButtonPixels(byte index)
	{
		if (index < 0 || index > 16)
		{
			throw new IllegalArgumentException("Invalid index: " + index);
		}
		
		return buttonPixels[index];
	}
	
	public final int[] getFacePixels(byte index)
	{
		if (index < 0 || index > 6)
		{
			throw new IllegalArgumentException("Invalid index: " + index);
		}
		
		return facePixels[index];
	}
	
	public final int[] getNumberPixels(byte index)
	{
		if (index < 0 || index > 11)
		{
			throw new IllegalArgumentException("Invalid index: " + index);
		}
		
		return numberPixels[index];
	}
}
