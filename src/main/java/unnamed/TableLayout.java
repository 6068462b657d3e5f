/*
 * Holds a table's mode, size, headers, fonts and per-column widths and alignments as public fields
 * that the view reads and changes. Its static helpers compute where a cell's text or image is
 * anchored.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TableLayout {
	
	public int mode;
	public int rowCount;
	public int columnCount;
	public String[] headers;
	public int[] alignments;
	public int[] columnWidths;
	public int width;
	public int height;
	public Font headerFont;
	public Font titleFont;
	public Font bodyFont;
	public int scrollPosition = 0;
	private int gridEnabled = 0;
	
	/**
	 * Arrays are kept by reference, so the caller shares them; with headers present, rowCount
	 * loses one row for the header.
	 */
	public TableLayout(int mode, int rowCount, int columnCount,
						 String[] headers, int[] alignments, int[] columnWidths,
						 int width, int height,
						 Font headerFont, Font titleFont, Font bodyFont) {
		this.mode = mode;
		this.rowCount = rowCount;
		this.columnCount = columnCount;
		this.headers = headers;
		this.alignments = alignments;
		this.columnWidths = columnWidths;
		this.width = width;
		this.height = height;
		this.headerFont = headerFont;
		this.titleFont = titleFont;
		this.bodyFont = bodyFont;
		setMode(mode);
		setScrollPosition(0);
		if(headers != null) {
			this.rowCount--;
		}

	}

	public void setMode(int mode) {
		this.mode = mode;
		gridEnabled = 0;
		if (mode == 4 || mode == 3) {
			gridEnabled = 1;
		}
	}

	public int getScrollPosition() {
		return scrollPosition;
	}

	public void setScrollPosition(int scrollPosition) {
		this.scrollPosition = scrollPosition;
	}

	public int isGridEnabled() {
		return gridEnabled;
	}

	/**
	 * An image moves down by half the absolute gap between font and image height, e.g. font 12 and
	 * image 8 give +2; text keeps y.
	 */
	public static int alignImage(Graphics g, int y, Object item, int col, int numcols) {
		int modY = y;
		if (item instanceof Image) {
			Image img = (Image)item;
			int imgH = img.getHeight();
			Font f = g.getFont();
			int fontH = f.getHeight();
			int offY = Math.abs(fontH - imgH);
			modY += offY / 2;
		}
		return modY;
	}
	
	/**
	 * Returns the x anchor for the matching anchor flag: LEFT keeps x; RIGHT uses the right edge
	 * less the grid pixel and, in the last column, less scrollOffset; HCENTER uses the middle.
	 * E.g. x 10, width 60, grid on, last column, scroll 3: RIGHT gives 66.
	 */
	public static int alignCell(Graphics g, int x, TextStyle style, 
			int col, int numcols, int gridEnabled, int scrollOffset, 
			int width, int hAlign) {

		if (hAlign == Graphics.LEFT) {
			return x;
		}
		int modX = x;
		int strW = 0;
		Object item = style.owner;
		if (item instanceof Image) {
			Image img = (Image)item;
			strW = img.getWidth();
		} else {
			String s = item.toString();
			Font f = g.getFont();
			strW = f.stringWidth(s);
		}
		if (hAlign == Graphics.RIGHT) {
			modX += width - gridEnabled;
			if (col == numcols - 1) {
				modX -= scrollOffset;
			}
		}
		if (hAlign == Graphics.HCENTER) {
			modX += width / 2;
		}
		return modX;
		
	}

}
