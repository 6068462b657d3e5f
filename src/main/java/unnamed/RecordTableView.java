/*
 * Draws a scrollable table of records on a MIDP canvas, with an optional header row, a numbered
 * gutter and cells painted by an ItemPainter; the built-in painter clips, wraps, aligns and
 * decorates cell text. The constructor takes the layout, and setRecords or setRecordsWithRenderer
 * must run before drawContent or any key handling, since those read the records and renderer it
 * stores. The view keeps a window of records from firstRow to lastRow, a cursor offset inside it
 * and a first visible column. handleKey and handlePageKey move these and recompute how many rows
 * fit, because word-wrapped cells make rows several lines tall. lineCounts caches each record's
 * line count and is refreshed while counting and painting.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RecordTableView extends BaseView {

	private TableLayout layout;
	private int indent;
	private int headerHeight;
	private int rowHeight;
	private Font titleFont;
	private Font bodyFont;
	private int viewWidth;
	private int contentWidth;
	private int totalHeight;
	private int headerRowHeight;
	/**
	 * Text lines the body can hold, taken from layout.rowCount; with wrapped cells fewer records
	 * than this may fit.
	 */
	private int visibleRowCapacity;
	/**
	 * Records actually shown from firstRow, from computeVisibleRowCount; lastRow is kept at
	 * firstRow plus this minus one.
	 */
	private int visibleRowCount;
	private int firstRow;
	private int lastRow;
	/**
	 * Selection as an offset from firstRow, so the selected record is firstRow + cursorRow.
	 */
	private int cursorRow;
	/**
	 * First column painted; it is also the cell that the width keys and the wrap toggle act on.
	 */
	private int cursorColumn;
	public SlotArray[] records;
	/**
	 * Line count of each record, parallel to records.
	 */
	private byte[] lineCounts;
	private ScrollBar scrollBar;
	/**
	 * Stays true until drawContent first needs a scroll bar and creates it.
	 */
	private boolean scrollBarPending = true;
	private ItemPainter renderer;

	private boolean scrollBarShown = false;

	private static ItemPainter defaultRenderer = new ItemPainter() {
		// Null items paint nothing, SlotArray rows go through paintRow, and any other item draws
		// its toString anchored top-left at x, y.
		public void paintItem(Graphics graphics, int x, int y, int firstColumn,
				Object item, int lineCount, TableLayout layout) {
			if (item == null) {
				return;
			}
			if (item instanceof SlotArray) {
				SlotArray r = (SlotArray) item;
				paintRow(graphics, x, y, lineCount, firstColumn, r, layout);
			} else {
				String s = item.toString();
				graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
			}

		}

		// firstColumn is the first visible column (drawContent passes cursorColumn). Painting goes
		// from the rightmost column that fits back down to at most 8 columns before it, e.g. start
		// column 10 paints down to column 2. Columns left of x are clipped at x, so only text
		// overflowing from them shows.
		public void paintRow(Graphics graphics, int x, int y, int lineCount,
				int firstColumn, EntryProvider provider, TableLayout layout) {
			TextStyle[] entries = provider.getEntries();
			if (entries == null) {
				return;
			}
			// tempX tracks the left edge of the column being handled; after the forward scan it
			// sits at startColumn's left edge.
			int tempX = x;
			int clipRight = layout.width;
			int initialCol = firstColumn - 8;
			if (initialCol < 0) {
				initialCol = 0;
			}
			// find the last column that still starts inside the table width
			int w = firstColumn;
			// The scan stops before the last entry, so that entry can become startColumn but its
			// width is never added; e.g. widths 50, 50, 50 from x 10 with table width 120 give
			// startColumn 2 at x 110, and with width 100 give startColumn 1 at x 60.
			for (; w < entries.length - 1; w++) {
				if (tempX + layout.columnWidths[w] < clipRight)
					tempX += layout.columnWidths[w];
				else
					break;
			}
			clipRight = layout.width;
			int startColumn = w;
			
			// The caller's clip is saved and reapplied before each cell, so one cell's clipRect
			// never narrows the next; drawContent resets the clip after each row.
			int savedClipH = graphics.getClipHeight();
			int savedClipW = graphics.getClipWidth();
			int savedClipX = graphics.getClipX();
			int savedClipY = graphics.getClipY();
			// paint from right to left so each cell is clipped at the next filled one
			for (w = startColumn; w >= initialCol; w--) {
				TextStyle style = entries[w];
				if (style != null
						&& layout.columnWidths[w] != 0) {
					graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
					// Cells that start left of x, in scrolled-past columns, are clipped from x so
					// they stay off the gutter.
					int clipX = tempX < x ? x : tempX;
	
					// clipRight is an absolute right edge. It moves to the left edge of each painted
					// cell with content, so text may run right over empty cells but stops at the
					// next filled one.
					int cellClipW = clipRight > 0 ? clipRight - clipX : 0;
					int cellClipH = lineCount * graphics.getFont().getHeight();
	
					graphics.clipRect(clipX, y, cellClipW, cellClipH);
					paintCell(graphics, tempX, y, lineCount, w, style,
							layout.columnWidths[w], layout.alignments[w], layout);
	
					if (style.owner != null) {
						clipRight = tempX;
					}
				}
				// Step tempX back to the left edge of the previous column; column 0 has none.
				if (w > 0) {
					tempX -= layout.columnWidths[w - 1];
				}
			}
		}

		// Paints one cell: the background first, then an image or text anchored through
		// TableLayout's helpers, with wrapping, vertical placement, strike-through and double
		// underline.
		public void paintCell(Graphics graphics, int x, int y, int lineCount,
				int col, TextStyle style, int width, int align,
				TableLayout layout) {

			if (style == null) {
				return;
			}
			// The background is skipped for cells ending at or left of the screen edge, and index
			// 8 gives no fill; the fill leaves the cell's last pixel column and row uncovered.
			if (x + width > 0) {
				int background = style.getBackgroundIndex();
				if (background != 8) {
					graphics.setColor(Palette.color(background));
					graphics.fillRect(x, y, width - 1, graphics.getFont()
							.getHeight() * lineCount - 1);
				}

			}
			// Cells with no owner show only their background.
			if (style.owner == null) {
				return;
			}
			int alignment = style.getAlignment();
			// A style alignment of 0 falls back to the column's alignment.
			if (alignment == 0) {
				alignment = align;
			}
			// modX is the anchor point for the chosen alignment, not the left edge; drawString and
			// drawImage use the same anchor.
			int modX = TableLayout.alignCell(graphics, x, style, col,
					layout.columnCount, layout.isGridEnabled(),
					layout.getScrollPosition(), width, alignment);
			int modY = TableLayout.alignImage(graphics, y, style.owner, col,
					layout.columnCount);
			if (style.owner instanceof Image) {
				Image img = (Image) style.owner;
				graphics.drawImage(img, modX, modY, Graphics.TOP
						| alignment);
			} else if (style.isWordWrap() && modX + width <= 0) {
				return;
			} else {
				String s = style.owner.toString();
				Font f = style.deriveFont(graphics.getFont());
				int stringWidth = f.stringWidth(s);
				// Unwrapped text that ends at or left of the screen is skipped; text wider than
				// the cell is still drawn and relies on the clip set by paintRow.
				if (modX + stringWidth <= 0) {
					return;
				}
				
				graphics.setFont(f);
				int fg = style.getForeground();

				graphics.setColor(Palette.color(fg));
				String ss[];
				// lineHeight is the whole row height, and the block of ss.length lines is placed
				// inside it.
				int lineHeight = f.getHeight() * lineCount;
				if (style.isWordWrap()) {
					ss = TextWrapper.wrap(s, f, width);
				} else {
					ss = new String[] { s };
				}
				// BOTTOM pushes the block down by the spare height and BASELINE centres it; e.g. a
				// row of 3 lines at 10 px holding one line of text moves down 20 or 10. Other
				// values keep it at the top.
				switch (style.getVerticalAlign()) {
				case Graphics.BOTTOM:
					modY += lineHeight - f.getHeight() * ss.length;
					break;
				case Graphics.BASELINE:
					modY += (lineHeight - f.getHeight() * ss.length) / 2;
					break;
				}

				for (int i = 0; i < ss.length; i++) {
					graphics.drawString(ss[i], modX, modY, Graphics.TOP
							| alignment);
					// x1 is the text's left edge, found from the anchor by subtracting half or all
					// of the width for HCENTER or RIGHT, and x2 is its right edge, so the
					// decorations span the drawn text.
					stringWidth = f.stringWidth(ss[i]);
					int x1 = modX;
					switch (alignment) {
					case Graphics.HCENTER:
						x1 -= stringWidth / 2;				
						break;
					case Graphics.RIGHT:
						x1 -= stringWidth;
						break;
					}
					int x2 = x1 + stringWidth;
					// y2 starts at the line's bottom; strike-through moves it to the line's middle
					// before the check for underline style 2, which draws lines one pixel above
					// and below y2 - 2.
					int y2 = modY + f.getHeight();
					if(style.isStrikeThrough()) {
						y2 = modY + f.getHeight() / 2;
						graphics.drawLine(x1, y2, x2, y2);
					}
					if (style.getUnderline() == 2) {
						y2 -= 2;
						graphics.drawLine(x1, y2 - 1, x2, y2 - 1);
						graphics.drawLine(x1, y2 + 1, x2, y2 + 1);
					}

					modY += f.getHeight();
				}
			}
		}

	};

	public RecordTableView(TableLayout layout) {
		setLayout(layout);
	}

	/**
	 * Null or empty headers give a zero-height header row and leave the layout's headers as they
	 * are; otherwise the headers and font are written into the shared layout and the row height
	 * follows the font.
	 */
	public void setHeaders(String headers[], Font headerFont) {
		headerRowHeight = 0;
		if (headers != null && headers.length > 0) {
			layout.headers = headers;
			layout.headerFont = headerFont;
			headerRowHeight = headerFont.getHeight();
		}
	}

	/**
	 * Copies width and fonts from the layout and sizes the body from its rowCount, which
	 * TableLayout has already reduced by one when headers are present; titleFont and bodyFont must
	 * be set. lastRow starts at capacity - 1, so loadRecords first sees a window of rows 0 to
	 * capacity - 1.
	 */
	public void setLayout(TableLayout layout) {
		this.layout = layout;
		viewWidth = this.layout.width;
		contentWidth = this.layout.width;
		titleFont = this.layout.titleFont;
		bodyFont = this.layout.bodyFont;
		setHeaders(this.layout.headers, this.layout.headerFont);
		int rc = this.layout.rowCount;
		headerHeight = titleFont.getHeight();
		rowHeight = bodyFont.getHeight();
		totalHeight = 1 + headerHeight + (rowHeight * (rc - 1));
		visibleRowCapacity = this.layout.rowCount;
		lastRow = visibleRowCapacity - 1;
	}

	/**
	 * The renderer is stored before loading, and drawContent calls it for each visible record.
	 */
	public void setRecords(SlotArray[] records, ItemPainter renderer) {
		this.renderer = renderer;
		loadRecords(records);
	}

	public void setRecordsWithRenderer(SlotArray[] records) {
		setRecords(records, defaultRenderer);
	}

	/**
	 * Replaces the records, keeps firstRow and cursorRow where they still fit, returns to the
	 * first column and caps column widths. If the old window runs past the new end, it is pinned
	 * to the last record; e.g. capacity 10, lastRow 9, firstRow 0 and four one-line records give
	 * visibleRowCount 4, lastRow 3 and firstRow 0.
	 */
	public void loadRecords(SlotArray[] recs) {
		records = recs;
		lineCounts = new byte[recs.length];
		for (int i = 0; i < recs.length; i++) {
			lineCounts[i] = (byte) countLines(bodyFont, i);
		}
		cursorColumn = 0;
		visibleRowCount = computeVisibleRowCount();
		if (lastRow >= recs.length) {
			lastRow = recs.length - 1;
			firstRow = lastRow - visibleRowCount + 1;
		} else {
			lastRow = firstRow + visibleRowCount - 1;
		}
		// The cursor moves up when fewer rows now fit.
		if (cursorRow > visibleRowCount - 1) {
			cursorRow = visibleRowCount - 1;
		}
		totalHeight = headerHeight + (rowHeight * (visibleRowCount - 1));

		// Body height is the visible line total, capped at capacity, times the body font height.
		totalHeight = computeVisibleHeight() * rowHeight;

		// More records than lines sets scroll position 3, which the width cap below subtracts and
		// which alignCell subtracts for right-aligned cells in the last column.
		if (recs.length > layout.rowCount) {
			layout.setScrollPosition(3);
		}

		layout.setMode(layout.mode);

		// Gutter width for row numbers is the digits of the record count times the width of '0',
		// plus a quarter; e.g. 250 records with a 6-pixel '0' give 3*6*5/4 = 22.
		int maxRecs = recs.length;
		int gutterWidth = Integer.toString(maxRecs).length()
				* bodyFont.charWidth('0') * 5 / 4;

		// Each column is capped to fit beside the gutter, the scroll position and 2 pixels; e.g.
		// width 240 gives 240 - 22 - 3 - 2 = 213.
		int limit = layout.width - gutterWidth
				- layout.getScrollPosition() - 2;
		for (int w = 0; w < layout.columnCount; w++) {
			layout.columnWidths[w] = Math.min(layout.columnWidths[w], limit);
		}
	}

	/**
	 * Header row plus the body height set in loadRecords.
	 */
	public int getPreferredHeight() {
		return headerRowHeight + totalHeight;
	}

	/**
	 * Paints the header, frame, numbered rows, scroll bar, grid lines and dotted selection box,
	 * then restores the colour, the font and a full-screen clip. A scroll bar is created the first
	 * time there are more records than lines, and once created it is painted on every call.
	 */
	public void drawContent(Graphics graphics) {
		contentWidth = viewWidth;
		if (visibleRowCapacity < records.length) {
			if (scrollBarPending) {
				scrollBarPending = false;
				scrollBar = new ScrollBar();
				scrollBar.setShown(scrollBarShown);
			}
			contentWidth -= scrollBar.getWidth();
		}
		int savedColor = graphics.getColor();
		Font savedFont = graphics.getFont();

		int x = getContentX();
		int y = getContentY();

		int maxRecs = records.length;
		// Same gutter width as in loadRecords, taken from the current record count.
		int w = Integer.toString(maxRecs).length()
				* bodyFont.charWidth('0') * 5 / 4;

		// Headers start at cursorColumn to match the scrolled body, skip zero-width columns and
		// are shifted right by the gutter.
		if (headerRowHeight > 0) {
			graphics.setColor(Palette.color(Palette.TAN));
			graphics.fillRect(x, y, viewWidth, headerRowHeight);
			graphics.setColor(Palette.labelColor);
			graphics.setFont(layout.headerFont);
			for (int i = cursorColumn; i < layout.headers.length; i++) {
				if (layout.columnWidths[i] == 0) {
					continue;
				}
				// Header text is offset by half the gap between column and text width, or by 1
				// when the gap is 2 pixels or less; e.g. a 60-pixel column with 40-pixel text
				// gives 10. The gap is taken as absolute, so text wider than its column is shifted
				// right too.
				int xOffset = 1;
				int stringWidth = Math.abs(layout.columnWidths[i]
						- layout.headerFont.stringWidth(layout.headers[i]));
				if (stringWidth > 2) {
					xOffset = stringWidth / 2;
				}
				graphics.setColor(Palette.labelColor);
				graphics.drawString(layout.headers[i], x + xOffset + w, y,
						Graphics.TOP | Graphics.LEFT);
				x += layout.columnWidths[i];
				// Each separator is a line-colour line with a frame-background line beside it,
				// drawn only inside contentWidth.
				int x2 = x + w + 1;
				if (x2 < contentWidth) {
					graphics.setColor(Palette.lineColor);
					graphics.drawLine(x2, y, x2, y + headerRowHeight);
					graphics.setColor(Palette.frameBackground);
					graphics.drawLine(x2 + 1, y, x2 + 1, y + headerRowHeight);
				}
			}
			x = getContentX();
			// The body starts on the header's last pixel row, so the frame's top edge overlaps it.
			y = getContentY() + headerRowHeight - 1;
		}
		x += indent;
		int savedY = y;
		drawFrame(graphics, x, y, contentWidth, totalHeight);
		y++;
		int separatorCount = 0;
		int selectedY = 0;
		// If the selected row is not painted, the dotted box keeps y 0 and height 10.
		int selectedHeight = 10;
		graphics.setColor(Theme.textColor);
		for (int i = firstRow; i < firstRow + visibleRowCount; i++) {
			if (i >= records.length) {
				break;
			}
			Font f = bodyFont;
			int textColor = Theme.textColor;
			// Line counts are recomputed on each paint because the wrap toggle and width keys
			// change them; the local rowHeight below is the record's full height and hides the
			// field of that name.
			lineCounts[i] = (byte) countLines(f, i);
			int rowHeight = lineCounts[i] * f.getHeight();
			// Modes 2 and 4 draw a line under each row, at most rowCount - 1 of them.
			if ((layout.mode == 2 || layout.mode == 4)
					&& (separatorCount < (layout.rowCount - 1))) {
				graphics.setColor(Palette.lineColor);
				graphics.drawLine(x + 1, y - 1 + rowHeight, x
						+ getContentWidth(), y - 1 + rowHeight);
				separatorCount++;
			}
			// Remember the selected row's top and height for the dotted box drawn after all rows.
			if (i == firstRow + cursorRow) {
				selectedY = y;
				selectedHeight = rowHeight;
			}
			graphics.setFont(f);
			graphics.setColor(textColor);

			// Gutter cell: a tan box with the 1-based record number centred in it.
			graphics.setColor(Palette.color(Palette.TAN));
			graphics.fillRect(x + 1, y + 1, w, rowHeight - 2);
			graphics.setColor(Palette.labelColor);
			int xRecOffset = x + 1 + w / 2;
			graphics.drawString(Integer.toString(i + 1), xRecOffset, y,
					Graphics.TOP | Graphics.HCENTER);

			// Cells start two pixels right of the gutter, and cursorColumn is the first column the
			// renderer paints.
			renderer.paintItem(graphics, x + w + 1 + 1, y, cursorColumn,
					records[i], lineCounts[i], layout);
			y += rowHeight;

			// paintRow leaves the clip on its last cell, so the clip is reset to the body area
			// before the next row.
			graphics.setClip(0, savedY, TextCanvas.screenWidth, visibleRowCapacity
					* bodyFont.getHeight());

		}
		if (scrollBar != null) {
			// Handle size is the share of records shown and position is the share above the
			// window; at the end the position becomes 100 minus the handle so the handle reaches
			// the bottom despite rounding, e.g. 30 records, 7 shown and firstRow 23 give handle 23
			// and position 77 instead of 76.
			int handlePercent = visibleRowCount * 100 / records.length;
			int percent = firstRow * 100 / records.length;
			if (lastRow == records.length - 1) {
				percent = 100 - handlePercent;
			}
			scrollBar.paint(graphics, x + contentWidth + 1, savedY,
					totalHeight, percent, handlePercent);
		}
		// Modes 3 and 4 draw vertical grid lines: one at the gutter's right edge from the content
		// top, header included, then one at each column's right edge from cursorColumn, over the
		// body only and only inside contentWidth.
		if (layout.mode == 3
				|| layout.mode == 4) {
			if (layout.columnWidths != null && layout.columnWidths.length > 1) {
				int xLine = x + w + 1;
				final int startY = savedY + 1;
				final int endY = savedY + computeVisibleHeight() * rowHeight
						- 1;
				graphics.setColor(Palette.lineColor);
				graphics.drawLine(xLine, getContentY(), xLine, endY);
				for (int i = cursorColumn; i < layout.columnWidths.length; i++) {
					xLine += layout.columnWidths[i];
					if (xLine < contentWidth) {
						graphics.drawLine(xLine, startY, xLine, endY);
					}
				}
			}
		}
		// The dotted selection box runs from the gutter to contentWidth.
		graphics.setColor(Palette.borderColor);
		graphics.setStrokeStyle(Graphics.DOTTED);
		graphics.drawRect(getContentX() + w + 1, selectedY - 1, contentWidth - w - 1, selectedHeight);
		graphics.setStrokeStyle(Graphics.SOLID);
		graphics.setClip(0, 0, TextCanvas.screenWidth, TextCanvas.screenHeight);
		graphics.setColor(savedColor);
		graphics.setFont(savedFont);
	}

	public int getSelectedIndex() {
		return firstRow + cursorRow;
	}

	/**
	 * Moves the selection by one record, scrolling one row when it leaves the window; moves the
	 * first visible column; resizes the current column or toggles its wrap, then repaints. A move
	 * past either end beeps. Each change that can alter row heights recomputes visibleRowCount and
	 * lastRow.
	 */
	public void handleKey(int key) {
		int p = firstRow + cursorRow;
		if (key == TextCanvas.keyDown) {
			if (p < records.length - 1) {
				p++;
				// Moving below lastRow scrolls by one; e.g. five one-line rows shown with firstRow
				// 0 and cursorRow 4: Down makes firstRow 1, keeps cursorRow at 4 and selects
				// record 5.
				if (p > lastRow) {
					firstRow++;
				}
				visibleRowCount = computeVisibleRowCount();
				if (cursorRow < visibleRowCount - 1) {
					cursorRow++;
				} else {
					cursorRow = visibleRowCount - 1;
				}
				lastRow = firstRow + visibleRowCount - 1;
				refresh();
			} else {
				AppHost.playBeep();
			}
		} else if (key == TextCanvas.keyUp) {
			if (p > 0) {
				// E.g. firstRow 3 and cursorRow 0 give p 2, which is above the window, so firstRow
				// becomes 2 and the cursor stays at the top.
				if (cursorRow > 0) {
					cursorRow--;
				}
				p--;
				if (p < firstRow) {
					firstRow--;
				}
				visibleRowCount = computeVisibleRowCount();
				lastRow = firstRow + visibleRowCount - 1;
				refresh();
			} else {
				AppHost.playBeep();
			}
		} else if (key == TextCanvas.keyRight) {
			if (cursorColumn < layout.columnCount - 1) {
				// Column moves skip zero-width columns but stop at the first or last column even
				// if it has zero width.
				do {
					cursorColumn++;
				} while (cursorColumn < layout.columnCount - 1
						&& layout.columnWidths[cursorColumn] == 0);
				refresh();
			} else {
				AppHost.playBeep();
			}
		} else if (key == TextCanvas.keyLeft) {
			if (cursorColumn > 0) {
				do {
					cursorColumn--;
				} while (cursorColumn > 0
						&& layout.columnWidths[cursorColumn] == 0);
				refresh();
			} else {
				AppHost.playBeep();
			}
		} else if (key == Canvas.KEY_NUM1) {
			// Widths change in steps of 8; shrinking needs more than 16 and growing needs less
			// than 256, so e.g. 24 shrinks to 16 and stops, while 252 can grow to 260.
			if (layout.columnWidths[cursorColumn] > 16) {
				layout.columnWidths[cursorColumn] -= 8;
				visibleRowCount = computeVisibleRowCount();
				lastRow = firstRow + visibleRowCount - 1;
				refresh();
			} else {
				AppHost.playBeep();
			}
		} else if (key == Canvas.KEY_NUM3) {
			if (layout.columnWidths[cursorColumn] < 256) {
				layout.columnWidths[cursorColumn] += 8;
				visibleRowCount = computeVisibleRowCount();
				lastRow = firstRow + visibleRowCount - 1;
				refresh();
			} else {
				AppHost.playBeep();
			}
		} else if (key == TextCanvas.keyFire || key == Canvas.KEY_NUM5) {
			// Fire or 5 toggles word wrap on the selected record's cell in cursorColumn; a null
			// cell does nothing and does not beep.
			TextStyle style = records[getSelectedIndex()].getEntries()[cursorColumn];
			if (style != null) {
				style.setWordWrap(!style.isWordWrap());
				visibleRowCount = computeVisibleRowCount();
				lastRow = firstRow + visibleRowCount - 1;
				refresh();
			}
		}
	}

	/**
	 * Pages by half the line capacity, at least 6, e.g. capacity 10 gives 6 and 20 gives 10. A
	 * page moves firstRow while cursorRow keeps its offset, clamped to the rows that now fit. When
	 * a page would reach the last record, or firstRow is not above the page size, the key falls
	 * back to a single step in handleKey, as do all other keys.
	 */
	public void handlePageKey(int key) {

		final int pageSize = Math.max(visibleRowCapacity / 2, 6);
		final int i = getSelectedIndex();

		if (key == TextCanvas.keyDown) {
			if (i + pageSize < records.length - 1) {
				firstRow += pageSize;
				visibleRowCount = computeVisibleRowCount();
				if (cursorRow > visibleRowCount - 1) {
					cursorRow = visibleRowCount - 1;
				}
				lastRow = firstRow + visibleRowCount - 1;
				refresh();
			} else {
				handleKey(key);
			}
		} else if (key == TextCanvas.keyUp) {
			if (firstRow > pageSize) {
				firstRow -= pageSize;
				visibleRowCount = computeVisibleRowCount();
				if (cursorRow > visibleRowCount - 1) {
					cursorRow = visibleRowCount - 1;
				}
				lastRow = firstRow + visibleRowCount - 1;
				refresh();
			} else {
				handleKey(key);
			}
		} else {
			handleKey(key);
		}
	}

	public int getContentWidth() {
		return contentWidth;
	}

	/**
	 * MIDP drawRect covers w + 1 by h + 1 pixels, so the border runs one pixel past the fill on
	 * the right and bottom; the caller's colour is restored.
	 */
	public void drawFrame(Graphics g, int x, int y, int w, int h) {
		int oldColor = g.getColor();
		g.setColor(Palette.frameBackground);
		g.fillRect(x, y, w, h);
		g.setColor(Palette.frameBorder);
		g.drawRect(x, y, w, h);
		g.setColor(oldColor);
	}

	/**
	 * A record's height in lines is the most lines that any wrapped cell with an owner needs at
	 * its column width and derived font, or 1 if none needs more; unwrapped cells add nothing.
	 */
	private int countLines(Font font, int index) {
		TextStyle[] entries = records[index].getEntries();
		int lines = 1;
		for (int c = 0; c < entries.length; c++) {
			TextStyle entry = entries[c];
			if (entry == null) {
				continue;
			}
			if (entries[c].isWordWrap() && entry.owner != null) {
				Font f = entry.deriveFont(font);
				lines = Math.max(lines, TextWrapper.wrap(
						(String) entries[c].owner, f, layout.columnWidths[c]).length);
			}
		}
		return lines;
	}

	/**
	 * Counts records from firstRow until their lines reach visibleRowCapacity, including the row
	 * that reaches or passes it, and never counts more than capacity records; it also refreshes
	 * lineCounts for those rows. E.g. capacity 6 and line counts 2, 3, 2 give 3 rows with 7 lines,
	 * the last cut off.
	 */
	public int computeVisibleRowCount() {

		final int bottomRow = firstRow + visibleRowCapacity;
		int rowSum = 0;
		int lineSum = 0;
		for (int i = firstRow; i < lineCounts.length; i++) {
			if (i >= bottomRow) {
				break;
			}
			rowSum++;
			lineCounts[i] = (byte) countLines(bodyFont, i);
			lineSum += lineCounts[i];
			if (lineSum >= visibleRowCapacity) {
				break;
			}
		}
		return rowSum;
	}

	/**
	 * Sums the cached line counts over the same rows, capped at visibleRowCapacity, so the example
	 * above gives 6; it relies on counts that computeVisibleRowCount or a paint has already
	 * refreshed.
	 */
	public int computeVisibleHeight() {

		final int bottomRow = firstRow + visibleRowCapacity;
		int lineSum = 0;
		for (int i = firstRow; i < lineCounts.length; i++) {
			if (i >= bottomRow) {
				break;
			}
			lineSum += lineCounts[i];
			if (lineSum >= visibleRowCapacity) {
				lineSum = visibleRowCapacity;
				break;
			}
		}
		return lineSum;
	}

}
