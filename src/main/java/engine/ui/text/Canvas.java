/*
 * Text drawing: static helpers draw outlined strings and a bordered square, and an instance wraps
 * text into lines and pages sized to a box. A page can be drawn, optionally typed out one
 * character per draw, or the whole text can scroll upward. layout must run before draw or
 * drawScrolling; it sets the line and page counts that nextPage and prevPage walk. reset empties
 * the text and sets the flag isTextActive reports back to true; layout sets it to false.
 */
package engine.ui.text;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Canvas {
	private Font font = Font.getDefaultFont();
	private String[] lines = new String[0];
	private int boxWidth;
	private int boxHeight;
	private int linesPerPage = 1;
	private int page;
	private int pageCount;
	private int color;
	private boolean typed;
	/**
	 * Characters of the current page revealed so far in typed mode.
	 */
	private int shown;
	private int startOffset;
	private int scroll;
	private boolean waiting = true;

	public static void drawText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
		// The outline is four copies offset by one pixel, with the text drawn over them.
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	public static void drawHighlight(Graphics g, int x, int y, int color, int borderColor, int size) {
		g.setColor(borderColor);
		// The square is size*2 on a side with a 1-pixel border.
		g.fillRect(x, y, size * 2, size * 2);
		g.setColor(color);
		g.fillRect(x + 1, y + 1, size * 2 - 2, size * 2 - 2);
	}

	// Breaks text into lines of width (by words, '\n' forces a break) and pages of height.
	// typed: the page is typed out a character a draw. offset: where drawScrolling starts the text
	// below the box top.
	public void layout(String text, int width, int height, boolean typed, int offset, int color) {
		Vector out = new Vector();
		int start = 0;
		// Runs to length inclusive, so text ending in '\n' gives a final empty line.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			breakParagraph(text.substring(start, end), width, out);
			start = end + 1;
		}
		lines = new String[out.size()];
		out.copyInto(lines);
		boxWidth = width;
		boxHeight = height;
		// A font 14 high gives 16-pixel lines; a 100-pixel box holds 6 lines a page.
		linesPerPage = height / getLineHeight();
		if (linesPerPage < 1) {
			linesPerPage = 1;
		}
		// Rounds up: 13 lines at 6 a page make 3 pages.
		pageCount = (lines.length + linesPerPage - 1) / linesPerPage;
		page = 0;
		shown = 0;
		this.typed = typed;
		this.color = color;
		startOffset = offset;
		scroll = offset;
		waiting = false;
	}

	private void breakParagraph(String text, int width, Vector out) {
		String line = "";
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf(' ', start);
			if (end == -1) {
				end = text.length();
			}
			String word = text.substring(start, end);
			start = end + 1;
			// Runs of spaces yield empty words, which are skipped.
			if (word.length() == 0) {
				continue;
			}
			String joined = line.length() == 0 ? word : line + " " + word;
			if (font.stringWidth(joined) <= width) {
				line = joined;
				continue;
			}
			if (line.length() > 0) {
				out.addElement(line);
			}
			line = word;
			// A word wider than the box is cut where it overflows
			while (font.stringWidth(line) > width && line.length() > 1) {
				int n = line.length() - 1;
				// n never falls below 1, so each cut piece has at least one character and the loop
				// always makes progress.
				while (n > 1 && font.substringWidth(line, 0, n) > width) {
					n--;
				}
				out.addElement(line.substring(0, n));
				line = line.substring(n);
			}
		}
		// The last line is added even when empty, so an empty paragraph gives a blank line.
		out.addElement(line);
	}

	public void draw(Graphics g, int x, int y) {
		Font old = g.getFont();
		g.setFont(font);
		g.setColor(color);
		int first = page * linesPerPage;
		int left = shown;
		for (int i = first; i < first + linesPerPage && i < lines.length; i++) {
			String s = lines[i];
			// The budget of shown characters spreads over the lines: with shown 7, "abcde" and
			// "fgh" draw as "abcde" and "fg".
			if (typed) {
				if (left <= 0) {
					break;
				}
				if (s.length() > left) {
					s = s.substring(0, left);
				}
				left -= s.length();
			}
			g.drawString(s, x, y + (i - first) * getLineHeight(), Graphics.TOP | Graphics.LEFT);
		}
		if (typed) {
			// shown is raised after drawing, so the first draw of a page shows nothing; it keeps
			// growing past the page length without effect.
			shown++;
		}
		g.setFont(old);
	}

	// The laid-out text moving up through its box, speed pixels a call (at least 1), from the
	// layout's offset until its last line reaches the box top; loop: then again from the offset.
	// color -1: the layout's colour.
	public void drawScrolling(Graphics g, int x, int y, int color, short speed, boolean loop) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		Font old = g.getFont();
		// Narrows the clip to the box; the caller's clip is put back after drawing.
		g.clipRect(x, y, boxWidth, boxHeight);
		g.setFont(font);
		g.setColor(color == -1 ? this.color : color);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], x, y + scroll + i * getLineHeight(), Graphics.TOP | Graphics.LEFT);
		}
		g.setFont(old);
		g.setClip(clipX, clipY, clipW, clipH);
		// The scroll at which the last line sits at the box top: 5 lines of 16 pixels give -64.
		int end = -(lines.length - 1) * getLineHeight();
		scroll -= speed < 1 ? 1 : speed;
		if (scroll < end) {
			scroll = loop ? startOffset : end;
		}
	}

	public int getPageCount() {
		return pageCount;
	}

	public int getPage() {
		// 1-based for display.
		return page + 1;
	}

	// true when there was no next page
	public boolean nextPage() {
		// On the last page nothing changes.
		if (page + 1 >= pageCount) {
			return true;
		}
		page++;
		shown = 0;
		return false;
	}

	public void prevPage() {
		if (page > 0) {
			page--;
			shown = 0;
		}
	}

	public int getLineHeight() {
		return font.getHeight() + 2;
	}

	public void reset() {
		lines = new String[0];
		page = 0;
		pageCount = 0;
		shown = 0;
		scroll = 0;
		waiting = true;
	}

	public boolean isTextActive() {
		return waiting;
	}
}
