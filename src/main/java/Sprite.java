/*
 * Reads a sprite description from a stream and draws one block of it, called a cell, as a set of
 * tile pieces. load must run first: it fills the tile rectangles, the per-block piece lists and
 * bounds, the sequences and the block rectangles that the draw methods index. drawPieces walks a
 * cell's pieces; each piece names a tile, a MIDP transform and an x/y offset from the drawing
 * point. It folds the caller's flips into that transform, places and clips the piece to a 240x320
 * area, then draws it either from the shared image or as a frame of the Animation.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ------------------------------------------------------------
// Class Sprite
// Purpose: Loading, administration and display of sprites.
// ------------------------------------------------------------

public final class Sprite
{

	/**
	 * Eight shorts per block: two optional four-short rectangles, read only when block flag 0x80
	 * or 0x40 is set; otherwise they stay 0.
	 */
	public short[] pieceBounds;
	/**
	 * Number of pieces in each block.
	 */
	private byte[] pieceCounts;
	/**
	 * Index of each block's first piece; the pieces of all blocks are stored one after another in
	 * block order.
	 */
	private short[] pieceStarts;
	/**
	 * Two bytes per piece: the tile's low 8 bits, then 5 more tile bits under 3 transform bits.
	 */
	private byte[] pieceTiles;
	/**
	 * Two shorts per piece: the x and y offset from the cell's drawing point.
	 */
	private short[] pieceOffsets;

	/**
	 * Frame count of each sequence; sequences holds two bytes per frame.
	 */
	public byte[] sequenceLengths;
	public byte[][] sequences;
	private boolean loading;
	public byte[] flags;

	/**
	 * Four ints per rectangle, read at the end of load.
	 */
	public int[] blockRects;

	/**
	 * Four shorts per tile: x, y, width and height within image.
	 */
	private short[] tileRects;
	public Image image;		// Image, only set in non-animatable sprites.
	public Animation animation;	// Animation, only set in animatable sprites.
	public static int scratchInts[];
	public static long scratchLongs[];

	public int spriteFlags;

	/**
	 * Fixed point in 1/256 units: 256 draws at full size, 128 would halve widths, heights and
	 * offsets.
	 */
	private int scale = 256;

	/**
	 * Reads sprite data in a fixed order: flags, tile rectangles, pieces, sequences, blocks. Every
	 * count read here sizes an array, so a short or malformed stream ends in an IOException or an
	 * index error.
	 */
	public final void load (DataInputStream inStream, int index)
					throws IOException
	{
    	spriteFlags = MainCanvas.readInt (inStream);

	    // Read and dropped, only to keep the stream at the next field.
	    MainCanvas.readUnsignedShort (inStream);

	    // Read tile rectangles.

		int tileCount = MainCanvas.readUnsignedShort (inStream);
		loading = true;
		tileRects = new short[tileCount << 2];
		loading = false;
        // loading was set back to false just above, so the skip branch never runs and the tile
        // rectangles are always read.
        if (loading)
        {
			for (int c = 0; c < tileCount; c++)
				for (int i = 0; i < 4; i++)
					inStream.skip (2);
        }
        else
        {
			for (int c = 0; c < tileCount; c++)
				for (int i = 0; i < 4; i++)
					tileRects[(c << 2) + i] = MainCanvas.readShort (inStream);
        }

	    // Read piece details.

		int numBlocks = MainCanvas.readUnsignedShort (inStream);
		pieceBounds = new short[numBlocks << 3];
		pieceCounts = new byte[numBlocks];
		pieceStarts = new short[numBlocks];
		// Running piece total, so each block's start is the sum of the counts before it.
		short nextPiece = 0;

		int numPieces = MainCanvas.readUnsignedShort (inStream);
		pieceOffsets = new short[numPieces << 1];
		pieceTiles = new byte[numPieces << 1];

		for (int i = 0; i < numBlocks; i++)
		{
			byte blockFlags = MainCanvas.readUnsignedByte (inStream);

			int blockPieceCount = MainCanvas.readUnsignedByte (inStream);
			pieceCounts[i] = (byte) blockPieceCount;
			pieceStarts[i] = nextPiece;
			// Index into the two-entries-per-piece arrays; if block 0 holds 3 pieces, block 1
			// starts at piece 3 and q is 6.
			int q = nextPiece << 1;
			nextPiece += blockPieceCount;

			while (--blockPieceCount >= 0)
			{
				pieceTiles[q] = MainCanvas.readByte (inStream);
				pieceTiles[q + 1] = MainCanvas.readByte (inStream);
				pieceOffsets[q] = MainCanvas.readShort (inStream);
				pieceOffsets[q + 1] = MainCanvas.readShort (inStream);
				q += 2;
			}

			if ((blockFlags & 0x80) != 0)
			{
				pieceBounds[(i << 3)] = MainCanvas.readShort (inStream);
				pieceBounds[(i << 3) + 1] = MainCanvas.readShort (inStream);
				pieceBounds[(i << 3) + 2] = MainCanvas.readShort (inStream);
				pieceBounds[(i << 3) + 3] = MainCanvas.readShort (inStream);
			}

			if ((blockFlags & 0x40) != 0)
			{
				pieceBounds[(i << 3) + 4] = MainCanvas.readShort (inStream);
				pieceBounds[(i << 3) + 5] = MainCanvas.readShort (inStream);
				pieceBounds[(i << 3) + 6] = MainCanvas.readShort (inStream);
				pieceBounds[(i << 3) + 7] = MainCanvas.readShort (inStream);
			}
		}

	    // Read sequences.

		int sequenceCount = MainCanvas.readUnsignedShort (inStream);
		sequenceLengths = new byte[sequenceCount];
		sequences = new byte[sequenceCount][];
		flags = new byte[sequenceCount];

		for (int i = 0; i < sequenceCount; i++)
		{
			byte frameCount = MainCanvas.readUnsignedByte (inStream);
			sequenceLengths[i] = frameCount;

			try
			{
				// Each sequence holds two bytes per frame. The catch leaves sequences[i] null, so the
				// readInto after it gets a null buffer.
				sequences[i] = new byte[frameCount << 1];
			}
			catch (Exception e)
			{
		    	Debug.traceException();
			}

	        MainCanvas.readInto (inStream, sequences[i], 0, frameCount << 1);
			flags[i] = MainCanvas.readUnsignedByte (inStream);
		}

	    // Read blocks.

		int numRects = MainCanvas.readUnsignedByte (inStream);
		// The stored count is one less than the number of rectangles, so 0 still reads one
		// rectangle.
		numRects++;
		blockRects = new int[numRects << 2];

		for (int i = 0; i < numRects; i++)
		{
			blockRects[(i << 2)] = MainCanvas.readInt (inStream);
			blockRects[(i << 2) + 1] = MainCanvas.readInt (inStream);
			blockRects[(i << 2) + 2] = MainCanvas.readInt (inStream);
			blockRects[(i << 2) + 3] = MainCanvas.readInt (inStream);
		}
	}



// non-animated draws
	public final void draw (int setnum, int cell, int x, int y, boolean xFlip, boolean yFlip)
	{
		// Ignores setnum and yFlip: palette 0 and no vertical flip are always passed.
		draw (0,cell,x,y,xFlip,false,MainCanvas.graphics);
	}

	public final void draw (int setnum, int cell, int x, int y, boolean xFlip, boolean yFlip, Graphics g)
	{
    	try
		{
			drawPieces (setnum, cell, x, y, xFlip, yFlip, g, -1, true);
		}
    	catch (Exception e)
    	{
	       	Debug.traceException();
    	}
	}

	public final void drawAt (int setnum, int cell, int x, int y, boolean xFlip, boolean yFlip, boolean draw)  // Setnum is irrelevant.
	{
		// Ignores setnum, cell and yFlip and always draws cell 14 with palette 0; with draw false
		// the clip is not set but the pieces are still drawn.
		drawPieces (0, 14, x, y, xFlip, false, MainCanvas.graphics, -1, draw);
	}

	private void drawPieces (int setnum, int cell, int x, int y, boolean xFlip, boolean yFlip, Graphics g, int layer, boolean draw)
	{
		int clipLeft;
		int clipTop;
		int clipRight;
		int clipBottom;

		byte[] pTiles = pieceTiles;
		short[] pOffsets = pieceOffsets;
		int piece;
		int offset;

		// offset and limit step through the two-per-piece arrays; with pieceStarts 3 and a count
		// of 2 they are 6 and 10, visiting pieces at 6 and 8.
		offset = pieceStarts[cell] << 1;
		int limit = (pieceCounts[cell] << 1) + offset;

		for (piece = offset; piece < limit; piece += 2)
		{
			// For bytes 0x05 and 0x41 the tile below is 5 + (1 << 8) = 261 and the transform is
			// 0x41 >> 5 = 2.
			int rot = (pTiles[piece + 1] & 255) >> 5;

			int tileX;
			int tileY;
			int tileWidth;
			int tileHeight;
			int tileOffset;

	    	if (animation != null)
	    	{
				int tile = (pTiles[piece] & 255) +
						((pTiles[piece + 1] & 0x1f) << 8);

				// frameSizes holds a width byte and a height byte per frame. tileOffset is four
				// times the tile number, so the >> 2 below turns it back into the frame number.
				tile = tile << 1;

				tileOffset = tile << 1;
				tileX = 0;
				tileY = 0;

				if (scale != 256)
				{
					tileWidth = animation.frameSizes[tile] * scale >> 8;
					tileHeight = animation.frameSizes[tile + 1] * scale >> 8;
				}
				else
				{
					tileWidth = animation.frameSizes[tile] & 255;
					tileHeight = animation.frameSizes[tile + 1] & 255;
				}
	    	}
	    	else
	    	{
				int tile = (pTiles[piece] & 255) +
						((pTiles[piece + 1] & 0x1f) << 8);
				// The tileRects array holds four shorts per tile (x, y, width, height) in the source
				// image.
				tile = tile << 2;

				tileX = tileRects[tile];
				tileY = tileRects[tile + 1];
				tileOffset = tile;

				if (scale != 256)
				{
					tileWidth = tileRects[tile + 2] * scale >> 8;
					tileHeight = tileRects[tile + 3] * scale >> 8;
				}
				else
				{
					tileWidth = tileRects[tile + 2];
					tileHeight = tileRects[tile + 3];
				}
	    	}

			int drawX;
			int drawY;

			// Transforms 0 to 3 keep width and height; bit 2 mirrors horizontally and bit 1
			// vertically, so a caller flip negates the offset and toggles that bit.
			if (rot < 4)		// Non-inverted rotation.
			{
				if (xFlip)		// h-flipped.
				{
					if (scale != 256) {
						drawX = x - (pOffsets[piece] * scale >> 8);
					}
					else {
						drawX = x - pOffsets[piece];
					}
					rot = rot ^ 2;
				}
				else				// Not h-flipped.
				{
					if (scale != 256) {
						drawX = x + (pOffsets[piece] * scale >> 8);
					}
					else {
						drawX = x + pOffsets[piece];
					}
				}

				if (yFlip)		// v-flipped.
				{
					if (scale != 256) {
						drawY = y - (pOffsets[piece + 1] * scale >> 8);
					}
					else {
						drawY = y - pOffsets[piece + 1];
					}
					rot = rot ^ 1;
				}
				else				// Not v-flipped.
				{
					if (scale != 256) {
						drawY = y + (pOffsets[piece + 1] * scale >> 8);
					}
					else {
						drawY = y + pOffsets[piece + 1];
					}
				}

				// A horizontal mirror makes the tile extend left from the offset point, so the
				// rectangle shifts left by its width; the vertical case below shifts it up.
				if ((rot & 2) != 0)
					drawX = drawX - tileWidth;

				if ((rot & 1) != 0)
					drawY = drawY - tileHeight;
			}
			else				// Inverted rotation.
			{
		    	// Transforms 4 to 7 turn the tile by 90 degrees, so its on-screen width is
		    	// tileHeight and its height tileWidth, which is why those are swapped in the
		    	// shifts below.
		    	if (scale != 256)
		    	{
		    		drawY = (y + (pOffsets[piece + 1] * scale >> 8));
		    	}
		    	else
		    	{
					if (yFlip)		// v-flipped.
						drawY = (y - pOffsets[piece + 1]);
					else				// Not v-flipped.
						drawY = y + pOffsets[piece + 1];
		    	}

				if (xFlip)		// h-flipped.
				{
		    		if (scale != 256)
		    		{
		    			drawX = (x - (pOffsets[piece] * scale >> 8));
		    		}
		    		else
		    		{
			       		if (rot == 4) counter++;
			       		if (rot == 6) counter++;
			       		if (rot == 7) counter++;
			       		if (rot == 5) counter++;
	       				counter = piece;
						drawX = (x - pOffsets[counter]);
				    }

				    // A horizontal flip swaps each transform with its mirrored partner.
				    if (rot == 4)
					    rot = 5;
					else if (rot == 5)
					    rot = 4;
					else if (rot == 6)
					    rot = 7;
					else if (rot == 7)
					    rot = 6;
				}
				else			// Not h-flipped.
				{
		    		if (scale != 256)
		    		{
		    			drawX = (x + (pOffsets[piece] * scale >> 8));
		    		}
		    		else
		    		{
						drawX = (x + pOffsets[piece]);
	   		    	}
				}

				if (rot == 4)
				{
					if (yFlip)	// v-flipped.
					{
						drawY = drawY - tileWidth;
						rot = 6;
					}
				}
				else if (rot == 5)
				{
					drawX = drawX - tileHeight;

					if (yFlip)	// v-flipped.
					{
						drawY = drawY - tileWidth;
						rot = 7;
					}
				}
				else if (rot == 6)
				{
					if (yFlip)	// v-flipped.
						rot = 4;
					else
						drawY = drawY - tileWidth;
				}
				else if (rot == 7)
				{
					drawX = drawX - tileHeight;

					if (yFlip)	// v-flipped.
						rot = 5;
					else
						drawY = drawY - tileWidth;
				}
			}

			// The clip covers the piece as drawn, with width and height swapped for transforms 4
			// to 7, then is clamped to 0..240 by 0..320.
			if (rot < 4)
			{
	    		clipLeft = drawX;
				clipTop = drawY;
				clipRight = drawX + tileWidth;
				clipBottom = drawY + tileHeight;
			}
			else
			{
				clipLeft = drawX;
				clipTop = drawY;
				clipRight = drawX + tileHeight;
				clipBottom = drawY + tileWidth;
			}

			if (clipRight > 240)
				clipRight = 240;

			if (clipBottom > 320)
				clipBottom = 320;

			if (clipLeft < 0)
				clipLeft = 0;

			if (clipTop < 0)
				clipTop = 0;

			// If the region ends up outside the screen, don't bother drawing.
			if (clipLeft > 240 || clipRight < 0 ||  clipTop > 320 || clipBottom < 0)
				continue;

			if (clipRight > 0 && clipBottom > 0 && clipRight - clipLeft > 0 && clipBottom - clipTop > 0)
			{
				if (draw){
					g.setClip (clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
					}
			}
			else
			{
				if (draw)
					g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
			}

			if (animation != null)
			{
				if (setnum != -1)
				{
					// setPalette returns early when this palette is already selected.
					animation.setPalette (setnum);
				}
				try
				{
					// tileOffset is four times the tile number, so the shift gives the frame
					// index.
					animation.drawFrame (g, tileOffset >> 2, drawX, drawY, rot, Graphics.LEFT | Graphics.TOP);
				}
				catch (Exception e)
				{
					Debug.traceException();
				}
			}
			else if (rot == 0)
			{
				try
				{
					// The whole image is drawn shifted so the tile's corner lands at drawX, drawY;
					// only the clip set above limits it to the tile.
					g.drawImage (image, drawX - tileX, drawY - tileY, Graphics.TOP | Graphics.LEFT);
				}
				catch (Exception e)
				{
					Debug.traceException();
				}
			}
			else
			{
				try
				{
					// Transformed tiles use drawRegion, which copies just the tile's rectangle.
					g.drawRegion (image, tileX, tileY, tileWidth, tileHeight, rot, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
				catch (Exception e)
				{
					Debug.traceException();
				}
			}
		}
	}

	private static int counter;
}
