import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ------------------------------------------------------------
// Class Animation
// Purpose: Loading, administration and display of animations.
// ------------------------------------------------------------

public final class Animation
{

	private int alpha = -1;
	private int pendingMode=-1;
	boolean grayscale = false;

	/**
	 * Shared decode buffer. Frames larger than 10000 pixels get their own array instead. Because
	 * it is shared, pixels must be consumed before the next decode.
	 */
	private static int[] tempBuffer = new int[10000];

	private byte[] indices8;
	private short[] indices16;
	private int[] frameOffsets;
	private int[][] palettes;
	private int flags;
	private int fixedWidth;
	private int fixedHeight;
	private int pixelCount;
	private int bitDepth;
	private int indexMask;
	private int frameCount;
	byte[] frameSizes;

	private int paletteIndex = -1;

	private static int frameW;
	private static int frameH;
	private int frameBase;
	private int cacheBase;
	private int cacheSlot;

	private static int cacheMisses;

	/**
	 * Eight static cache slots, each holding Images indexed by palette*frameCount+frame plus the
	 * slot's cacheBase. Eviction is round-robin, using slotFrame and a cursor that counts down.
	 */
	private static Image[][] imageCache = new Image[8][];
	private static short[][] slotFrame = new short[8][];
	private static int[] slotCount = new int[8];
	private static int[] slotCapacity = new int[8];
	private static int[] slotCursor = new int[8];

	public Animation(DataInputStream inStream)
	{
		load(inStream);
	}

	public final void drawFrame (Graphics g, int frame, int x, int y, int rot, int anchor)
	{
		// frameBase selects the palette, and cacheBase is this animation's first index within the
		// shared slot.
		int cacheKey = frameBase + frame + cacheBase;

		// 0x400: all frames share one fixed size.
		if ((flags & 0x400) != 0)
		{
			frameW = fixedWidth;
			frameH = fixedHeight;
		}
		else
		{
			int k = frame << 1;
			frameW = frameSizes[k] & 0xff;
			frameH = frameSizes[k + 1] & 0xff;
		}

//   		 Create the sprite/image, if not already created. A translucent image is built for this
//   		 call alone and never cached, since its key is that of the opaque frame.
		final boolean opaque = alpha == -1 && pendingMode == -1;
		Image image = opaque ? imageCache[cacheSlot][cacheKey] : null;
		if (image == null)
		{
			int pixels[] = null;
			int retries = 0;

			new StringBuffer().append(" modules :  ").append(frameCount).append(", frame id ").append(frame).toString();
			Debug.traceInfo();

			// The loop retries while createRGBImage runs out of memory, each retry evicting one more
			// cached image to free memory. With alpha or pendingMode set nothing is evicted, so the
			// first failure ends it, as does any other failure, such as source data freed by release.
			while (true)
			{
				if (opaque)
				{
					cacheMisses++;

					int leastRecentIdx = slotCursor[cacheSlot];

					// Evict the image that previously occupied this slot.
					short evicted;
					// Negative entries mark empty positions, since clearSlot fills slotFrame with
					// -1.
					if ((evicted = slotFrame[cacheSlot][leastRecentIdx]) >= 0){
						imageCache[cacheSlot][evicted] = null;
					}

					slotFrame[cacheSlot][leastRecentIdx] = (short) cacheKey;
					// The cursor moves downward and wraps from 0 to capacity-1. For example, with
					// capacity 3 the positions go 2, 1, 0, 2.
					slotCursor[cacheSlot]--;

					if (slotCursor[cacheSlot] < 0)
						slotCursor[cacheSlot] = slotCapacity[cacheSlot] - 1;
				}

				try
				{
					if (pixels == null)
					{
						// The pixels are decoded only once across retries, so a failure after
						// decoding just retries the image creation.
						pixels = decodePixels (frame, frameW * frameH);
	      			}
					image = Image.createRGBImage (pixels, frameW, frameH, true);
					if (opaque)
						imageCache[cacheSlot][cacheKey] = image;
					break;
				}
				catch (Throwable e)
        		{
					new StringBuffer().append("Create module Exception ! " +
						"animation: ." +
						"  modules :  "
						).append(frameCount).append
						(", frame id: ").append(
						frame).append(
						", size: ").append(
						frameW * frameH).toString();
					Debug.traceError();
					if (!(e instanceof OutOfMemoryError) || !opaque || ++retries >= slotCapacity[cacheSlot])
						break;
	  			}
			}
		}
//   End of sprite/image creation.

		if (g != null && image != null)
		{
			if (rot == 0)
			{
				try
				{
					g.drawRegion(image, 0, 0, frameW, frameH, 0, x, y, anchor);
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
					g.drawRegion(image, 0, 0, frameW, frameH, rot, x, y, anchor);
				}
				catch (Exception e)
				{
					Debug.traceException();
				}
			}
		}

		// Alpha and mode last for only one drawFrame call. setPalette(-1) or (-2) has to come
		// right before it.
		alpha = -1;
		pendingMode = -1;
	}
	/*-----------------------------------------------------------------*/
	private void load(DataInputStream inStream)
  	{

		try
		{
   			flags = MainCanvas.readInt(inStream);

			try
			{
				if ((flags & 0x400) != 0)
				{
					fixedWidth = MainCanvas.readByte(inStream) & 0xff;
					fixedHeight = MainCanvas.readByte(inStream) & 0xff;
					frameCount = MainCanvas.readShort(inStream);
				}
				else
					bitDepth = MainCanvas.readByte(inStream) & 0xff;

				pixelCount = MainCanvas.readInt(inStream);
				byte colourSetCount = MainCanvas.readByte(inStream);
	  			int paletteSize = MainCanvas.readShort(inStream) & 0xFFFF;

				// For example, with bitDepth 4 the mask is 0xff >> 4 = 0x0f: the low 4 bits pick
				// the colour and the bits above hold the run length.
				if (paletteSize > 255)
					indexMask = 0xffff >> 16 - bitDepth;
				else
					indexMask = 0xff >> 8 - bitDepth;

				palettes = new int[colourSetCount][];

				// Expand the 4-bit ARGB colours to 8 bits per channel.
				for (int q = 0; q < colourSetCount; q++)
				{
					palettes[q] = new int[paletteSize];

					for (int i = 0; i < paletteSize; i++)
					{
						int col = MainCanvas.readShort(inStream) & 0xFFFF;
						// Each 4-bit channel times 0x11 repeats its nibble, so 0xF becomes 0xFF
						// and 0x8 becomes 0x88. ARGB 0xF80C becomes 0xFF8800CC.
						palettes[q][i] = ((col & 0xf000) >>> 12) * 0x11000000 & 0xff000000 |
							((col & 0x0f00) >>> 8) * 0x00110000 & 0x00ff0000 |
							((col & 0x00f0) >>> 4) * 0x00001100 & 0x0000ff00 |
							(col & 0x000f) * 0x00000011;
					}
				}

				if (paletteSize > 255)
				{
		  			indices16 = new short[pixelCount];

					for (int pixel = 0; pixel < pixelCount; pixel++)
						indices16[pixel] = inStream.readShort();
				}
				else
				{
		  			indices8 = new byte[pixelCount];
		  			MainCanvas.readInto(inStream, indices8, 0, indices8.length);
	  			}
			}
			catch (Exception e)
			{}

			// Deallocate temporary memory.
			System.gc ();

			// 0x80000: per-frame sizes are stored.
			if ((flags & 0x80000) != 0)
			{
				frameCount = MainCanvas.readShort(inStream);
				frameSizes = new byte[frameCount << 1];

				MainCanvas.readInto(inStream, frameSizes, 0, frameSizes.length);
			}

  			frameOffsets = new int[frameCount];

			// Each frame records where its data starts. Fixed-size frames advance by width*height,
			// and the others by a stored byte, or a short when flag 0x200000 is set.
			for (int i = 0, ptr = 0; i < frameCount; i++)
  			{
				frameOffsets[i] = ptr;

				if ((flags & 0x400) != 0)
					ptr += (fixedWidth * fixedHeight);
				else if (0 == (flags & 0x200000))
					ptr += MainCanvas.readByte(inStream) & 255;
				else
					ptr += MainCanvas.readShort(inStream) & 65535;
  			}

  			setPalette(0);
		}
		catch (Exception e)
		{
		}

		// Deallocate temporary memory.
		System.gc ();

  	}
/*-----------------------------------------------------------------*/
	private int[] decodePixels(int frame, int pixelTotal)
	{
		int pos = 0;
		int[] pixels;

		if (pixelTotal > 10000)
		{
			pixels = new int[pixelTotal];
			new StringBuffer().append("size > TEMP_BUFFER_SIZE(10000) : ").append(pixelTotal).toString();
			Debug.trace();
		}
		else
		{
			pixels = tempBuffer;
		}

		int[] colours;

		// alpha holds a percentage. For example, palette alpha 0xFF at 70 gives 255*70/100 = 178.
		// Fully transparent colours stay at 0.
		if (alpha != -1)
		{
			// Copy the palette and scale each visible colour's alpha by the percentage.
			int[] faded = new int[this.palettes[paletteIndex].length];

			for (int s = 0; s < faded.length; s++)
			{
				faded[s] = this.palettes[paletteIndex][s];
			}
			for (int u = 0; u < faded.length; u++)
			{
				if ((faded[u] & 0xFF000000) != 0)
				{
					int oldAlpha = faded[u] >>> 24;
					int newAlpha = (oldAlpha * alpha) / 100;
					faded[u] = faded[u] & 0x00ffffff;
					faded[u] = faded[u] | (newAlpha << 24);
				}
			}
			colours = faded;
		}
		else
		{
			colours = this.palettes[paletteIndex];
		}

		int src = frameOffsets[frame];

		if ((flags & 0x400) != 0)
		{
			// One palette index per pixel.
			pos--;
			src--;

			// pos and src start at -1 so that the pre-increments begin at 0 and at
			// frameOffsets[frame].
			while (++pos < pixelTotal)
			{
				if (grayscale)
				{
					pixels[pos] = toGray(colours[indices8[++src] & 0xff]);
					continue;
				}
				pixels[pos] = colours[indices8[++src] & 0xff];
			}
		}
		else
		{
			// Run-length encoded: the upper bits hold the run length, the lower bits the colour.
			while (pos < pixelTotal)
			{
				int count;
				int colour;

				if (colours.length > 255)
				{
					// The run length is one more than the upper bits. For example, with bitDepth 4
					// the byte 0x23 gives 3 pixels of colour 3. A final run may overrun
					// pixelTotal.
					count = ((indices16[src] & 0xFFFF) >> bitDepth) + 1;
					colour = colours[indices16[src++] & indexMask];
				}
				else
				{
					count = ((indices8[src] & 0xff) >> bitDepth) + 1;
					colour = colours[indices8[src++] & indexMask];
				}

				while (--count >= 0)
				{
					if (grayscale)
						pixels[pos++] = toGray(colour);
					else
						pixels[pos++] = colour;
				}
			}
		}
		return pixels;

	}

	/**
	 * Gray level is the largest of R, G and B. Alpha is kept, and its sign extension is removed by
	 * the later shifts.
	 */
	public static int toGray(int color)
    {
		int alpha = (color >> 24) ;
        int maxRG = (Math.max(((color >> 16) & 0xff),((color >> 8)&0xff)));
        int gray =  Math.max(maxRG,(color & 0xff));

		return (alpha << 24) | (gray << 16) | (gray << 8) | (gray);
    }
// modeset
	public final boolean setPalette(int index)
	{
		switch (index){
			// -1 and -2 mean translucent drawing at 70% and 50% alpha. Either one selects palette
			// 2, or the last palette when there are fewer than 3.
			case -1:
				alpha = 70;
			break;
			case -2:
				alpha = 50;
			break;
		}

		if (index < 0)
		{
			if(2>=palettes.length){
				index=palettes.length-1;
			}else{
				index=2;
			}
		}
		// Returns false when the palette is unchanged or the index is out of range. Only the low 4
		// bits count toward the range check.
		if (paletteIndex == index || (palettes != null && (index &0xf) >=palettes.length)){
			return false;
		}

		paletteIndex = index;
		frameBase = frameCount * (paletteIndex &0xf);

		return true;
	}

	public static void clearSlot (int slot, boolean unload)
  	{
		int n;

		if (imageCache[slot] != null)
		{
			for (n = 0; n < imageCache[slot].length; n++)
				imageCache[slot][n] = null;
		}

		if (slotFrame[slot] != null)
		{
		  for (n = 0; n < slotFrame[slot].length; n++)
				 slotFrame[slot][n] = -1;
		}

		slotCursor[slot] = slotCapacity[slot] - 1;

		if (unload)
		{
			imageCache[slot] = null;
			slotFrame[slot] = null;
			slotCount[slot] = 0;
			slotCapacity[slot] = 0;
	  	}
  	}

	public static void initSlot(int slot, int capacity)
  	{
		// A capacity of 0 or below keeps the capacity already built up by selectSlot.
		if (capacity > 0) slotCapacity[slot] = capacity;

		Debug.traceAlloc();
		slotFrame[slot] = new short[slotCapacity[slot]];
		// Sized by slotCount, so selectSlot must be called for every animation in the slot before
		// this.
		imageCache[slot] = new Image[slotCount[slot]];
	    clearSlot (slot, false);
	}

	public final void selectSlot (int slot)
	{
    	cacheSlot = slot;
		// The slot grows by palettes*frames entries for each animation. For example, 2 palettes of
		// 10 frames reserve 20 entries from this cacheBase.
		cacheBase = slotCount[cacheSlot];

		try
		{
	    	slotCount[cacheSlot] += (palettes.length * frameCount);
		}
		catch (Exception e)
		{
			Debug.traceException();
		}

		slotCapacity[cacheSlot] += (palettes.length * frameCount);
	}

	// Always pre-builds the frames of palette 0 and then frees the source data; the arguments are not used.
	public final void release(boolean unload, int index)
	{
  		try
		{
			int selected = 0;
			boolean freeSource = true;

  			for(int j = 0; j < palettes.length; j++)
  			{
				if (selected < 0 || selected == j)
				{
					setPalette(j);

					for (int i = 0; i < frameCount; i++)
		  			{
						try
						{
			    			// A null Graphics builds and caches the image without drawing it.
			    			drawFrame(null, i, 0, 0, 0, 0);
						}
	   					catch (Exception e)
	   					{
							Debug.traceException();
		  				}
		  			}
				}
			}

			if (freeSource)
			{
				 indices8 = null;
				 indices16 = null;
				 // After this, setPalette and any uncached decode fail, so every frame needed
				 // later must already be in the cache.
				 palettes = null;
				 frameOffsets = null;
	  		}
  		}
		catch (Exception e)
  		{
			Debug.traceException();
  		}
  	}
}
