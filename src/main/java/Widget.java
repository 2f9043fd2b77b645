import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget {

	public Object[] layoutData;
	public AnimationFrame[] parts;
	public int kind;
	public int styleId;

	/** outer bounds of the widget */
	public int posX;
	public int posY;
	public int width;
	public int height;
	public int absoluteX;
	public int absoluteY;

	/** inner area dimensions */
	public int innerX;
	public int innerY;
	public int innerWidth;
	public int innerHeight;

	/** margins representing padding size */
	public int marginLeft;
	public int marginTop;
	public int marginRight;
	public int marginBottom;

	/** primary font colour */
	public int color;
	public int alignment = Graphics.LEFT | Graphics.VCENTER;
	public boolean translucent;
	private boolean transparent;

	boolean cached;
	public Image image;
	public Font font;

	/** properties */
	public Hashtable properties;

	public final void invalidate()
	{
		cached = false;
	}

	/**
	 * set when the layout data reduces to a bordered solid fill, which is then drawn at paint time
	 */
	private boolean solidFill;
	private int fillTop;
	private int fillBottom;
	private int fillColor;

	/** set once a vertically centred part is tiled */
	private boolean hasFixedPart;

	/** height of the lower gradient of the layout data */
	private int lowerGradientHeight;

	public final int getFillColor()
	{
		Widget w = this;

		// Walks the style chain until a widget with a solid fill. It returns 0 when resolving
		// gives null or the same widget. The single-part colour is checked before the raster fill
		// flag.
		do
		{
			if (w.isSolidFill())
			{
				return w.parts[0].color;
			}
			if (w.solidFill)
			{
				return w.fillColor;
			}
			
			Widget instance = Palette.resolveStyle(0, w.kind);
			if (instance == null || instance == w)
			{
				return 0;
			}
			w = instance;
		}
		while (true);
	}

	public final void paint(Graphics g)
	{
		// raise clip
		int x = posX;
		int y = posY;
		// The clip is saved because clipRect only narrows it. It is restored after drawing.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		if (solidFill)
		{
			ItemScreen.drawBorder(g, x, y, width - 1, height - 1, fillTop, fillBottom);
			g.setColor(fillColor);
			g.fillRect(x + 1, y + 1, width - 2, height - 2);
		}
		else if (image != null)
		{
			// A solid fill draws the part colour over the whole widget and places the part image
			// by its anchor. For width 100, an image 60 wide and HCENTER, x moves by 20.
			if (isSolidFill())
			{
				g.setColor(parts[0].color);
				g.fillRect(x, y, width, height);
				int align = parts[0].anchor;
				if ((align & Graphics.RIGHT) == Graphics.RIGHT)
				{
					x += width - image.getWidth();
				}
				else if ((align & Graphics.HCENTER) == Graphics.HCENTER)
				{
					x += (width - image.getWidth()) >> 1;
				}
				if ((align & Graphics.BOTTOM) == Graphics.BOTTOM)
				{
					y += height - image.getHeight();
				}
				else if ((align & Graphics.VCENTER) == Graphics.VCENTER)
				{
					y += (height - image.getHeight()) >> 1;
				}
			}
			g.clipRect(posX, posY, width, height);
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
		else if (transparent)
		{
			// draw directly to clipped canvas
			g.clipRect(posX, posY, width, height);
			drawParts(g, null, x, y);
		}
		// revert clip
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void setY(int y)
	{
		this.posY = y;
		this.innerY = y + marginTop;
	}

	public final void setX(int x)
	{
		this.posX = x;
		// innerX stays offset by the left margin from posX.
		this.innerX = x + marginLeft;
	}

	public static final int scaleX(int p)
	{
		// p is in thousandths of screen width. For 250 on a 240-pixel screen the result is 60.
		return MXit.divideRounded(p * App.screenWidth, 1000);
	}

	public static final int convertX(int value, int unit)
	{
		// Unit 2 means thousandths of the screen. Any other unit passes through unchanged.
		if (unit == 2)
		{
			return scaleX(value);
		}
		return value;
	}

	public static final int scaleY(int p)
	{
		return MXit.divideRounded(p * App.screenHeight, 1000);
	}

	public static final int convertY(int value, int unit)
	{
		if (unit == 2)
		{
			return scaleY(value);
		}
		return value;
	}

	/**
	 * Offset of text within the given height, per the widget alignment.
	 */
	public final int alignTextY(int h)
	{
		int baseline = 0;
		int top = ItemScreen.getFontTopOffset(font);

		// calculate where text must fall
		if ((alignment & Graphics.TOP) == Graphics.TOP)
		{
			baseline = -top;
		}
		else if ((alignment & Graphics.BOTTOM) == Graphics.BOTTOM)
		{
			baseline = h - ItemScreen.getFontHeight(font) - top;
		}
		else if ((alignment & Graphics.VCENTER) == Graphics.VCENTER)
		{
			// The result is the text top within h. For h 30, font height 16 and top offset 2 the
			// result is 5. TOP is tested before BOTTOM and VCENTER.
			baseline = ((h - ItemScreen.getFontHeight(font)) >> 1) - top;
		}
		else
		{
			// default to BASELINE alignment
			baseline = h - ItemScreen.getFontBaseline(font);
		}
		return baseline;
	}

	/**
	 * text y offset in context of widget
	 */
	public final int getTextOffsetY()
	{
		return alignTextY(innerHeight);
	}

	public final void drawText(Graphics g, String text, int x, int y)
	{
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawPart(Graphics g, int[] rgb, AnimationFrame part, int x, int y, int padLeft, int padTop, int arWidth, int arHeight)
	{
		Image image = part.image;
		int partWidth = Math.min(width, image.getWidth());
		int partHeight = Math.min(height, image.getHeight());
		int drawWidth = partWidth;
		int drawHeight = partHeight;

		// apply margins to offset widget-relative coord to area-relative coord
		int offsetX = 0;
		int offsetY = 0;

		// apply margins
		if ((part.anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
		{
			offsetY = height - partHeight;
		}
		if ((part.anchor & Graphics.RIGHT) == Graphics.RIGHT)
		{
			offsetX = width - partWidth;
		}

		// Centre anchors stretch the part across the area left after edge reservations, starting
		// at the reserved offset.
		if ((part.anchor & Graphics.VCENTER) == Graphics.VCENTER)
		{
			// vertical stretch past margins from inner top extent to inner bottom extent
			drawHeight = arHeight;
			offsetY = padTop;
		}

		if ((part.anchor & Graphics.HCENTER) == Graphics.HCENTER)
		{
			// horizontal stretch past margins from inner left extent to inner right extent
			drawWidth = arWidth;
			offsetX = padLeft;
		}

		// Tiled parts and corner parts (neither HCENTER nor VCENTER) go through the tile loop. A
		// corner part has drawWidth equal to partWidth, so it covers exactly one tile.
		if (part.tiled || ((part.anchor & (Graphics.HCENTER | Graphics.VCENTER)) == 0))
		{
			int endX = offsetX + drawWidth;
			int endY = offsetY + drawHeight;
			for (int tdx = offsetX; tdx < endX; tdx += partWidth)
			{
				for (int tdy = offsetY; tdy < endY; tdy += partHeight)
				{
					if (g != null)
					{
						g.drawImage(image, x + tdx, y + tdy, Graphics.TOP | Graphics.LEFT);
					}
					else if (rgb != null)
					{
						MXit.blitImage(rgb, 0, width, image, x + tdx, y + tdy, offsetX, offsetY, drawWidth, drawHeight);
					}
				}
			}
		}
		else
		{
			// justify within area
			int imageX = offsetX;
			int imageY = offsetY;
			if ((part.anchor & Graphics.HCENTER) == Graphics.HCENTER)
			{
				// center image
				imageX += (drawWidth - image.getWidth()) >> 1;
			}
			else if ((part.anchor & Graphics.RIGHT) == Graphics.RIGHT)
			{
				// justify right
				imageX += drawWidth - image.getWidth();
			}

			if ((part.anchor & Graphics.VCENTER) == Graphics.VCENTER)
			{
				// center image
				imageY += (drawHeight - image.getHeight()) >> 1;
			}
			else if ((part.anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			{
				// justify bottom
				imageY += drawHeight - image.getHeight();
			}

			// part background colour is average of top line
			// check if opaque colour and use fillRect
			if (g == null)
			{
				MXit.blitImage(rgb, 0, width, image, x + imageX, y + imageY, offsetX, offsetY, drawWidth, drawHeight);
				return;
			}
			// A colour of 0 means not yet computed. It becomes the average ARGB of the image's top
			// row and is stored on the part. For two pixels 0xFF000000 and 0xFFFFFFFF the result
			// is 0xFF7F7F7F. An average of exactly 0 is recomputed on every draw.
			if (part.color == 0)
			{
				int[] scanLines = new int[image.getWidth()];
				image.getRGB(scanLines, 0, image.getWidth(), 0, 0, image.getWidth(), 1);
				int red = 0;
				int green = 0;
				int blue = 0;
				int alpha = 0;

				for (int i = 0, len = image.getWidth(); i < len; i++)
				{
					int rgb2 = scanLines[i];
					alpha += (rgb2 & 0xFF000000) >>> 24;
					red += ((rgb2 & 0xFF0000) >>> 16);
					green += ((rgb2 & 0xFF00) >> 8);
					blue += (rgb2 & 0xFF);
				}
				part.color = (alpha / image.getWidth() << 24) | (red / image.getWidth() << 16) | (green / image.getWidth() << 8) | (blue / image.getWidth());
			}
			if (isOpaqueColor(part.color))
			{
				g.setColor(part.color);
				g.fillRect(x + offsetX, y + offsetY, drawWidth, drawHeight);
			}
			else
			{
				ItemScreen.fillTranslucent(g, part.color, x + offsetX, y + offsetY, drawWidth, drawHeight);
			}
			g.drawImage(image, x + imageX, y + imageY, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawParts(Graphics g, int[] rgb, int x, int y)
	{
		// determine displacement from edges per reservation
		int reserveLeft = 0;
		int reserveTop = 0;

		int arWidth = width;
		int arHeight = height;

		// calculate sum total of margins from entire group
		for (int i = 0; i < parts.length; i++)
		{
			// determine cumulative margin size
			int tw = Math.min(width, parts[i].image.getWidth());
			int th = Math.min(height, parts[i].image.getHeight());

			// parts anchored to an edge reserve space from the area
			switch (parts[i].anchor)
			{
				// Falls through on purpose: a left-anchored edge part records its width as the
				// left reservation and then, like a right-anchored one, shrinks the stretch area.
				// Only these four exact anchor values reserve space.
				case Graphics.LEFT | Graphics.VCENTER:
					reserveLeft = tw;
				case Graphics.RIGHT | Graphics.VCENTER:
					arWidth -= tw;
					break;
				case Graphics.TOP | Graphics.HCENTER:
					reserveTop = th;
				case Graphics.BOTTOM | Graphics.HCENTER:
					arHeight -= th;
					break;
			}
		}

		// draw the tiled parts first
		for (int i = 0; i < parts.length; i++)
		{
			// Tiled parts are drawn first so untiled parts paint over them.
			if (parts[i].tiled)
			{
				drawPart(g, rgb, parts[i], x, y, reserveLeft, reserveTop, arWidth, arHeight);
			}
		}

		for (int i = 0; i < parts.length; i++)
		{
			if (!parts[i].tiled)
			{
				drawPart(g, rgb, parts[i], x, y, reserveLeft, reserveTop, arWidth, arHeight);
			}
		}
	}

	/**
	 * determines whether this widget is composed of a single untiled part with an opaque colour
	 */
	public final boolean isSolidFill()
	{
		if (parts != null && parts.length == 1)
		{
			// part.color is computed lazily in drawPart, so before the first draw a zero colour is
			// not opaque.
			if (!parts[0].tiled && isOpaqueColor(parts[0].color))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * opacity is high byte of 32bit integer
	 */
	private static boolean isOpaqueColor(int color)
	{
		return (color & 0xFF000000L) == 0xFF000000L;
	}

	public final void updateFont(int panel)
	{
		switch (kind)
		{
			case 0:
			case 9:
			{
				Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
				// The large bold font is used only if it fits within maxFontHeight. Otherwise
				// medium bold is used.
				this.font = ItemScreen.getFontHeight(font) <= ItemScreen.maxFontHeight ? font : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				break;
			}
			case 1:

				font = ItemScreen.titleFont;
				break;
			case 5:
			case 12:

				font = MXit.largeMessageFont && panel == 8 ? ItemScreen.largeFont : ItemScreen.normalFont;
				break;

			case 6:
			case 8:
			case 10:
			case 11:

				font = ItemScreen.smallFont;
				break;

			default:

				// determine typeface to use
				font = ItemScreen.normalFont;
				if (panel == 3 || panel == 11)
				{
					font = ItemScreen.largeFont;
				}
				else if (panel == 1)
				{
					font = ItemScreen.listFont;
				}
				break;
		}
	}

	/**
	 * uses the layout data and parts to build the image to be cached
	 */
	public final void update(int panel, boolean modded)
	{
		// The cache is set from modded at the end of this method. An update that is not modded
		// therefore leaves the widget to be rebuilt on the next call.
		if (!cached)
		{
			transparent = ItemScreen.isEditMode(panel) && kind == 2;

			if (layoutData != null)
			{
				int width = this.width;
				int height = this.height;
				// A zero dimension becomes 1 so the raster and image get a positive size.
				if (width == 0)
				{
					width = 1;
				}
				if (height == 0)
				{
					height = 1;
				}
				boolean draw = modded;

				// Slots are read by position, so layoutData needs at least eight entries.
				// Gradients are {from, to, horizontal flag}, ratio is in thousandths, and slot 6
				// is scaled by screen width.
				Integer altColor = (Integer)layoutData[0];
				int[] grad = (int[])layoutData[1];
				Integer ratio = (Integer)layoutData[2];
				Integer divider = (Integer)layoutData[3];
				int[] grad2 = (int[])layoutData[4];
				Integer altColor2 = layoutData == null ? null : (Integer)layoutData[5];
				int blurFactor = 0;
				int blurIntensity = 0;

				if (layoutData[6] != null)
				{
					blurFactor = scaleX(((Integer)layoutData[6]).intValue());
				}

				if (layoutData[7] != null)
				{
					blurIntensity = ((Integer)layoutData[7]).intValue();
				}

				// paint background rectangle
				int startColor = 0;
				int endColor = 0;

				// calculate usable dimensions
				int rgbCursorX = 0;
				int rgbCursorY = 0;
				int rgbWidth = width;
				int rgbHeight = height;

				// The start border takes one pixel off the top and left edges. The end border
				// below takes one off the bottom and right. At width 50 with both borders the fill
				// runs from x 1 for 48 pixels.
				if (altColor != null)
				{
					// border
					rgbCursorX++;
					rgbCursorY++;
					rgbWidth--;
					rgbHeight--;

					startColor = altColor.intValue();
				}

				if (altColor2 != null)
				{
					// border
					rgbWidth--;
					rgbHeight--;

					endColor = altColor2.intValue();
				}

				// check if this widget can be rendered to a single solid fill
				int[] rgb = null;
				if (draw)
				{
					// Both border colours must be present and opaque, because an absent border
					// leaves its colour at 0. With no gradients and no blur, paint() draws the
					// border and fill directly instead of building a raster.
					if (isOpaqueColor(startColor) && isOpaqueColor(endColor) && divider != null && isOpaqueColor(divider.intValue()) && blurFactor == 0 && grad == null && grad2 == null)
					{
						// solid fill can be emulated here.
						// set up information to draw composite parts at paint time
						solidFill = true;
						fillTop = startColor;
						fillBottom = endColor;
						fillColor = divider.intValue();

						// disable raster assembly
						draw = false;
					}
					else
					{
						// allocate a raster for the canvas to draw into
						rgb = new int[width * height];

						// fill border, using color definitions defined
						if (altColor != null || altColor2 != null)
						{
							MXit.drawBorder(rgb, 0, width, startColor, endColor, 0, 0, width - 1, height - 1);
						}
					}
				}

				lowerGradientHeight = 0;

				// upper gradient
				int topSpacer = 0;

				int cursorY = rgbCursorY;

				if (grad != null)
				{
					topSpacer = (divider != null ? 1 : 0);

					int height2 = rgbHeight - topSpacer;
					if (grad2 != null)
					{
						// The ratio is in thousandths of the usable height and defaults to half.
						// For rgbHeight 40 and ratio 500 the upper gradient takes 20 rows.
						int pixels = ratio != null ? ratio.intValue() : 500;
						height2 = MXit.divideRounded(pixels * rgbHeight, 1000);
					}
					// paint background rectangle per color definitions
					if (draw)
					{
						int fillColor1 = grad[0];
						int fillColor2 = grad[1];
						boolean horizontalGrad = grad[2] == 1;
						MXit.fillGradient(rgb, width, fillColor1, fillColor2, rgbCursorX, cursorY, rgbWidth, height2, horizontalGrad);
					}

					cursorY += height2;
				}

				// Between gradients the divider is a one-pixel line. With no gradient, the divider
				// colour fills the whole usable area.
				if (divider != null && cursorY < height)
				{
					// divider
					if (grad != null || grad2 != null)
					{
						if (draw)
						{
							MXit.drawLine(rgb, 0, width, divider.intValue(), rgbCursorX, cursorY, rgbCursorX + rgbWidth - 1, cursorY);
						}

						cursorY += 1;
					}
					else if (draw)
					{
						// fill rectangle
						MXit.fillRect(rgb, 0, width, divider.intValue(), rgbCursorX, cursorY, rgbWidth, rgbHeight);
					}
				}

				// lower gradient
				if (grad2 != null)
				{
					// The lower gradient fills whatever rows remain. With rgbCursorY 1, rgbHeight
					// 40 and a 20-row upper gradient plus a divider, cursorY is 22 and the height
					// is 19.
					if (cursorY < rgbHeight)
					{
						lowerGradientHeight = rgbHeight - (cursorY - rgbCursorY);
						// paint background rectangle per color definitions
						if (draw)
						{
							int fillColor1 = grad2[0];
							int fillColor2 = grad2[1];
							boolean horizontalGrad = grad2[2] == 1;
							MXit.fillGradient(rgb, width, fillColor1, fillColor2, rgbCursorX, cursorY, rgbWidth, lowerGradientHeight, horizontalGrad);
						}
					}
				}

				// determine if widget may be translucent
				if (transparent)
				{
					translucent = MXit.hasTranslucentPixels(rgb);
				}

				if (blurFactor > 0)
				{
					// The shadow needs at least two rows.
					if (height >= 2)
					{
						MXit.applyShadow(blurFactor, blurIntensity, rgb, 0, width, 0, 0, width, height);
					}
				}
				// The image is null when a solid fill was chosen or nothing was drawn.
				image = (draw ? ItemScreen.createImage(rgb, width, height) : null);
			}
			else if (parts != null)
			{
				if (modded || image == null)
				{
					Image image = null;

					int max = 0;

					// determine height requirement of composite image group of parts
					for (int i = 0; i < parts.length; i++)
					{
						AnimationFrame part = parts[i];

						// ensure part image is loaded
						if (part.data != null)
						{
							part.image = MXit.createImage(part.data);
						}

						max = Math.max(max, part.image.getHeight());

						// check if a part is anchored
						if ((part.anchor & Graphics.VCENTER) != 0 && part.tiled)
						{
							hasFixedPart = true;
						}
					}

					if (kind != 2)
					{
						// Kinds other than 2 grow to the tallest part. Kinds 0 and 1 without a
						// tiled VCENTER part are also resized to exactly that height.
						if (max > height || (!hasFixedPart && max != height && (kind == 0 || kind == 1)))
						{
							// increase height as new height required in place
							int dh = max - height;

							height = max;

							// Kind 1 grows upward, keeping its bottom edge in place.
							if (kind == 1)
							{
								setY(posY - dh);
							}

							// adjust inner height since it is relative to dimensions
							innerHeight += dh;
						}
					}

					// check for simple fill candidates
					if (isSolidFill())
					{
						// this widget is solid color fill
						image = parts[0].image;

						parts[0].data = null;
					}
					else if (modded)
					{
						if (!ItemScreen.isEditMode(panel) || kind != 2)
						{
							// set up clip
							Graphics g = null;
							int[] rgb = null;
							if (kind == 3)
							{
								if (MXit.compatibilityMode)
								{
									// A mutable image has no transparency, so it is cleared to
									// black first.
									image = Image.createImage(width, height);
									g = image.getGraphics();
									g.setColor(0x00000000);
									g.fillRect(0, 0, width, height);
								}
								else
								{
									// allocate a raster for the canvas to draw into
									rgb = new int[width * height];
								}
							}
							else
							{
								image = Image.createImage(width, height);
								g = image.getGraphics();
							}

							// draw all parts, sequentially from the first, to the
							// last
							drawParts(g, rgb, 0, 0);

							// A null image here means the raster path for kind 3 was used, and the
							// raster keeps its alpha.
							if (image == null)
							{
								image = Image.createRGBImage(rgb, width, height, true);

								// determine if widget may be translucent
								if (transparent)
								{
									translucent = MXit.hasTranslucentPixels(rgb);
								}
							}

							// Part images are released after compositing. A later rebuild decodes
							// them again from part.data when it is present.
							for (int i = 0; i < parts.length; i++)
							{
								AnimationFrame part = parts[i];

								part.image = null;
							}
						}
					}

					this.image = image;
				}
			}
			else
			{
				// widget uses parent image instead
				Widget parent = Palette.resolveStyle(0, kind);
				if (parent != null)
				{
					image = parent.image;

					// When the text colour is close to the inherited fill colour, the parent's
					// colour is taken instead, keeping text distinguishable from the background.
					if (ItemScreen.isSimilarColor(getFillColor(), 0xFF000000 | color))
					{
						color = parent.color;
					}

					if (parent.isSolidFill())
					{
						parts = parent.parts;
					}
				}
			}
		}

		// calculate inner dimensions
		innerWidth = width + marginRight - marginLeft;
		innerHeight = height + marginBottom - marginTop;

		// cache is valid if content modified
		cached = modded;
	}

	public final Widget copy()
	{
		// The copy shares the parts array and copies only the slots of layoutData. Position, size
		// and image are left at defaults, so the copy needs update() before painting.
		Widget widget = new Widget();
		widget.kind = kind;
		widget.color = color;
		widget.alignment = alignment;
		widget.styleId = styleId;
		if (layoutData != null)
		{
			widget.layoutData = new Object[layoutData.length];
			System.arraycopy(layoutData, 0, widget.layoutData, 0, layoutData.length);
		}
		widget.parts = parts;
		widget.marginLeft = marginLeft;
		widget.marginRight = marginRight;
		widget.marginTop = marginTop;
		widget.marginBottom = marginBottom;
		widget.marginBottom = marginBottom;
		widget.innerY = innerY;
		widget.innerX = innerX;
		widget.font = font;
		return widget;
	}
}
