/*
 * Draws a dialog at the top of the screen that either types out a list of messages character by
 * character or shows a selectable option list. showMessage wraps the message at messageIndex into
 * lines and resets the typing cursor; paint, while active, advances the cursor every third frame
 * and draws the visible page; nextMessage and pageDown first finish the page being typed and then
 * move on. boxX, pageSize and lineHeight fix where text sits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MessageBox {
  private String title;
  public boolean active;
  public byte mode;
  public static byte MODE_TEXT = 0;
  public static byte MODE_OPTIONS = 1;
  private short screenWidth;
  private short boxHeight;
  private short textWidth;
  private short boxX;
  private short boxY;
  private byte pageSize;
  public byte selectedOption;
  public String[] options;
  public byte messageIndex;
  public String[] messages;
  private String[] wrappedLines;
  private byte maxLine;
  private byte visibleLines;
  /**
   * topLine is the first wrapped line on screen; cursorLine and cursorChar mark the last character
   * typed so far, inclusive.
   */
  private byte topLine;
  private boolean showUpArrow;
  private boolean showDownArrow;
  private boolean showDoneArrow;
  private Image arrowImage;
  private Image avatarImage;
  private byte cursorLine;
  private byte cursorChar;
  private Image cursorImage;
  public BattleRole parent;
  public boolean finished;

  public MessageBox()
  {
    setPageSize(3);
    boxX = 56;
    arrowImage = DrawUtil.loadImage("/sys/arrow.ps");
    cursorImage = DrawUtil.loadImage("/sys/cloudCursor.ps");
  }

   /**
    * Line height is the font height but at least 18 pixels. Example: size 3 with 18-pixel lines
    * gives a box height of (3 + 1) * 18 + 16 = 88.
    */
   private void setPageSize(int size)
  {
    lineHeight = ((byte)DrawUtil.font.getHeight());
    if (lineHeight < 18)
      lineHeight = 18;
    pageSize = ((byte)size);
    boxHeight = ((short)((size + 1) * lineHeight + 16));
  }

  /**
   * Closes the box, returns to the first message and option, and puts the in-game screen into
   * state 3.
   */
  public final void reset() {
    active = false;
    messageIndex = 0;
    selectedOption = 0;
    mode = MODE_TEXT;
    GameCore.canvas.gameScreen.setState(3);
    System.gc();
  }

  public final void pageUp() {
    topLine = ((byte)(topLine - pageSize));
    if (topLine < 0)
      topLine = 0;
  }

  /**
   * While the page is still being typed, this completes it by jumping the cursor to the last
   * character of its last existing line; otherwise it scrolls one page if lines remain below, with
   * topLine clamped to maxLine.
   */
  public final void pageDown()
  {
    if (((cursorLine < topLine + visibleLines - 1) && 
      (cursorLine < wrappedLines.length - 1)) || 
      (cursorChar < wrappedLines[cursorLine].length() - 1)) {
      cursorLine = ((byte)(topLine + visibleLines - 1));
      if (cursorLine > wrappedLines.length - 1)
        cursorLine = ((byte)(wrappedLines.length - 1));
      cursorChar = ((byte)(wrappedLines[cursorLine].length() - 1));
      return;
    }if (topLine + visibleLines - 1 < maxLine)
      topLine = ((byte)(topLine + pageSize));
    if (topLine > maxLine)
      topLine = maxLine;
  }

  /**
   * True once the last line is on screen and the cursor has reached the end of its line.
   */
  public final boolean isAtEnd()
  {
    return (topLine + visibleLines - 1 >= maxLine) && 
      (cursorChar >= wrappedLines[cursorLine].length() - 1);
  }

  public final void layoutBox() {
    boxY = 0;
    screenWidth = Screen.width;
    textWidth = ((short)(Screen.width - boxX));
  }

  /**
   * The first period anywhere splits a speaker prefix, parsed as a one-based index into
   * Screen.speakerNames and Screen.avatarPaths, so a message holding a period must start with such
   * a number or parseByte throws.
   */
  public final void showMessage()
  {
    int dot = -1;
    String line = null;
    if ((messageIndex >= 0) && (messages != null) && 
      (messageIndex < messages.length))
      line = messages[messageIndex];
    title = null;
    this.avatarImage = null;
    // a message may start with "<speaker>." selecting the speaker's name and avatar
    if ((dot = line.indexOf(".")) != -1) {
      byte roleIndex = Byte.parseByte(line.substring(0, dot));
      line = line.substring(dot + 1);
      String avatarPath = null;
      // Avatars load only on screens at least 240 wide; narrower ones show the name alone with
      // boxX 5.
      if (Screen.width >= 240) {
        avatarPath = Screen.avatarPaths[(roleIndex-1)];
      }
      title = Screen.speakerNames[(roleIndex-1)];
      if ((avatarPath != null) && (!avatarPath.equals(""))) {
        if (Screen.width >= 240) {
          avatarImage = DrawUtil.loadImage(avatarPath);
          // Indents text past the avatar: boxX is the avatar width when wider than a fixed name
          // string, else that string's width plus 3.
          boxX = ((short)(avatarImage.getWidth() > DrawUtil.font.stringWidth("陈鉴之") ? avatarImage.getWidth() : DrawUtil.font.stringWidth("陈鉴之") + 3));
        }
      }
      else {
        boxX = 5;
      }
    }
    else {
      boxX = 5;
    }layoutBox();
    if (line != null) {
      wrappedLines = DrawUtil.wrapText(line, textWidth - 8);
      maxLine = ((byte)(wrappedLines.length - 1));
    }
    visibleLines = pageSize;
    setPageSize(pageSize);
    mode = MODE_TEXT;
    topLine = 0;
    cursorLine = this.topLine;
    cursorChar = 0;
    typing = true;
  }

  public final void paint(Graphics g) {
    if (!active)
      return;
    // Typing advances only while the box is being painted.
    if (GameCore.canvas.frameTick % 3 == 0)
      advanceTyping();
    drawBox(g, 0, 0, Screen.width, boxHeight);
    int imageY = 5;
    if (GameMIDlet.self.phonemodel.equals("W958C"))
      imageY = 16;
    if (mode == MODE_TEXT) {
      if ((Screen.width >= 240) && (avatarImage != null)) {
        g.drawImage(avatarImage, 4, imageY, 20);
      }
      if (title != null)
        DrawUtil.drawOutlinedString(g, title + "：", boxX + 20, boxY + 8, 16711680, 16777215, 20);
      g.setColor(478220);
      for (int i = topLine; i < topLine + 
        visibleLines; i++) {
        if ((wrappedLines == null) || (i >= wrappedLines.length))
          continue;
        // Lines above the cursor are drawn whole, the cursor line up to and including cursorChar,
        // and lines below not at all; each sits lineHeight pixels below the previous.
        if (i < cursorLine) {
          if (wrappedLines != null) {
            g.drawString(wrappedLines[i], boxX + 5, boxY + 8 + lineHeight * (i - topLine) + DrawUtil.textOffsetY, 20);
          }
        }
        else
        {
          if ((i != cursorLine) || (wrappedLines == null))
            continue;
          g.drawString(wrappedLines[i].substring(0, cursorChar + 1), boxX + 5, boxY + 8 + lineHeight * (i - topLine) + DrawUtil.textOffsetY, 20);
        }
      }

      // Up arrow when scrolled past the first line, down arrow while lines remain below, else a
      // done marker. The arrow image holds three 11x7 cells at x 0, 11 and 22, drawn centered on
      // the top or bottom edge.
      if (topLine > 0)
        showUpArrow = true;
      if (topLine + visibleLines - 1 < maxLine) {
        showDownArrow = true;
        showDoneArrow = false;
      }
      if (topLine == 0)
        showUpArrow = false;
      if (topLine + visibleLines - 1 >= maxLine) {
        showDownArrow = false;
        showDoneArrow = true;
      }
      if (showUpArrow) {
        int arrowX = screenWidth / 2;
        int arrowY = boxY + 3;
        g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_NONE, arrowX, arrowY, 3);
      }
      if (showDownArrow) {
        int arrowX = screenWidth / 2;
        int arrowY = boxY + boxHeight;
        g.drawRegion(arrowImage, 11, 0, 11, 7, Sprite.TRANS_NONE, arrowX, arrowY, 3);
      }
      if (showDoneArrow) {
        int arrowX = screenWidth / 2;
        int arrowY = boxY + boxHeight;
        g.drawRegion(arrowImage, 22, 0, 11, 7, Sprite.TRANS_NONE, arrowX, arrowY, 3);
      }
    }
    else if (mode == MODE_OPTIONS) {
      if (options != null) {
        // Options mode resizes the box to fit the list; showMessage sets the text height back.
        boxHeight = ((short)(options.length * DrawUtil.font.getHeight() + 10));
      }
      // The selected option is outlined, the rest drawn in color 0; the cursor image is anchored
      // by its top-right corner left of the selected row.
      for (int i = 0; (options != null) && (i < options.length); i++) {
        if (i == selectedOption) {
          if ((options != null) && (options[i] != null)) {
            DrawUtil.drawOutlinedString(g, options[i], 50 - DrawUtil.font.stringWidth("字") / 2, 5 + i * DrawUtil.font.getHeight(), 14902310, 16777215, 20);
          }
        }
        else if ((options != null) && (options[i] != null)) {
          g.setColor(0);
          g.drawString(options[i], 50 - DrawUtil.font.stringWidth("字") / 2, 5 + i * DrawUtil.font.getHeight(), 20);
        }
      }

      if (cursorImage != null)
        g.drawImage(cursorImage, 40 - DrawUtil.font.stringWidth("字") / 2, 7 + selectedOption * DrawUtil.font.getHeight(), 24);
    }
  }

  private Image borderTop;
  private Image borderSide;
  private Image borderCorner;
  private void loadBorderImages()
  {
    if (borderTop == null)
      borderTop = DrawUtil.loadImage("/sys/new/sysBorder/th.png");
    if (borderSide == null)
      borderSide = DrawUtil.loadImage("/sys/new/sysBorder/lv.png");
    if (borderCorner == null)
      borderCorner = DrawUtil.loadImage("/sys/new/sysBorder/beauty2.png");
  }

  /**
   * Screens 240 or wider get a filled box tiled every 4 pixels with border images on all edges,
   * the right side and second corner ornament mirrored; narrower ones get two nested rounded
   * rectangles inset 4 pixels.
   */
  private void drawBox(Graphics g, int x, int y, short width, short height)
  {
    if (Screen.width >= 240) {
      g.setColor(16706509);
      loadBorderImages();

      g.fillRect(0, 0, width, height);

      for (short i = 0; i < width / 4; i = (short)(i + 1)) {
        g.drawImage(borderTop, x + i * 4, y, 20);
        g.drawImage(borderTop, x + i * 4, y + height, 36);
      }

      for (short i = 0; i < height / 4; i = (short)(i + 1)) {
        g.drawImage(borderSide, x, y + i * 4, 20);
        g.drawRegion(borderSide, 0, 0, borderSide.getWidth(), borderSide.getHeight(), Sprite.TRANS_MIRROR, x + width, y + i * 4, 24);
      }

      g.drawImage(borderCorner, 4, 4, 20);
      g.drawRegion(borderCorner, 0, 0, borderCorner.getWidth(), borderCorner.getHeight(), Sprite.TRANS_MIRROR, Screen.width - 4, 4, 24);
    }
    else
    {
      g.setColor(9179673);
      g.fillRoundRect(0, 0, width, height, 8, 8);
      g.setColor(16706509);
      g.fillRoundRect(4, 4, width - 8, height - 8, 8, 8);
    }
  }

  /**
   * Starts at 18, but the constructor's setPageSize replaces it with the font height when larger.
   */
  public byte lineHeight = 18;
  private boolean typing;
  // reveals the text one character at a time within the visible page
  private void advanceTyping()
  {
    // Moves one character along the line; at a line end it moves down only while the next line is
    // on the current page, so typing waits at the page bottom. It stops at the last character of
    // the last line. Example: lines "ab" and "c" step to (0,1), then (1,0), then stop.
    if (typing) {
      if (cursorChar < wrappedLines[cursorLine].length() - 1)
        cursorChar = ((byte)(cursorChar + 1));
      else if ((cursorLine < topLine + visibleLines - 1) && 
        (cursorLine < wrappedLines.length - 1)) {
        cursorLine = ((byte)(cursorLine + 1));
        cursorChar = 0;
      }

      if ((cursorLine >= wrappedLines.length - 1) && 
        (cursorChar >= wrappedLines[(wrappedLines.length - 1)].length() - 1))
        typing = false;
    }
  }

  /**
   * On a page still being typed, the first call completes it and stops typing. A later call shows
   * the next message without scrolling to further pages of this one, and does nothing on the last
   * message.
   */
  public final void nextMessage() {
    if (((cursorLine < topLine + visibleLines - 1) && 
      (cursorLine < wrappedLines.length - 1)) || 
      (cursorChar < wrappedLines[cursorLine].length() - 1)) {
      cursorLine = ((byte)(topLine + visibleLines - 1));
      if (cursorLine > wrappedLines.length - 1)
        cursorLine = ((byte)(wrappedLines.length - 1));
      cursorChar = ((byte)(wrappedLines[cursorLine].length() - 1));
      typing = false;
      return;
    }

    if (messageIndex < messages.length - 1) {
      messageIndex = ((byte)(messageIndex + 1));
      if (messageIndex > messages.length - 1)
        messageIndex = ((byte)(messages.length - 1));
      topLine = 0; showMessage();
    }
  }
}
