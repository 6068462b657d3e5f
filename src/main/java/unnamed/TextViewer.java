/*
 * Lays styled text out into lines that fit the canvas width, then paints the visible window of
 * lines with a cursor, links, middle dots, underline and strikethrough. lineEnds records the last
 * model index of each line. Lines are laid out lazily, a screenful at a time by layoutFrom or one
 * line ahead by moveLines, and maxLineIndex marks how far layout has reached. The cursor is a
 * model offset plus its line number. Key handlers move it, shift firstLine and lastLine when it
 * leaves the window, and repaint. Style helpers read model.getStyle(), so their answers follow the
 * model's current style.
 */
package unnamed;

import PhoneClient.PhoneMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Displays styled text.
 */
public class TextViewer extends TextCanvas {

  // Constants
  private static final int MAX_DOTS = 8;
  /**
   * Used to estimate a column from a pixel x. A wide letter gives a low first guess, which
   * fitChars then extends.
   */
  private static final char WIDE_CHAR = 'W';

  // State variables
  private int currentLine;
  /**
   * cursorOffset is a model index. firstLine..lastLine is the painted window. maxLineIndex is the
   * highest line whose end is recorded. charsPerLine sizes lineBuffer.
   */
  private int cursorOffset, firstLine, lastLine, visibleLines, maxLines, maxLineIndex, totalLines, lineHeight, maxLength, charsPerLine, textWidth;
  private int [] lineEnds;
  private char [] lineBuffer;
  /**
   * Indices of middle dots in the run being drawn, with -1 after the last one found.
   */
  private int [] dotPositions = new int[MAX_DOTS];
  /**
   * underlined and strikethrough are set by selectFont as a side effect and read by paintContent
   * for the run just selected.
   */
  private boolean repeating = false, navigable = true, underlined = false, strikethrough = false, linkCommandAdded = false;
  private char measureChar = WIDE_CHAR;
  private String title = new String(), activeLink;
  private TextModel model;
  /**
   * Static, so all viewers share it; each constructor replaces it, and each styled run in
   * paintContent replaces it until the runs are drawn.
   */
  private static Font textFont;
  /**
   * Null while all lines fit.
   */
  private ScrollBar scrollBar;

  public TextViewer(String title, Font titleFont, String text, Font font, int maxLength, int maxLines) {
    super(title, titleFont);

    if (screenHeight < 64) {
      setText(null, null);
    }

    // The underlined variant sets the line height. If it is the same height as the plain font, 2
    // pixels are added so the double underline at lineY - 1 and lineY + 1 has room.
    TextViewer.textFont = Font.getFont(font.getFace(), Font.STYLE_UNDERLINED, font.getSize());
    lineHeight = textFont.getHeight();
    if (font.getHeight() == lineHeight) {
      lineHeight += 2;
    }
    TextViewer.textFont = font;
    visibleLines = getAvailableHeight() / lineHeight;
    // Upper estimate of characters per line, 1.5 times the count of '.' widths that fit. For
    // example, 176 pixels with a 4 pixel '.' gives 66. It sizes lineBuffer and caps each
    // getLineEnd scan.
    charsPerLine = getWidth() *3 /(font.charWidth('.') *2);
    this.maxLength = maxLength;
    this.maxLines = maxLines;
    lineBuffer = new char[charsPerLine];

    if (text != null) {
      setText(text);
    }
  }

  public TextViewer(String title, Font titleFont, String text, Font font) {
    // Defaults to the whole text length and 7 lines. text must be non-null here because of
    // text.length().
    this(title, titleFont, text, font, text.length(), 7);
  }

  public void setText(String text) {
    if (text != null) {
      // textWidth leaves 2 pixels of left padding and excludes any scroll bar already shown.
      textWidth = getWidth() - 2;
      if (scrollBar != null) {
        textWidth -= scrollBar.getWidth();
      }
      model = new TextModel(text);
      totalLines = countLines();
      // Lines that won't fit are laid out beside the scroll bar that paintContent will show.
      if (visibleLines < totalLines && scrollBar == null) {
        scrollBar = new ScrollBar();
        textWidth -= scrollBar.getWidth();
        // Narrower text can wrap into more lines, so the lines are counted again.
        totalLines = countLines();
      }
      // One spare entry. Entries are filled lazily, so zero means unknown.
      lineEnds = new int[totalLines + 1];
      cursorOffset = 0;
      currentLine = firstLine = lastLine = lineEnds[0] = 0;
      maxLineIndex = 0;
      // Only the first screenful is laid out now.
      layoutFrom(0);
      repaint();
    }
  }

  public void paintContent(Graphics g) {
    // The scroll bar appears only when there are more lines than fit: setText makes it and takes
    // its width from the text width, and it goes here once the lines fit.
    if (visibleLines >= totalLines && scrollBar != null) {
      textWidth = getWidth() - 2;
      scrollBar = null;
    }

    int charsWidth, oldColor = g.getColor(), len, lineEnd, cursorY = getCursorY(), lineStart = 0;
    // baseFont keeps the shared textFont so it can be put back after styled runs replace it.
    Font oldFont = g.getFont(), baseFont = textFont;
    String s;

    super.paintBackground(g);

    g.setFont(textFont);
    g.setColor(Theme.textColor);

    // Text is drawn anchored at BOTTOM, so lineY is the bottom of the current line once lineHeight
    // is added.
    int x, lineY = getBottomOffset();
    int leftPad = 2, lineLeft, lineRight;

    activeLink = null;

    if (model.length() > 0) {
      for (int i = firstLine; i <= lastLine; i++) {
        lineStart = 0;
        if (i > 0) {
          lineStart = getLineStart(i);
        }
        lineEnd = lineEnds[i];
        // For any line after the first, an unset entry of 0 falls below lineStart and ends the
        // loop.
        if (lineEnd < lineStart || lineEnd >= model.length()) {
          // Out of bounds
          break;
        } else {
          boolean isCentered = false;
          boolean isRightAligned = false;

          x = 0;
          lineY += lineHeight;

          // Each pass draws one styled run of the line. readRun's result becomes the next run's
          // start, and -1 ends the line.
          do {
            // Zeroing lets getContentLength find where this run's characters end.
            for (int j = 0; j < lineBuffer.length; j++) {
              lineBuffer[j] = 0;
            }

            int lastPos = model.readRun(lineStart, lineEnd + 1, lineBuffer, 0);
            len = getContentLength(lineBuffer);
            
            if (len > 0) {
              s = new String(lineBuffer, 0, len);
              
              // With false, selectFont gives null when there is no style, and the font already set
              // stays.
              Font f = selectFont(false);
              if (f != null) {
                g.setFont(f);
                textFont = f;
              }

              int alignment = getAlignment();
              if (alignment == Graphics.HCENTER) {
                if (!isCentered) {
                  // Calculate charsWidth and then center the text
                  isCentered = true;
                  model.getChars(lineStart, lineEnd +1, lineBuffer, 0);
                  charsWidth = textFont.charsWidth(lineBuffer, 0, (lineEnd - lineStart) +1);
                  x += (Math.abs(textWidth - charsWidth))/2;
                  x -= 2;
                }
              }
              else {
                if (alignment == Graphics.RIGHT) {
                  if (!isRightAligned) {
                    // Right aligned, so set the x coordinate to the end of the screen
                    isRightAligned = true;
                    model.getChars(lineStart, lineEnd +1, lineBuffer, 0);
                    charsWidth = textFont.charsWidth(lineBuffer, 0, (lineEnd - lineStart) +1);
                    x += Math.abs(textWidth - charsWidth);
                    x -= 2;
                  }
                }
              }

              // A link style's owner holds the link string.
              boolean link = model.getStyle().isLink();
              
              lineLeft = leftPad + x;
              x += textFont.stringWidth(s);
              lineRight = leftPad + x;

              if (link) {
                // A link run on the cursor's line is highlighted and becomes activeLink, which
                // later adds the view command.
                if (lineY == cursorY + lineHeight) {
                  activeLink = (String)model.getStyle().owner;
                  g.setColor(0xaaeeff);
                  g.fillRect(lineLeft - 2, lineY - lineHeight, lineRight - lineLeft + 2, textFont.getHeight());
                }
                g.setColor(Palette.foreground);
                g.drawRect(lineLeft - 2, lineY - lineHeight, lineRight - lineLeft + 2, textFont.getHeight());
                g.setColor(0x3366ff);
                g.fillRect(lineLeft - 2, lineY - lineHeight, lineRight - lineLeft + 2, 2);
              }
              
              int backgroundColor = getBackgroundColor();
              // The run background is filled only when the style's colour differs from the
              // theme's.
              if (backgroundColor != Theme.backgroundColor) {
                g.setColor(backgroundColor);
                g.fillRect(lineLeft, lineY - lineHeight, lineRight - lineLeft, lineHeight);
              }
              g.setColor(getRunColor());              
              
              if (strikethrough) {
                int y = lineY - (textFont.getHeight() / 2);
                g.drawLine(lineLeft, y, lineRight, y);
              }
              if (underlined) {
                // Lines one pixel above and below the bottom give the double underline.
                g.drawLine(lineLeft, lineY - 1, lineRight, lineY - 1);
                g.drawLine(lineLeft, lineY + 1, lineRight, lineY + 1);
              }
              
              if (len > 0) {
                // Draw string, with dots if needed
                g.drawString(s, lineLeft, lineY, Graphics.BOTTOM | Graphics.LEFT);

                boolean dotted = findDots(s);
                if (dotted) {
                  // Each middle dot is painted as a filled circle near its character, at most
                  // MAX_DOTS per run.
                  int radius = Math.min(textFont.charWidth('\u00b7'), lineHeight/2) + 1;
                  for (int j = 0; j < dotPositions.length && dotPositions[j] != -1; j++) {
                    // The width through the dot gives its right edge. Stepping back by the radius
                    // and then forward one pixel puts the circle over the glyph.
                    int dotX = textFont.substringWidth(s, 0, dotPositions[j] + 1);
                    dotX -= radius; // Center the dot in the character instead of beyond it
                    dotX ++; // Move it right a bit
                    g.fillArc(dotX, lineY - (lineHeight + radius)/2, radius, radius, 0, 360);
                  }
                }
              }
            } // len (substring) > 0

            lineStart = lastPos;

          } while (lineStart != -1);
        }
      }
    }
    // Runs may have switched textFont to a styled font. Restoring it keeps later layout and cursor
    // maths on the base font.
    textFont = baseFont;

    if (scrollBar != null) {
      // Scroll bar values are percentages. With 8 of 21 lines visible, size is 38; with firstLine
      // 5, start is 23. On the last line, start is pinned to 100 - size so the thumb reaches the
      // bottom.
      int size = 100 * visibleLines / totalLines;
      int start = 100 * firstLine / totalLines;
      if (lastLine == totalLines - 1) {
        start = 100 - size;
      }
      scrollBar.paint(g, 1 + textWidth + leftPad, getBottomOffset() - 1, getAvailableHeight(), start, size);
    }

    // Cursor
    x = getCursorX();
    // The cursor x follows the current line's alignment.
    x = getAlignedX(x);
    g.setColor(Palette.cursor);
    g.drawLine(x, cursorY + 1, x, cursorY + textFont.getHeight() - 2);

    g.setColor(oldColor);
    g.setFont(oldFont);

    PhoneMIDlet midlet = (PhoneMIDlet)AppHost.getMidlet();
    if (activeLink != null) {
      // The view command is added while a link is under the cursor. linkCommandAdded makes sure it
      // is removed only once afterwards.
      linkCommandAdded = true;
      addCommand(midlet.viewCommand);
    }
    else
    if (linkCommandAdded) {
      linkCommandAdded = false;
      removeCommand(midlet.viewCommand);
    }
  }

  public void keyPressed(int which) {
    handleKeyPress(this, which);

    // When navigation is off, digit, star and pound keys only beep.
    if (!navigable && (which == Canvas.KEY_POUND || which == Canvas.KEY_STAR || which >= Canvas.KEY_NUM0 && which <= Canvas.KEY_NUM9)) {
      AppHost.playBeep();
    }
    else {
      // resolveKey maps the raw code to the TextCanvas direction codes compared below.
      which = resolveKey(which);

      if (which == TextCanvas.keyFire) {
        PhoneMIDlet midlet = (PhoneMIDlet)AppHost.getMidlet();
        // Fire follows the link of the model's current style if there is one; otherwise it moves
        // on with the next command.
        if (getLink() != null) {
          midlet.commandAction(midlet.viewCommand, this);
        }
        else {
          midlet.commandAction(midlet.nextCommand, this);
        }
      } else if (which == TextCanvas.keyDown) {
        // Down: move to the next line, or scroll
        try {
          // Down is allowed while the current line ends before the last character. Any exception
          // thrown here is caught, and the key does nothing more.
          if (lineEnds[currentLine] < model.length() - 1) {
            moveLines(1);
            repaint();
          } else {
            AppHost.playBeep();
          }
        } catch (Exception e) {
        }
      } else if (which == TextCanvas.keyUp) {
        // Up: move to the previous line, or scroll
        if (currentLine > 0) {
          moveLines(-1);
          repaint();
        } else {
          AppHost.playBeep();
        }
      } else if (which == TextCanvas.keyLeft) {
        // Left: move to the left
        if (cursorOffset > 0) {
          // Left and right step one character through the model, crossing lines as needed.
          moveUp();
          repaint();
        } else {
          AppHost.playBeep();
        }
      } else if (which == TextCanvas.keyRight) {
        // Right: move to the right
        if (cursorOffset < model.length() - 1) {
          moveDown();
          repaint();
        } else {
          AppHost.playBeep();
        }
      } else if (which >= Canvas.KEY_NUM0 && which <= Canvas.KEY_NUM9) {
        AppHost.playBeep();
      } else if (which == Canvas.KEY_POUND || which == Canvas.KEY_STAR) {
        AppHost.playBeep();
      }
    }
  }

  private void moveUp() {
    cursorOffset--;

    // If it's before the start of the line, go to the previous line
    if (currentLine > 0 && cursorOffset < lineEnds[currentLine - 1] + 1) {
      currentLine--;
      // Scrolls up one line if the cursor has left the window.
      if (currentLine < firstLine) {
        scroll(-1);
      }
    }
  }

  /**
   * Moves the cursor which lines, +1 or -1 from keyPressed, keeping its pixel column. An unknown
   * target line end is laid out first. The column is then estimated in 'W' widths and widened by
   * fitChars: a cursor at 40 pixels with a 10 pixel 'W' starts at 4 characters and adds more while
   * the prefix still fits in 40 pixels.
   */
  private void moveLines(int which) {
    int i, targetLine = currentLine + which;

    if (which > 0 && lineEnds[targetLine] == 0) {
      // No line ending position set yet
      lineEnds[targetLine] = getLineEnd(getLineStart(currentLine + 1));
      maxLineIndex = Math.max(maxLineIndex, targetLine);
    }

    char[] text = getLine(targetLine);
    int pixels = getCursorX();

    i = Math.min(pixels/textFont.charWidth(measureChar), text != null ? text.length : 0);
    i = fitChars(text, i, pixels);
    // A line that begins with a newline is empty, so the column is 0.
    if (text.length != 0 && text[0] == '\n') {
      i = 0;
    }

    int previousLineEnd = 0;

    if (targetLine > 0) {
      previousLineEnd = lineEnds[targetLine - 1] + 1;
    }

    // The cursor becomes the previous line's end plus one, plus the column.
    cursorOffset = previousLineEnd + i;
    currentLine += which;

    if (currentLine < firstLine || currentLine > lastLine) {
      scroll(which);
    }
  }

  /**
   * Returns a copy of line which, from the previous line's end plus one through its own end
   * inclusive, or null if the indices fail.
   */
  private char[] getLine(int which) {
    int lineStart = 0, lineEnd;
    char[] ret = null;

    try {
      if (which > 0) {
        lineStart = lineEnds[which - 1] + 1;
      }
      lineEnd = lineEnds[which];

      ret = new char[lineEnd - lineStart + 1];
      model.getChars(lineStart, lineEnd + 1, ret, 0);
    } catch (Exception e) {
    }

    return ret;
  }

  /**
   * Pixel x of the cursor: 1 plus the width, in the current style's font, of the characters from
   * the line start to the cursor. Offset 0 gives 1.
   */
  private int getCursorX() {
    int x = 1, lineStart = 0, len;

    if (cursorOffset > 0) {
      if (currentLine > 0) {
        lineStart = getLineStart(currentLine);
      }
      len = cursorOffset - lineStart;
      if (len > 0) {
        char [] text = new char[len];
        model.getChars(lineStart, cursorOffset, text, 0);
       	 
        Font f = selectFont(true);
       	x += f.charsWidth(text, 0, len);
       
      }
    }

    return x;
  }

  // Index after the last character of text that still fits within fitWidth pixels
  private int fitChars(char [] text, int start, int fitWidth) {
  	int end = start;
  	// Nothing is added when start is past the text or on a newline.
  	if (start < text.length && text[start] != '\n') {
  	  int i = 1;
  	  while (end <= text.length && start + i <= text.length) {
        // Each step measures the prefix from index 0, so the result is the longest prefix no wider
        // than fitWidth, but never less than start.
        int charsWidth = textFont.charsWidth(text, 0, start + i);
        if (charsWidth <= fitWidth) {
          end++;
          i++;
        }
        else {
          break;
        }
  	  }
    }
    return end;
  }

  /**
   * Top of the cursor's line in the window. At offset 0 it is the first row.
   */
  private int getCursorY() {
    int y = getBottomOffset();
    if (cursorOffset > 0) {
      y += (currentLine - firstLine) * lineHeight;
    }
    return y;
  }

  /**
   * Shifts the window and lays it out again from its new first line, which also sets lastLine
   * again unless the text is empty.
   */
  private void scroll(int deltaLines) {
    firstLine += deltaLines;
    lastLine += deltaLines - 1;

    layoutFrom(firstLine);
  }

  /**
   * Fills lineEnds from line which until the text ends, the window holds visibleLines lines
   * counted from firstLine, or the array is full. Callers set firstLine first, because the limit
   * counts from it.
   */
  private void layoutFrom(int which) {
    int lastPos = model.length() - 1;
    if (lastPos < 0) {
      return;
    }

    int lineStart, lineEnd = -1;

    try {
      lastLine = which;
      while (lineEnd < lastPos && lastLine - firstLine < visibleLines && lastLine < lineEnds.length) {
        lineStart = getLineStart(lastLine);
        lineEnd = getLineEnd(lineStart);
        lineEnds[lastLine] = lineEnd;
        maxLineIndex = Math.max(maxLineIndex, lastLine);
        lastLine++;
      }
      // The loop leaves lastLine one past the last line filled.
      lastLine--;
    } catch (ArrayIndexOutOfBoundsException e) {
    }
  }

  private int getLineStart(int which) {
    int lineStart = 0;
    if (which > 0) {
      lineStart = lineEnds[which - 1] + 1;
      int bufferEnd = model.length() - 1;
      // A single leading space is skipped, but not the first of two or more, so indentation keeps
      // its spaces.
      if (lineStart < bufferEnd && model.charAt(lineStart) == ' ' && lineStart + 1 < bufferEnd && model.charAt(lineStart + 1) != ' ') {
        lineStart++; // Get rid of a space at the beginning of the line
      }
    }
    return lineStart;
  }

  /**
   * Finds the last index of the line that starts at start. It sums character widths in the current
   * style's font until they pass textWidth (then steps back one), the text ends, or a newline is
   * reached. If that cuts a word, the end moves back to the last space in the line, so the space
   * ends this line. With no space, the hard break stands.
   */
  private int getLineEnd(int start) {
    int end = model.length() - 1;
    // At most charsPerLine characters are copied, which is also lineBuffer's length.
    int ret = Math.min(start + charsPerLine, end + 1);
    
    try {
      model.getChars(start, ret, lineBuffer, 0);

      Font f = selectFont(true);

      int pixels = 0, j;
      char ch;
      ret = start;
      while ((ch = lineBuffer[ret - start]) != 0) {
        pixels += f.charWidth(ch);
        if (pixels > textWidth) {
          ret--;
          break;
        } else {
          if (ret == end || ch == '\n') {
            break;
          } else {
            ret++;
          }
        }
      }

      // Word wrapping
      if (ret < end && ch != '\n' && model.charAt(ret + 1) != ' ') {
        for (j = ret; j > start; j--) {
          if (model.charAt(j) == ' ') {
            return j;
          }
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
    }
    
    return ret;
  }

  /**
   * Steps the cursor one character on. Past the line's end it moves to the next line, scrolling
   * one line when the window is full and otherwise widening lastLine.
   */
  public void moveDown() {
    cursorOffset++;
    if (cursorOffset > lineEnds[currentLine]) {
      currentLine++;
      if (currentLine > lastLine) {
        if (currentLine - firstLine == visibleLines) {
          // Scroll down one line
          scroll(1);
        } else {
          lastLine++;
        }
      }
    }
    getLineStart(currentLine);
  }

  public void keyRepeated(int which) {
    super.keyRepeated(which);

    // Held up and down keys page by visibleLines; other keys repeat as single presses.
    if (!isPainting()) {
      int action = which;
      int ga = getGameAction(action);
      if (ga != 0) {
        action = getKeyCode(ga);
      }
      if (action == TextCanvas.keyDown) {
        // Scroll down a page
        try {
          // If a page down would pass the laid-out lines, layout runs ahead from maxLineIndex with
          // firstLine moved there, so a further screenful is recorded. Then the window is
          // restored.
          if (currentLine + visibleLines > maxLineIndex) {
            // Unknown, so layout next line records without changing state
            int currentFirstLine = firstLine, currentLastLine = lastLine;

            firstLine = maxLineIndex;
            layoutFrom(maxLineIndex);

            firstLine = currentFirstLine;
            lastLine = currentLastLine;
          }
          // Paging happens only if the target line is now laid out; otherwise it falls back to a
          // single line step.
          if (currentLine + visibleLines <= maxLineIndex) {
            // Move the cursor and scroll by a page
            currentLine += visibleLines;
            scroll(visibleLines);
            cursorOffset = getLineStart(currentLine);
            repaint();
          } else {
            keyPressed(which); // Single key press
          }
        } catch (Exception e) {
        }
      } else if (action == TextCanvas.keyUp) {
        // Scroll up a page
        if (firstLine - visibleLines > 0) {
          currentLine -= visibleLines;
          scroll(-visibleLines);
          cursorOffset = getLineStart(currentLine);
          repaint();
        } else {
          keyPressed(which); // Single key press
        }
      } else {
        keyPressed(which); // Single key press
      }
    }
  }

  /**
   * Returns the current style's font derived from textFont. With no style it returns textFont when
   * line is true and null when it is false. It also sets strikethrough and underlined from the
   * style; with no style they keep their last values.
   */
  private Font selectFont(boolean line) {
    Font font = null;

    if (line) {
      font = textFont;
    }

    TextStyle style = model.getStyle();
    if (style != null) {
      font = style.deriveFont(textFont);
      strikethrough = style.isStrikeThrough();
      underlined = style.getUnderline() == 2;
    }
    return font;
  }

  /**
   * Foreground of the current style mapped through Palette, or the theme text colour when there is
   * no style.
   */
  public int getRunColor() {
    int runColor = Theme.textColor;

    TextStyle style = model.getStyle();
    if (style != null) {
      runColor = Palette.color(style.getForeground());
    }

    return runColor;
  }

  /**
   * Background of the current style mapped through Palette, or the theme background when there is
   * no style.
   */
  public int getBackgroundColor() {
    int backgroundColor = Theme.backgroundColor;

    TextStyle style = model.getStyle();
    if (style != null) {
      backgroundColor = Palette.color(style.getBackgroundIndex());
    }

    return backgroundColor;
  }

  /**
   * Counts wrapped lines by laying out the whole text once, then adds 5% rounded down: 19 lines
   * stay 19, and 20 become 21. Empty text gives 0. The result sizes lineEnds.
   */
  private int countLines() {
    int lines = 0, start = 0, lastPos = 0;
    int end = model.length() - 1;
    while (lastPos < end) {
      lastPos = getLineEnd(start);
      start = lastPos + 1;
      lines++;
    }
    return lines * 105 / 100; // Give a 5% error factor
  }

  public int getAlignment() {
    // 32 matches neither HCENTER nor RIGHT, so unstyled text is not shifted.
    int alignment = 32;

    TextStyle style = model.getStyle();
    if (style != null) {
      alignment = style.getAlignment();
    }
    return alignment;
  }

  /**
   * Shifts x by the alignment offset that paintContent uses, based on the width of the whole
   * current line, without paintContent's 2 pixel adjustment.
   */
  public int getAlignedX(int x) {
    char[] text = getLine(currentLine);
    int charsWidth;

    int alignment = getAlignment();
    Font f = selectFont(true);
    charsWidth = f.charsWidth(text, 0, text.length);
    if (alignment == Graphics.HCENTER) {
      x += (Math.abs(textWidth - charsWidth))/2;
    }
    else if (alignment == Graphics.RIGHT) {
      x += Math.abs(textWidth - charsWidth);
    }
    return x;
  }

  /**
   * Link target of the model's current style, held in its owner as a String. Null when the style
   * is not a link.
   */
  public String getLink() {
    String link = null;
    TextStyle style = model.getStyle();
    if (style != null) {
      if (style.isLink()) {
        link = (String)style.owner;
      }
    }
    return link;
  }

  /**
   * Length up to the first zero, minus a trailing newline so the newline is not drawn.
   */
  private int getContentLength(char [] text) {
    int len = 0;
    while (len < text.length && text[len] != 0) {
      len++;
    }
    if (len > 0 && text[len - 1] == '\n') {
      len--;
    }
    return len;
  }

  /**
   * Records up to MAX_DOTS positions of the middle dot in s. Once none are left, each remaining
   * slot gets -1, which ends the drawing loop.
   */
  private boolean findDots(String s) {
    boolean found = false;
    int from = 0;
    for (int i = 0; i < dotPositions.length; i++) {
      int p = s.indexOf('\u00b7', from);
      dotPositions[i] = p;
      if (p != -1) {
        found = true;
        from = p + 1;
      }
    }
    return found;
  }
  
}
