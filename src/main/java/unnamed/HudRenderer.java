/*
 * Draws the game's heads-up display and text widgets through one shared instance: a rising pop-up
 * box with a one- or two-digit number, a clock, arrow and toggle sprites, scrollable text boxes,
 * shaded panels, sliding labels, a striped field backdrop, and a top panel with timer, slots,
 * health, power and rating bars. getInstance builds the single renderer, and setResources must
 * supply the canvas first, because every loader and every clip reset reads it. Each feature
 * follows a load, per-frame update or advance, paint, release cycle. The sprites it paints keep
 * their frame and position, which setters change before each paint. Text boxes run in two modes: a
 * line list scrolled one row at a time, and selectable pages scrolled as a window whose end page
 * may be partly clipped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HudRenderer {
    private int defaultColor = 11184810;
    /**
     * mode holds LIST_MODE or SCROLL_MODE, and paintItems and moveCursor do nothing for any other
     * value. A new instance has mode 0, which equals LIST_MODE.
     */
    private byte LIST_MODE = 0;
    private byte SCROLL_MODE = 2;
    /**
     * Rows shown in list mode, one per entry; a null entry leaves its row blank.
     */
    private String[] lines;
    /**
     * Paged mode: pageLines[p] holds the wrapped lines of page p, and each page is one selectable
     * item.
     */
    private String[][] pageLines;
    private int lineCount;
    /**
     * Sum of all page line counts; the scroll arrows compare it with visibleExtent.
     */
    private int totalLineCount;
    /**
     * Rows that fit in the list box, never more than lineCount.
     */
    private int visibleLineCount;
    /**
     * Rows that fit in the paged box, capped at totalLineCount.
     */
    private int visibleExtent;
    /**
     * Index of the first list row drawn, kept between 0 and lineCount - visibleLineCount by
     * moveCursor.
     */
    private int scrollIndex;
    /**
     * firstPage and lastPage bound, inclusive, the pages drawn in paged mode, and cursor stays
     * inside that window.
     */
    private int firstPage;
    public int[] bounds;
    private int[] pageBounds;
    /**
     * Line total of pages firstPage to lastPage. It exceeds visibleExtent by scrollRemainder, the
     * lines clipped from one end.
     */
    private int shownLineCount;
    /**
     * Count of lines in the pages before firstPage. Adding any top clip gives the first visible
     * line for the scroll arrows.
     */
    private int pageLineBase;
    private int lastPage;
    public int cursor;
    /**
     * -1 clips scrollRemainder lines from the bottom of lastPage, and -2 clips them from the top
     * of firstPage; any other value clips nothing.
     */
    private int scrollState;
    private int scrollRemainder;
    private int[] listArrowAnchor;
    private int[] pageArrowAnchor;
    /**
     * {width, height} of the fill drawn behind each line of the cursor page.
     */
    private int[] highlightSize;
    /**
     * Takes the value of defaultColor, which is declared above and so already set, since field
     * initialisers run in textual order. setSelectionColor replaces it with its last argument.
     */
    private int selectionColor = this.defaultColor;
    public int lineSpacing = 2;
    private boolean centered;
    /**
     * Shared renderer made by getInstance.
     */
    private static HudRenderer instance;
    private BitmapFont font;
    private byte mode;
    private int viewWidth;
    /**
     * Scroll-arrow sprite, loaded lazily by showArrow or drawScrollIndicator and released by
     * clearText.
     */
    private Animation arrowSprite;
    private Animation popupBox;
    /**
     * popupTick counts updatePopup calls since showPopup. popupFrame is the box frame held from
     * tick 3 to 19. popupNumber is drawn as digits, and 0 means none.
     */
    private boolean popupActive = false;
    private byte popupTick = 0;
    private byte popupFrame = 0;
    private Animation popupDigits;
    private byte popupNumber = 0;
    private Animation clockSprite;
    /**
     * The arrow while shown, null after hideArrow. The other arrow methods dereference it, so
     * showArrow must come first.
     */
    private Animation activeSprite;
    private Animation toggleSprite;
    /**
     * Canvas that loads sprites and gives the screen size. Being static, it can be set before
     * getInstance runs.
     */
    private static GameCanvas resources = null;
    /**
     * fieldSize[0] is the world width whose thirds place the dividers in drawStripes.
     */
    public static int[] fieldSize = new int[]{720, 320};
    /**
     * Shifted by GameCanvas.heightDelta once, when the instance is built.
     */
    private final int[] stripeY = new int[]{166 - GameCanvas.heightDelta, 198 - GameCanvas.heightDelta};
    /**
     * stripeHeight[1] is the gap between the four bands that drawStripes paints.
     */
    private final int[] stripeHeight = new int[]{16, 28};
    public static int stripeThickness = 2;
    public static int[] panelInsets = new int[]{88, 15, 78, 11};
    public static int shadowShift = 16;
    /**
     * One ring colour per entry, outermost first; drawShadowPanel adds one pixel of margin per
     * entry.
     */
    public static int[] shadowColors = new int[]{11434790, 15456143, 8404241, 9461532};
    public static int[] borderColors = new int[]{12951635, 7818004, 11106351, 5383939};
    public static int[] frameColors = new int[]{7756336, 4075290};
    private String marqueeText;
    private String[] scrollText;
    private String[] itemTexts;
    /**
     * Tick counter shared by the marquee and the scroll text: advanceMarquee and advanceScroll
     * both step it, and setMarquee and setScrollText both reset it.
     */
    private int marqueeOffset = 0;
    private int[] itemOffsets;
    /**
     * Cycle lengths in ticks for the sliding text. drawMarquee and drawScrollText recompute
     * marqueeCycle and scrollCycle from the text size, while itemCycle keeps this starting value.
     */
    private int marqueeCycle = 100 * GameCanvas.animationSpeed / GameConstants.frameInterval;
    private int scrollCycle = 200 * GameCanvas.animationSpeed / GameConstants.frameInterval;
    private int itemCycle = 100 * GameCanvas.animationSpeed / GameConstants.frameInterval;
    /**
     * Top-panel sprites filled by loadSprites; its comment lists the slots.
     */
    private Animation[] sprites;
    public Animation iconSprite;
    /**
     * Size of sprite slot 4, set by loadSprites. The panel spans twice this width, and the health
     * and power bars are placed from it.
     */
    public int panelWidth;
    public int panelHeight;
    /**
     * Width and height of sprite slot 5, the health bar source.
     */
    private int sliderWidth;
    private int sliderHeight;
    /**
     * Height of sprite slot 8, used to centre the rating cells vertically.
     */
    private int trackHeight;
    public static int baseY = 53;
    public static int baseX = 11;
    /**
     * Height of the slider sprite "212", set by loadSprites.
     */
    public static int barHeight;
    /**
     * Top-left corner of the rating bar drawn by drawRatingBar.
     */
    private final int[] origin = new int[]{100, 240};

    /**
     * Private, so getInstance is the only way to build one.
     */
    private HudRenderer(BitmapFont font, int width) {
        this.font = font;
        this.viewWidth = width;
    }

    /**
     * Each sprite loads only while its field is null. A repeat call does nothing, and a call after
     * clearPopup reloads both.
     */
    public final void loadPopup() {
        if (this.popupBox == null) {
            this.popupBox = resources.loadSpriteFrom("921", ".png", 1, 5);
        }
        if (this.popupDigits == null) {
            this.popupDigits = resources.loadSpriteFrom("922", ".png", 10, 1);
        }
    }

    /**
     * Call once per frame; it does nothing while no pop-up is active.
     */
    public final void updatePopup() {
        if (this.popupActive) {
            this.popupBox.setPosition(this.popupBox.x, this.popupBox.y - 2);
            // Each tick raises the box 2 pixels. The box shows frame 0 on tick 0, frame 1 on ticks
            // 1 and 2, and the caller's frame through tick 19. Then the pop-up ends and its
            // number is cleared.
            if (this.popupTick < 1) {
                this.popupBox.setFrame(0);
            } else if (this.popupTick < 3) {
                this.popupBox.setFrame(1);
            } else if (this.popupTick < 20) {
                this.popupBox.setFrame(this.popupFrame);
            } else {
                this.popupActive = false;
                this.popupNumber = 0;
            }
            // The ones digit is set here, and paintPopup draws the tens digit itself. The
            // digits sit 15 pixels right of the box's left edge, bottom-aligned with it.
            if (this.popupNumber != 0) {
                if (this.popupNumber < 10) {
                    this.popupDigits.setFrame(this.popupNumber);
                } else {
                    this.popupDigits.setFrame(this.popupNumber % 10);
                }
                this.popupDigits.setPosition(this.popupBox.x + 15, this.popupBox.y + this.popupBox.height - this.popupDigits.height);
            }
            // The whole block is skipped once the pop-up ends, so the byte counter stops at 21.
            ++this.popupTick;
        }
    }

    /**
     * Sets the number after showPopup, which leaves it untouched. A number of 0 shows the box
     * without digits, and 10 or more draws two digits.
     */
    public final void startPopup(byte frame, byte number, int x, int y) {
        this.showPopup(frame, x, y);
        this.popupNumber = number;
    }

    /**
     * Centers the box on (x, y), and loadPopup must have run first. The number is left
     * untouched, so after hidePopup or the end of a pop-up this shows the box without
     * digits.
     */
    public final void showPopup(byte frame, int x, int y) {
        this.popupActive = true;
        this.popupFrame = frame;
        this.popupTick = 0;
        this.popupBox.setFrame(0);
        this.popupBox.setPosition(x - this.popupBox.width / 2, y - this.popupBox.height / 2);
    }

    /**
     * Digits show only while the box frame is 2 or more, so they stay hidden while the box shows
     * frames 0 and 1.
     */
    public final void paintPopup(Graphics g) {
        if (this.popupActive) {
            this.popupBox.paint(g);
            if (this.popupNumber != 0 && this.popupBox.frame >= 2) {
                if (this.popupNumber >= 10) {
                    this.popupDigits.setFrame(this.popupNumber / 10);
                    // Steps one digit width left for the tens digit and back again. This leaves
                    // the position set by updatePopup unchanged.
                    this.popupDigits.setPosition(this.popupDigits.x - this.popupDigits.width, this.popupDigits.y);
                    this.popupDigits.paint(g);
                    this.popupDigits.setFrame(this.popupNumber % 10);
                    this.popupDigits.setPosition(this.popupDigits.x + this.popupDigits.width, this.popupDigits.y);
                }
                this.popupDigits.paint(g);
            }
        }
    }

    /**
     * Also clears the number, so a later showPopup draws the box without digits.
     */
    public final void hidePopup() {
        this.popupActive = false;
        this.popupNumber = 0;
    }

    /**
     * Must run before the other clock methods, which dereference clockSprite.
     */
    public final void loadClock() {
        this.clockSprite = resources.loadSprite("027");
    }

    public final void setClockPosition(int x, int y) {
        this.clockSprite.setPosition(x, y);
    }

    public final void paintClock(Graphics g) {
        this.clockSprite.paint(g);
    }

    public final int getClockHeight() {
        return this.clockSprite.height;
    }

    public final int getClockWidth() {
        return this.clockSprite.width;
    }

    public final int getClockY() {
        return this.clockSprite.y;
    }

    /**
     * Does nothing when the clock is not loaded, so it may be called more than once.
     */
    public final void releaseClock() {
        if (this.clockSprite != null) {
            this.clockSprite.release();
            this.clockSprite = null;
        }
    }

    /**
     * Loads the arrow once and makes it the active sprite. drawScrollIndicator paints the same
     * sprite object and may overwrite a frame or position set here.
     */
    public final void showArrow() {
        if (this.arrowSprite == null) {
            this.arrowSprite = resources.loadSpriteFrom("022", ".png", 2, 1);
        }
        this.activeSprite = this.arrowSprite;
    }

    public final void hideArrow() {
        this.activeSprite = null;
    }

    public final void setArrowPosition(int x, int y) {
        this.activeSprite.setPosition(x, y);
    }

    public final void setArrowFrame(int frame) {
        this.activeSprite.setFrame(frame);
    }

    public final void paintArrow(Graphics g) {
        this.activeSprite.paint(g);
    }

    public final int getArrowWidth() {
        return this.activeSprite.width;
    }

    public final int getArrowHeight() {
        return this.activeSprite.height;
    }

    /**
     * Must run before the other toggle methods, which dereference toggleSprite.
     */
    public final void loadToggle() {
        this.toggleSprite = resources.loadSpriteSized("020", 2, 1);
    }

    public final void releaseToggle() {
        if (this.toggleSprite != null) {
            this.toggleSprite.release();
            this.toggleSprite = null;
        }
    }

    public final void setTogglePosition(int x, int y) {
        this.toggleSprite.setPosition(x, y);
    }

    public final void setToggleFrame(int frame) {
        this.toggleSprite.setFrame(frame);
    }

    /**
     * true draws the sprite mirrored, false unmirrored.
     */
    public final void setToggleState(boolean active) {
        this.toggleSprite.setMirrored(active);
    }

    public final void paintToggle(Graphics g) {
        this.toggleSprite.paint(g);
    }

    public final int getToggleWidth() {
        return this.toggleSprite.width;
    }

    public final int getToggleHeight() {
        return this.toggleSprite.height;
    }

    public final int getToggleY() {
        return this.toggleSprite.y;
    }

    /**
     * Draws nothing when all lines fit. Otherwise frame 1 goes at the anchor while content remains
     * below, that is while start is short of totalLines - visibleLines, and frame 0 goes just left
     * of it while start is not 0. Example: 10 lines with 4 visible and start 6 show only frame 0;
     * start 0 shows only frame 1.
     */
    private void drawScrollIndicator(Graphics g, int[] bounds, int totalLines, int visibleLines, int scrollStart) {
        if (visibleLines < totalLines) {
            if (this.arrowSprite == null) {
                this.arrowSprite = resources.loadSpriteFrom("022", ".png", 2, 1);
            }
            if (this.arrowSprite != null) {
                if (scrollStart != totalLines - visibleLines) {
                    this.arrowSprite.setFrame(1);
                    this.arrowSprite.setPosition(bounds[0], bounds[1]);
                    this.arrowSprite.paint(g);
                }
                if (scrollStart != 0) {
                    this.arrowSprite.setFrame(0);
                    this.arrowSprite.setPosition(bounds[0] - this.arrowSprite.width, bounds[1]);
                    this.arrowSprite.paint(g);
                }
            }
        }
    }

    /**
     * Passes its arguments crosswise: the first int becomes the left and right inset, and the
     * second the top and bottom inset. Example: a 240x320 screen with (10, 20) gives the rect {10,
     * 20, 220, 280}.
     */
    public final void drawInsetPanel(Graphics g, int top, int right) {
        this.drawCenteredFrame(g, right, top, right, top);
    }

    /**
     * Insets the panel from each screen edge by the given margin. The width and height are what
     * remains of the canvas size.
     */
    public final void drawCenteredFrame(Graphics g, int top, int right, int bottom, int left) {
        this.drawPanel(g, new int[]{left, top, resources.getWidth() - left - right, resources.getHeight() - top - bottom});
    }

    /**
     * Draws whichever mode the last text setter chose; drawScrollBar adds the scroll arrows at the
     * anchor given to that setter.
     */
    public final void paintItems(Graphics g, boolean drawScrollBar) {
        int i;
        if (this.mode == this.LIST_MODE) {
            // Exclusive end of the rows drawn. Each row sits one pitch, font height plus
            // lineSpacing, below the one before.
            i = this.scrollIndex + this.visibleLineCount;
            int j = this.scrollIndex;
            while (j < i) {
                if (this.lines[j] != null) {
                    // Centring uses viewWidth, the width given to getInstance, not the width of
                    // the box.
                    if (this.centered) {
                        this.font.draw(g, this.lines[j], this.viewWidth / 2 - this.font.stringWidth(this.lines[j]) / 2, this.bounds[1] + (j - this.scrollIndex) * (this.font.getHeight() + this.lineSpacing));
                    } else {
                        this.font.draw(g, this.lines[j], this.bounds[0], this.bounds[1] + (j - this.scrollIndex) * (this.font.getHeight() + this.lineSpacing));
                    }
                }
                ++j;
            }
            if (drawScrollBar) {
                this.drawScrollIndicator(g, this.listArrowAnchor, this.lineCount, this.visibleLineCount, this.scrollIndex);
            }
        } else if (this.mode == this.SCROLL_MODE) {
            // i counts the rows drawn so far across all pages and sets each row's y.
            i = 0;
            int color = g.getColor();
            int pageIndex = this.firstPage;
            while (pageIndex <= this.lastPage) {
                int start = 0;
                int end = 0;
                // Picks the slice of each page to draw. With state -2 the first page skips its top
                // scrollRemainder lines, with -1 the last page drops that many from its bottom,
                // and every other page is drawn whole.
                if (pageIndex == this.firstPage && this.scrollState == -2) {
                    start = this.scrollRemainder;
                    end = this.pageLines[pageIndex].length;
                } else if (pageIndex == this.lastPage && this.scrollState == -1) {
                    start = 0;
                    end = this.pageLines[pageIndex].length - this.scrollRemainder;
                } else {
                    start = 0;
                    end = this.pageLines[pageIndex].length;
                }
                int j = start;
                while (j < end) {
                    // Each line of the cursor page gets its own highlight fill. It is drawn before
                    // the text so it sits behind it, and the previous colour is then restored.
                    if (pageIndex == this.cursor) {
                        g.setColor(this.selectionColor);
                        if (this.centered) {
                            // The fill is centred vertically on the text row and raised one more
                            // pixel. Example: font height 12 and highlight height 18 start it 4
                            // pixels above the row.
                            g.fillRect(this.viewWidth / 2 - this.highlightSize[0] / 2, this.pageBounds[1] + i * (this.font.getHeight() + this.lineSpacing) - (this.highlightSize[1] - this.font.getHeight()) / 2 - 1, this.highlightSize[0], this.highlightSize[1]);
                        } else {
                            // Left-aligned boxes shift the fill left by half the absolute
                            // difference between highlight width and box width, so a highlight
                            // wider than the box overhangs it equally on both sides.
                            g.fillRect(this.pageBounds[0] - Math.abs(this.highlightSize[0] - this.pageBounds[2]) / 2, this.pageBounds[1] + i * (this.font.getHeight() + this.lineSpacing) - (this.highlightSize[1] - this.font.getHeight()) / 2 - 1, this.highlightSize[0], this.highlightSize[1]);
                        }
                        g.setColor(color);
                    }
                    if (this.centered) {
                        this.font.draw(g, this.pageLines[pageIndex][j], this.viewWidth / 2 - this.font.stringWidth(this.pageLines[pageIndex][j]) / 2, this.pageBounds[1] + i * (this.font.getHeight() + this.lineSpacing));
                    } else {
                        this.font.draw(g, this.pageLines[pageIndex][j], this.pageBounds[0], this.pageBounds[1] + i * (this.font.getHeight() + this.lineSpacing));
                    }
                    ++i;
                    ++j;
                }
                ++pageIndex;
            }
            if (drawScrollBar) {
                // The first visible line is pageLineBase, plus the top clip when the state is -2.
                // This lets the arrows treat all pages as one continuous list.
                this.drawScrollIndicator(g, this.pageArrowAnchor, this.totalLineCount, this.visibleExtent, this.pageLineBase + (this.scrollState == -2 ? this.scrollRemainder : 0));
            }
        }
    }

    // data[0] is -1 to move up and -2 to move down
    public final void moveCursor(int[] data) {
        // List mode moves the first row by one, clamped to 0 and lineCount - visibleLineCount.
        // Example: 10 lines with 4 visible allow 0 to 6.
        if (this.mode == this.LIST_MODE) {
            if (data[0] == -1) {
                if (this.scrollIndex > 0) {
                    --this.scrollIndex;
                }
            } else if (data[0] == -2) {
                if (this.scrollIndex < this.lineCount - this.visibleLineCount) {
                    ++this.scrollIndex;
                }
            }
        } else if (this.mode == this.SCROLL_MODE) {
            // Paged mode moves the cursor one page. Inside the window only the cursor moves until
            // it reaches an end page, and the window is then re-anchored so that page is drawn
            // whole. At an end with more pages beyond, the window takes in that page.
            if (data[0] == -1) {
                if (this.cursor > this.firstPage) {
                    --this.cursor;
                    if (this.cursor == this.firstPage) {
                        // Drops pages from the bottom while the rest still fill visibleExtent. The
                        // overflow is then clipped from the bottom, so firstPage is shown whole
                        // from the top.
                        while (this.shownLineCount > this.visibleExtent && this.shownLineCount - this.pageLines[this.lastPage].length >= this.visibleExtent) {
                            this.shownLineCount -= this.pageLines[this.lastPage].length;
                            --this.lastPage;
                        }
                        this.scrollState = -1;
                        this.scrollRemainder = this.shownLineCount - this.visibleExtent;
                    }
                } else if (this.cursor == this.firstPage && this.firstPage > 0) {
                    --this.firstPage;
                    --this.cursor;
                    this.shownLineCount += this.pageLines[this.firstPage].length;
                    // pageLineBase falls by the new first page's lines, so it stays the count of
                    // lines above the window.
                    this.pageLineBase -= this.pageLines[this.firstPage].length;
                    while (this.shownLineCount > this.visibleExtent && this.shownLineCount - this.pageLines[this.lastPage].length >= this.visibleExtent) {
                        this.shownLineCount -= this.pageLines[this.lastPage].length;
                        --this.lastPage;
                    }
                    this.scrollState = -1;
                    this.scrollRemainder = this.shownLineCount - this.visibleExtent;
                }
            } else if (data[0] == -2) {
                // Example with pages of 2, 3 and 2 lines and 4 rows, starting on pages 0 to 1: the
                // first down press moves cursor to 1 and clips 1 line from the top of page 0. The
                // second takes in page 2 and drops page 0, so pageLineBase is 2. That leaves pages
                // 1 to 2 with 5 lines and 1 clipped at the top, so the arrows see start 3 of 7
                // lines, the bottom.
                if (this.cursor < this.lastPage) {
                    ++this.cursor;
                    if (this.cursor == this.lastPage) {
                        // Mirror of the upward case: drops pages from the top, adding their lines
                        // to pageLineBase, then clips the overflow from the top so lastPage ends
                        // on the bottom row.
                        while (this.shownLineCount > this.visibleExtent && this.shownLineCount - this.pageLines[this.firstPage].length >= this.visibleExtent) {
                            this.shownLineCount -= this.pageLines[this.firstPage].length;
                            this.pageLineBase += this.pageLines[this.firstPage].length;
                            ++this.firstPage;
                        }
                        this.scrollState = -2;
                        this.scrollRemainder = this.shownLineCount - this.visibleExtent;
                    }
                } else if (this.cursor == this.lastPage && this.lastPage < this.pageLines.length - 1) {
                    ++this.lastPage;
                    ++this.cursor;
                    this.shownLineCount += this.pageLines[this.lastPage].length;
                    while (this.shownLineCount > this.visibleExtent && this.shownLineCount - this.pageLines[this.firstPage].length >= this.visibleExtent) {
                        this.shownLineCount -= this.pageLines[this.firstPage].length;
                        this.pageLineBase += this.pageLines[this.firstPage].length;
                        ++this.firstPage;
                    }
                    this.scrollState = -2;
                    this.scrollRemainder = this.shownLineCount - this.visibleExtent;
                }
            }
        }
    }

    /**
     * Only the first call builds the renderer; the font and width passed to later calls are
     * ignored.
     */
    public static final HudRenderer getInstance(BitmapFont font, int width) {
        if (instance == null) {
            instance = new HudRenderer(font, width);
        }
        return instance;
    }

    /**
     * Must run before any load or draw method. The drawing code reads the screen size from it.
     */
    public static final void setResources(GameCanvas res) {
        resources = res;
    }

    public final void setSelectionColor(int fill, int border, int bg) {
        this.selectionColor = bg;
    }

    /**
     * Acts only once a list box is set, and the spacing still applies to later setters. List rows
     * are recounted from bounds[3] over the new pitch. Example: height 70, font 12 and spacing 2
     * give 5 rows, capped at lineCount. In paged mode it then drops pages from the bottom against
     * visibleLineCount and clips the overflow there.
     */
    public final void setLineSpacing(int spacing) {
        this.lineSpacing = spacing;
        if (this.bounds != null) {
            this.visibleLineCount = Math.min(this.bounds[3] / (this.font.getHeight() + this.lineSpacing), this.lineCount);
            if (this.mode == this.SCROLL_MODE) {
                while (this.shownLineCount > this.visibleLineCount && this.shownLineCount - this.pageLines[this.lastPage].length >= this.visibleLineCount) {
                    this.shownLineCount -= this.pageLines[this.lastPage].length;
                    --this.lastPage;
                }
                this.scrollState = -1;
                this.scrollRemainder = this.shownLineCount - this.visibleLineCount;
            }
        }
    }

    /**
     * textBox is the text box as {x, y, width, height}, highlightBox the highlight size as {width,
     * height}, and arrowAnchor the anchor of the scroll arrows. Each string is wrapped to the box
     * width and forms one selectable page.
     */
    public final void setPagedText(String[] text, int[] textBox, int[] highlightBox, int[] arrowAnchor, boolean center) {
        this.pageBounds = textBox;
        this.pageArrowAnchor = arrowAnchor;
        this.highlightSize = highlightBox;
        this.centered = center;
        this.totalLineCount = 0;
        this.shownLineCount = 0;
        this.pageLineBase = 0;
        this.scrollRemainder = 0;
        this.firstPage = 0;
        this.lastPage = 0;
        this.cursor = 0;
        // Rows that fit are the box height over the pitch. Example: height 100, font 12 and
        // spacing 2 give 7.
        this.visibleExtent = textBox[3] / (this.font.getHeight() + this.lineSpacing);
        this.pageLines = new String[text.length][];
        if (textBox != null && text != null) {
            int i = 0;
            while (i < text.length) {
                // Each page wraps to the box width, and totalLineCount sums the results.
                this.pageLines[i] = this.font.wrap(text[i], textBox[2]);
                this.totalLineCount += this.pageLines[i].length;
                ++i;
            }
            i = 0;
            // Adds whole pages until they fill the visible rows. lastPage runs one past the last
            // added page, hence the decrement after the loop. Example: pages of 2, 3 and 2 lines
            // with 4 rows give pages 0 to 1, shownLineCount 5, scrollState -1 and one line clipped
            // from the bottom of page 1.
            while (i < text.length) {
                if (this.shownLineCount < this.visibleExtent) {
                    this.shownLineCount += this.pageLines[i].length;
                    ++this.lastPage;
                }
                if (this.shownLineCount >= this.visibleExtent) {
                    this.scrollState = -1;
                    this.scrollRemainder = this.shownLineCount - this.visibleExtent;
                    break;
                }
                ++i;
            }
            --this.lastPage;
        }
        // When every page fits, this makes visibleExtent equal shownLineCount. The remainders that
        // moveCursor computes later are then 0 instead of negative.
        this.visibleExtent = Math.min(this.visibleExtent, this.totalLineCount);
        this.mode = this.SCROLL_MODE;
    }

    /**
     * rect is {x, y, width, height}, and the text is wrapped to its width. arrowAnchor anchors the
     * scroll arrows. Scrolling restarts at the top.
     */
    public final void setWrappedText(String text, int[] rect, int[] arrowAnchor, boolean center) {
        this.bounds = rect;
        this.listArrowAnchor = arrowAnchor;
        this.centered = center;
        this.scrollIndex = 0;
        if (rect != null) {
            this.lines = this.font.wrap(text, rect[2]);
        }
        this.lineCount = this.lines.length;
        // Rows that fit, capped at the line count. Example: height 50, font 12 and spacing 2 give
        // 3 rows, and with only 2 lines it stays 2.
        this.visibleLineCount = Math.min(rect[3] / (this.font.getHeight() + this.lineSpacing), this.lineCount);
        this.mode = this.LIST_MODE;
    }

    /**
     * Uses the array as given, without wrapping, so each entry is one row and null entries stay
     * blank. Scrolling restarts at the top.
     */
    public final void setLines(String[] text, int[] rect, int[] arrowAnchor, boolean center) {
        this.bounds = rect;
        this.listArrowAnchor = arrowAnchor;
        this.centered = center;
        this.lines = text;
        this.scrollIndex = 0;
        this.lineCount = this.lines.length;
        this.visibleLineCount = Math.min(rect[3] / (this.font.getHeight() + this.lineSpacing), this.lineCount);
        this.mode = this.LIST_MODE;
    }

    /**
     * Drops the text and layout arrays of both modes and releases the scroll-arrow sprite.
     * paintItems then needs a new text setter call, because the arrays it reads are null.
     */
    public final void clearText() {
        if (this.pageLines != null) {
            int i = 0;
            while (i < this.pageLines.length) {
                this.pageLines[i] = null;
                ++i;
            }
            this.pageLines = null;
        }
        this.lines = null;
        this.bounds = null;
        this.pageBounds = null;
        this.listArrowAnchor = null;
        this.pageArrowAnchor = null;
        this.highlightSize = null;
        if (this.arrowSprite != null) {
            this.arrowSprite.release();
            this.arrowSprite = null;
        }
        GameCanvas.releaseArray(this.itemOffsets);
        this.itemOffsets = null;
    }

    /**
     * Releases both pop-up sprites; loadPopup must run again before the next showPopup.
     */
    public final void clearPopup() {
        if (this.popupBox != null) {
            this.popupBox.release();
            this.popupBox = null;
        }
        if (this.popupDigits != null) {
            this.popupDigits.release();
            this.popupDigits = null;
        }
    }

    public final void clearMarquee() {
        if (this.marqueeText != null) {
            this.marqueeText = null;
        }
    }

    public final void releaseScrollText() {
        GameCanvas.releaseArray(this.scrollText);
        this.scrollText = null;
    }

    public final void releaseItemTexts() {
        GameCanvas.releaseArray(this.itemTexts);
        this.itemTexts = null;
    }

    /**
     * Draws one ring per shadowColors entry, each one pixel smaller than the last, so every colour
     * shows as a one-pixel border outside bounds. The rect is then filled, and filled again 3
     * pixels short on the right and bottom, leaving a 3-pixel edge in the first fill colour.
     * inverted picks the other colour pair.
     */
    public final void drawShadowPanel(Graphics g, int[] bounds, boolean inverted) {
        int i = 0;
        while (i < this.shadowColors.length) {
            g.setColor(this.shadowColors[i]);
            g.fillRect(bounds[0] - this.shadowColors.length + i, bounds[1] - this.shadowColors.length + i, bounds[2] + (this.shadowColors.length - i) * 2, bounds[3] + (this.shadowColors.length - i) * 2);
            ++i;
        }
        if (inverted) {
            g.setColor(8743);
            g.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
            g.setColor(16975);
            g.fillRect(bounds[0], bounds[1], bounds[2] - 3, bounds[3] - 3);
        } else {
            g.setColor(5651);
            g.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
            g.setColor(8743);
            g.fillRect(bounds[0], bounds[1], bounds[2] - 3, bounds[3] - 3);
        }
    }

    public final void drawPanel(Graphics g, int[] rect) {
        this.drawShadowPanel(g, rect, false);
    }

    /**
     * Uses the same ring scheme with rounded corners, then fills the rect, then adds a second fill
     * on the lower half, inset 3 pixels at the sides. Example: height 40 puts that fill from 23 to
     * 39 pixels below the top.
     */
    public final void drawRoundPanel(Graphics g, int[] rect) {
        int i = 0;
        while (i < this.borderColors.length) {
            g.setColor(this.borderColors[i]);
            g.fillRoundRect(rect[0] - this.borderColors.length + i, rect[1] - this.borderColors.length + i, rect[2] + (this.borderColors.length - i) * 2, rect[3] + (this.borderColors.length - i) * 2, 3, 3);
            ++i;
        }
        g.setColor(526855);
        g.fillRect(rect[0], rect[1], rect[2], rect[3]);
        g.setColor(2830378);
        g.fillRect(rect[0] + 3, rect[1] + rect[3] / 2 + 3, rect[2] - 6, rect[3] / 2 - 4);
    }

    /**
     * Two borders, a rounded one 2 pixels out and a square one 1 pixel out, then the rect filled
     * with colour 0.
     */
    public final void drawFramePanel(Graphics g, int[] rect) {
        g.setColor(this.frameColors[1]);
        g.fillRoundRect(rect[0] - this.frameColors.length, rect[1] - this.frameColors.length, rect[2] + this.frameColors.length * 2, rect[3] + this.frameColors.length * 2, 3, 3);
        g.setColor(this.frameColors[0]);
        g.fillRect(rect[0] - this.frameColors.length + 1, rect[1] - this.frameColors.length + 1, rect[2] + (this.frameColors.length - 1) * 2, rect[3] + (this.frameColors.length - 1) * 2);
        g.setColor(0);
        g.fillRect(rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Restarts the slide from the beginning; the counter is shared with the scroll text.
     */
    public final void setMarquee(String text) {
        this.marqueeText = null;
        this.marqueeText = text;
        this.marqueeOffset = 0;
    }

    /**
     * Wraps the text to width once here, and drawScrollText draws these stored lines.
     */
    public final void setScrollText(String text, int width) {
        GameCanvas.releaseArray(this.scrollText);
        this.scrollText = null;
        this.scrollText = this.font.wrap(text, width);
        this.marqueeOffset = 0;
    }

    /**
     * Discards any earlier items; each index later given to setItem must be below size.
     */
    public final void setItemCount(int size) {
        GameCanvas.releaseArray(this.itemTexts);
        this.itemTexts = null;
        this.itemOffsets = null;
        this.itemTexts = new String[size];
        this.itemOffsets = new int[size];
    }

    /**
     * offset sets the item's starting phase within itemCycle, so items can slide out of step with
     * each other.
     */
    public final void setItem(String text, int index, int offset) {
        this.itemTexts[index] = null;
        this.itemTexts[index] = text;
        this.itemOffsets[index] = offset;
    }

    /**
     * Steps the counter and wraps it at marqueeCycle, which drawMarquee may have resized to fit
     * the text.
     */
    public final void advanceMarquee() {
        if (this.marqueeText != null) {
            this.marqueeOffset = ++this.marqueeOffset % this.marqueeCycle;
        }
    }

    public final void advanceScroll() {
        if (this.scrollText != null) {
            this.marqueeOffset = ++this.marqueeOffset % this.scrollCycle;
        }
    }

    /**
     * Steps each non-null item's counter, wrapping at itemCycle.
     */
    public final void advanceItems() {
        if (this.itemTexts != null) {
            int i = 0;
            while (i < this.itemTexts.length) {
                if (this.itemTexts[i] != null) {
                    this.itemOffsets[i] = ++this.itemOffsets[i] % this.itemCycle;
                }
                ++i;
            }
        }
    }

    /**
     * Text wider than width slides inside a clip. Narrower text is drawn still, centred or
     * left-aligned, and vertically centred in the box.
     */
    public final void drawMarquee(Graphics g, int x, int y, int width, int height, boolean center) {
        if (this.marqueeText != null) {
            if (this.font.stringWidth(this.marqueeText) > width) {
                // The cycle scales with the text width: twice the width times animationSpeed over
                // frameInterval. Example: width 100, speed 16 and interval 20 give 160.
                this.marqueeCycle = this.font.stringWidth(this.marqueeText) * 2 * GameCanvas.animationSpeed / GameConstants.frameInterval;
                int offset = 0;
                // Holds still for the first and last eighth of the cycle. In between it moves
                // left, by mid-cycle up to the full text width times frameInterval / 20. It then
                // jumps right by about as much and slides back to 0. Example with cycle 160, width
                // 100 and interval 20: tick 50 gives -50, tick 80 gives -100, tick 81 gives 98 and
                // tick 140 gives 0.
                offset = this.marqueeOffset < this.marqueeCycle / 8 ? 0 : (this.marqueeOffset < this.marqueeCycle * 7 / 8 ? GameConstants.frameInterval / 20 * this.font.stringWidth(this.marqueeText) * (this.marqueeOffset > this.marqueeCycle / 2 ? this.marqueeCycle * 7 / 8 - this.marqueeOffset : -(this.marqueeOffset - this.marqueeCycle / 8)) / (this.marqueeCycle * 3 / 8) : 0);
                g.setClip(x, y, width, height);
                this.font.draw(g, this.marqueeText, x + offset, y + (height - this.font.getHeight()) / 2);
                // Resets the clip to the whole canvas, not to any clip the caller had set.
                g.setClip(0, 0, resources.getWidth(), resources.getHeight());
            } else if (center) {
                this.font.draw(g, this.marqueeText, x + width / 2 - this.font.stringWidth(this.marqueeText) / 2, y + (height - this.font.getHeight()) / 2);
            } else {
                this.font.draw(g, this.marqueeText, x, y + (height - this.font.getHeight()) / 2);
            }
        }
    }

    /**
     * Same sliding rule as drawMarquee, using the item's own counter and the fixed itemCycle.
     * Draws nothing for a null item or item list.
     */
    public final void drawItem(Graphics g, int index, int x, int y, int width, int height, boolean center) {
        if (this.itemTexts != null && this.itemTexts[index] != null) {
            if (this.font.stringWidth(this.itemTexts[index]) > width) {
                int offset = 0;
                offset = this.itemOffsets[index] < this.itemCycle / 8 ? 0 : (this.itemOffsets[index] < this.itemCycle * 7 / 8 ? GameConstants.frameInterval / 20 * this.font.stringWidth(this.itemTexts[index]) * (this.itemOffsets[index] > this.itemCycle / 2 ? this.itemCycle * 7 / 8 - this.itemOffsets[index] : -(this.itemOffsets[index] - this.itemCycle / 8)) / (this.itemCycle * 3 / 8) : 0);
                g.setClip(x, y, width, height);
                this.font.draw(g, this.itemTexts[index], x + offset, y + (height - this.font.getHeight()) / 2);
                g.setClip(0, 0, resources.getWidth(), resources.getHeight());
            } else if (center) {
                this.font.draw(g, this.itemTexts[index], x + width / 2 - this.font.stringWidth(this.itemTexts[index]) / 2, y + (height - this.font.getHeight()) / 2);
            } else {
                this.font.draw(g, this.itemTexts[index], x, y + (height - this.font.getHeight()) / 2);
            }
        }
    }

    /**
     * Text taller than height slides vertically inside a clip; shorter text is centred as a block.
     * Example: height 60, font 10 and 3 lines start the block at y + 15.
     */
    public final void drawScrollText(Graphics g, int x, int y, int width, int height) {
        if (this.scrollText != null) {
            if (this.font.getHeight() * this.scrollText.length > height) {
                // The cycle is five times the text height times animationSpeed over frameInterval.
                this.scrollCycle = this.font.getHeight() * this.scrollText.length * 5 * GameCanvas.animationSpeed / GameConstants.frameInterval;
                int offset = 0;
                // Holds still for the first eighth. It then moves up, by the middle of the
                // remaining ticks up to the full text height times frameInterval / 20. It then
                // jumps down by about as much and slides back to 0 at the end of the cycle.
                offset = this.marqueeOffset < this.scrollCycle / 8 ? 0 : (this.marqueeOffset < this.scrollCycle ? GameConstants.frameInterval / 20 * (this.font.getHeight() * this.scrollText.length) * (this.marqueeOffset - this.scrollCycle / 8 > (this.scrollCycle - this.scrollCycle / 8) / 2 ? this.scrollCycle - this.marqueeOffset : -(this.marqueeOffset - this.scrollCycle / 8)) / (this.scrollCycle * 7 / 16) : 0);
                g.setClip(x, y, width, height);
                int i = 0;
                while (i < this.scrollText.length) {
                    this.font.draw(g, this.scrollText[i], x, y + this.font.getHeight() * i + offset);
                    ++i;
                }
                g.setClip(0, 0, resources.getWidth(), resources.getHeight());
            } else {
                int i = 0;
                while (i < this.scrollText.length) {
                    this.font.draw(g, this.scrollText[i], x, y + height / 2 - this.font.getHeight() * this.scrollText.length / 2 + this.font.getHeight() * i);
                    ++i;
                }
            }
        }
    }

    /**
     * Paints four two-stripe bands across the canvas, the first at stripeY[1] and each next one
     * stripeHeight[1] below the last, alternating two colour pairs. Example with heightDelta 0:
     * bands at 198, 230, 262 and 294, ending at 298.
     */
    public final void drawStripes(Graphics g, int cameraX, int cameraY) {
        int offset = this.stripeY[1] - this.stripeHeight[1];
        int lightRed = 13893950;
        int lightBlue = 1595046;
        int i = 0;
        while (i < 4) {
            int bandY = offset + this.stripeHeight[1];
            if (i % 2 == 0) {
                g.setColor(8783629);
                g.fillRect(0, bandY, resources.getWidth(), stripeThickness);
                bandY += stripeThickness;
                g.setColor(lightRed);
                g.fillRect(0, bandY, resources.getWidth(), stripeThickness);
                offset = bandY + stripeThickness;
            } else {
                g.setColor(930931);
                g.fillRect(0, bandY, resources.getWidth(), stripeThickness);
                bandY += stripeThickness;
                g.setColor(lightBlue);
                g.fillRect(0, bandY, resources.getWidth(), stripeThickness);
                offset = bandY + stripeThickness;
            }
            ++i;
        }
        g.setColor(3289139);
        // Dividers sit at one third and two thirds of fieldSize[0] in world space and are drawn
        // only when strictly inside the view. Example: 720 puts them at world x 240 and 480. A
        // camera at 200 on a 240-wide canvas shows only the first, at screen x 40.
        if (fieldSize[0] / 3 < cameraX + resources.getWidth() && fieldSize[0] / 3 > cameraX) {
            // The divider height, 8 stripes plus 3 gaps, runs from the first band to the bottom of
            // the last: 100 pixels in the example above.
            g.fillRect(fieldSize[0] / 3 - cameraX, this.stripeY[1], 3, stripeThickness * 8 + this.stripeHeight[1] * 3);
        }
        if (fieldSize[0] * 2 / 3 < cameraX + resources.getWidth() && fieldSize[0] * 2 / 3 > cameraX) {
            g.fillRect(fieldSize[0] * 2 / 3 - cameraX, this.stripeY[1], 3, stripeThickness * 8 + this.stripeHeight[1] * 3);
        }
    }

    /**
     * Paints the rating track, then six cells, with the first progress cells lighting up as time
     * passes.
     */
    public final void drawRatingBar(Graphics g, int progress, long startTime) {
        int barWidth = 0;
        if (this.sprites[8] != null) {
            int i = 0;
            // Tiles the track until its width passes 108: a start cap, middle frames, then a
            // mirrored cap. Example: tile width 20 draws tiles at 0 to 120 and leaves barWidth at
            // 120.
            while (barWidth <= 108) {
                barWidth = this.sprites[8].width * i;
                if (i == 0) {
                    this.sprites[8].setFrame(0);
                    this.sprites[8].setMirrored(false);
                } else if (this.sprites[8].width * i > 108) {
                    this.sprites[8].setFrame(0);
                    this.sprites[8].setMirrored(true);
                } else {
                    this.sprites[8].setFrame(1);
                }
                this.sprites[8].setPosition(this.origin[0] + this.sprites[8].width * i, this.origin[1]);
                this.sprites[8].paint(g);
                ++i;
            }
        } else {
            // Without a track sprite a plain panel is drawn instead, and the cells use a width of
            // 108.
            barWidth = 108;
            this.drawPanel(g, new int[]{this.origin[0] + shadowColors.length, this.origin[1] + shadowColors.length, 130 - shadowColors.length * 2, this.trackHeight - shadowColors.length * 2});
        }
        // Six equal cells share the bar width; example: 120 gives 20 each.
        int cellWidth = barWidth / 6;
        int i = 0;
        while (i < 6) {
            // cells light up one by one, 500 ms apart
            if (System.currentTimeMillis() - startTime > 500 * i) {
                // Example: progress 3 at 1200 ms after startTime lights cells 0 to 2, and cells 3
                // to 5 stay unlit.
                if (i < progress) {
                    this.sprites[7].setFrame(0);
                } else {
                    this.sprites[7].setFrame(1);
                }
            } else {
                this.sprites[7].setFrame(1);
            }
            this.sprites[7].setPosition(this.origin[0] + 11 + (cellWidth - 18) / 2 + cellWidth * i, this.origin[1] + (this.trackHeight / 2 - this.sprites[7].height / 2));
            this.sprites[7].paint(g);
            ++i;
        }
    }

    /**
     * Draws the remaining time at the panel's right, then a centred row of slotCount slots with
     * filledCount markers.
     */
    public final void drawTimer(Graphics g, int slotCount, int filledCount, int blinkTick, Timer stopwatch) {
        // Remaining milliseconds rounded up to whole seconds: 1500 gives 2, 1 gives 1, 0 gives 0.
        int totalSeconds = ((int) stopwatch.getRemaining() + 999) / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        // Both parts are padded to two digits, then a single leading zero is dropped. Example: 65
        // seconds gives 01:05 and then 1:05.
        String timeText = (minutes / 10 == 0 ? "0" + minutes : "" + minutes) + ":" + (seconds / 10 == 0 ? "0" + seconds : "" + seconds);
        if (timeText.toCharArray()[0] == '0') {
            timeText = timeText.substring(1);
        }
        int spriteX = 0;
        int charIndex = 0;
        // Draws the first four characters. Digits 0 to 4 use frames 0 to 4, digits 5 to 9 use
        // frames 6 to 10, and the colon uses frame 11.
        while (charIndex < 4) {
            if (timeText.toCharArray()[charIndex] > '4') {
                if (timeText.toCharArray()[charIndex] != ':') {
                    this.sprites[0].setFrame(timeText.toCharArray()[charIndex] - 47);
                } else {
                    // The colon is drawn 2 pixels right, and the next character starts 4 pixels
                    // closer than a full sprite width.
                    spriteX += 2;
                    this.sprites[0].setFrame(11);
                }
            } else {
                this.sprites[0].setFrame(timeText.toCharArray()[charIndex] - 48);
            }
            this.sprites[0].setPosition(this.panelWidth - 34 + spriteX, 10);
            // the digits blink during the last 15 seconds
            if (timeText.equals("0:00") || Integer.parseInt(timeText.substring(timeText.indexOf(":") + 1)) > 15 || timeText.toCharArray()[0] != '0') {
                this.sprites[0].paint(g);
            } else if (blinkTick % 10 > 5) {
                this.sprites[0].paint(g);
            }
            if (timeText.toCharArray()[charIndex] == ':') {
                spriteX -= 6;
            }
            spriteX += this.sprites[0].width;
            ++charIndex;
        }
        // The slot row is skipped for one slot or none. It is centred as slotCount + 2 tiles, a
        // left cap, slotCount middle tiles and a mirrored right cap, bottom-aligned with the
        // panel.
        if (slotCount > 1) {
            int slotsX = (resources.getWidth() - this.sprites[2].width * (slotCount + 2)) / 2;
            this.sprites[2].setMirrored(false);
            this.sprites[2].setFrame(0);
            this.sprites[2].setPosition(slotsX, this.panelHeight - this.sprites[2].height);
            this.sprites[2].paint(g);
            int slotIndex = 0;
            while (slotIndex < slotCount) {
                this.sprites[2].setMirrored(false);
                this.sprites[2].setFrame(1);
                this.sprites[2].setPosition(slotsX + this.sprites[2].width * (slotIndex + 1), this.panelHeight - this.sprites[2].height);
                this.sprites[2].paint(g);
                // The first filledCount slots get a marker centred in their tile.
                if (slotIndex < filledCount) {
                    this.sprites[1].setFrame(0);
                    this.sprites[1].setPosition(this.sprites[2].x + (this.sprites[2].width - this.sprites[1].width) / 2, this.sprites[2].y + (this.sprites[2].height - this.sprites[1].height) / 2);
                    this.sprites[1].paint(g);
                }
                ++slotIndex;
            }
            this.sprites[2].setMirrored(true);
            this.sprites[2].setFrame(0);
            this.sprites[2].setPosition(slotsX + this.sprites[2].width * (slotCount + 1), this.panelHeight - this.sprites[2].height);
            this.sprites[2].paint(g);
        }
    }

    /**
     * Draws the icon at the left and a mirrored copy right beside it at the given y, and nothing
     * when the icon is not loaded.
     */
    public final void drawIcon(Graphics g, int offset) {
        if (this.iconSprite != null) {
            this.iconSprite.setMirrored(false);
            this.iconSprite.setPosition(0, offset);
            this.iconSprite.paint(g);
            this.iconSprite.setMirrored(true);
            this.iconSprite.setPosition(this.iconSprite.width, offset);
            this.iconSprite.paint(g);
        }
    }

    /**
     * Draws one more tile than fit whole, so a partial last row still covers the bottom. Example:
     * height 320 with 60-pixel tiles draws 6 tiles, reaching 360.
     */
    public final void drawTiledBackground(Graphics g) {
        int i = 0;
        while (i < resources.getHeight() / this.sprites[3].height + 1) {
            this.sprites[3].setPosition(0, this.sprites[3].height * i);
            this.sprites[3].paint(g);
            ++i;
        }
    }

    /**
     * Draws the bar base, then fills three segments over it. Facing right, the bar is unmirrored
     * and placed left of the panel centre; otherwise it is mirrored and placed in the right half.
     */
    public final void drawHealthBar(Graphics g, int current, int max, boolean facingRight) {
        this.sprites[5].setFrame(0);
        this.sprites[5].setMirrored(!facingRight);
        if (facingRight) {
            this.sprites[5].setPosition(this.panelWidth * 7 / 12 - this.sliderWidth, this.panelHeight / 4);
        } else {
            this.sprites[5].setPosition(this.panelWidth + this.panelWidth * 5 / 12, this.panelHeight / 4);
        }
        this.sprites[5].paint(g);
        int barX = this.sprites[5].x;
        int i = 1;
        while (i <= 3) {
            this.sprites[5].setFrame(4 - i);
            // Each of the three segments covers a third of max and uses frames 3, 2 and 1.
            // Example: max 90 and current 45 fill the first segment to 100, the second to 50, and
            // leave the third undrawn. max must be at least 3 so that max / 3 is not zero.
            int startFill = max * (i - 1) / 3;
            int value = 0;
            value = current < startFill ? 0 : (current >= max * i / 3 ? 100 : (current - startFill) * 100 / (max / 3));
            if (value != 0) {
                // Nonzero when the crop position below has a remainder. Math.min(1, cropRemainder)
                // then rounds that position up by one pixel.
                int cropRemainder = (this.sliderWidth - 7) * (100 - value) % 100;
                // Facing right, the draw position moves right by the same crop offset that starts
                // the source region; facing left, the sprite stays at barX and only the region
                // width follows value. Example: sliderWidth 57 and value 50 give an offset of 50 *
                // 50 / 100 + 0 + 2 = 27.
                if (facingRight) {
                    this.sprites[5].setPosition(barX + (this.sliderWidth - 7) * (100 - value) / 100 + Math.min(1, cropRemainder) + 2, this.sprites[5].y);
                    this.sprites[5].paintRegion(g, (this.sliderWidth - 7) * (100 - value) / 100 + Math.min(1, cropRemainder) + 2, 0, this.sliderWidth * value / 100, this.sliderHeight);
                } else {
                    this.sprites[5].setPosition(barX, this.sprites[5].y);
                    this.sprites[5].paintRegion(g, (this.sliderWidth - 7) * (100 - value) / 100 + Math.min(1, cropRemainder) + 2, 0, (this.sliderWidth - 7) * value / 100 + 5, this.sliderHeight);
                }
            }
            ++i;
        }
    }

    /**
     * Works like one health segment: the base, then a single fill scaled by power over fullScale,
     * sized from the power sprite's own width.
     */
    public final void drawPowerBar(Graphics g, int power, int max, int fullScale, boolean facingRight) {
        this.sprites[6].setFrame(0);
        this.sprites[6].setMirrored(!facingRight);
        if (facingRight) {
            this.sprites[6].setPosition(this.panelWidth * 7 / 12 - this.sliderWidth, this.panelHeight * 4 / 9);
        } else {
            this.sprites[6].setPosition(this.panelWidth + this.panelWidth * 5 / 12 + this.sliderWidth - this.sprites[6].width, this.panelHeight * 4 / 9);
        }
        this.sprites[6].paint(g);
        int barX = this.sprites[6].x;
        // Frame 2 while power is below max, frame 1 once it has reached it.
        if (power < max) {
            this.sprites[6].setFrame(2);
        } else {
            this.sprites[6].setFrame(1);
        }
        // Percent of fullScale, which must not be zero. Example: 30 of 120 gives 25.
        int percent = power * 100 / fullScale;
        int cropRemainder = (this.sprites[6].width - 7) * (100 - percent) % 100;
        if (facingRight) {
            this.sprites[6].setPosition(barX + (this.sprites[6].width - 7) * (100 - percent) / 100 + Math.min(1, cropRemainder) + 2, this.sprites[6].y);
            this.sprites[6].paintRegion(g, (this.sprites[6].width - 7) * (100 - percent) / 100 + Math.min(1, cropRemainder) + 2, 0, this.sprites[6].width * percent / 100, this.sprites[6].height);
        } else {
            this.sprites[6].setPosition(barX, this.sprites[6].y);
            this.sprites[6].paintRegion(g, (this.sprites[6].width - 7) * (100 - percent) / 100 + Math.min(1, cropRemainder) + 2, 0, (this.sprites[6].width - 7) * percent / 100 + 5, this.sprites[6].height);
        }
    }

    /**
     * The panel is the sprite at x 0 plus a mirrored copy at panelWidth, so it spans twice the
     * sprite width.
     */
    public final void drawTopPanel(Graphics g) {
        this.sprites[4].setMirrored(false);
        this.sprites[4].setPosition(0, 0);
        this.sprites[4].paint(g);
        this.sprites[4].setMirrored(true);
        this.sprites[4].setPosition(this.panelWidth, 0);
        this.sprites[4].paint(g);
    }

    /**
     * Array slots: 0 timer characters, 1 slot marker, 2 slot tiles, 3 background tile, 4 panel, 5
     * health bar, 6 power bar, 7 rating cells, 8 rating track. Sizes are read right after
     * each load, so a sprite must load before its size fields are set.
     */
    public final void loadSprites() {
        this.sprites = new Animation[9];
        this.sprites[0] = resources.loadSpriteSized("216", 6, 2);
        this.sprites[3] = resources.loadSprite("210");
        this.sprites[1] = resources.loadSpriteSized("213", 2, 1);
        this.sprites[2] = resources.loadSpriteSized("214", 2, 1);
        this.sprites[4] = resources.loadSpriteSized("215", 1, 1);
        this.panelWidth = this.sprites[4].width;
        this.panelHeight = this.sprites[4].height;
        this.sprites[5] = resources.loadSpriteSized("212", 1, 4);
        this.sprites[6] = resources.loadSpriteSized("211", 1, 3);
        this.sliderWidth = this.sprites[5].width;
        this.sliderHeight = this.sprites[5].height;
        barHeight = this.sliderHeight;
        this.sprites[7] = resources.loadSpriteSized("405", 2, 1);
        this.sprites[8] = resources.loadSpriteSized("031", 2, 1);
        this.trackHeight = this.sprites[8].height;
        this.iconSprite = resources.loadSpriteSized("401", 1, 2);
    }

    public final int getIconHeight() {
        return this.iconSprite.height;
    }

    public final Animation getTimerDigits() {
        return this.sprites[0];
    }

    public final Animation getSliderSprite() {
        return this.sprites[5];
    }

    /**
     * Releases the sprite array and the icon; loadSprites must run again before any top-panel
     * draw.
     */
    public final void releaseSprites() {
        GameCanvas.releaseSpriteArray(this.sprites);
        if (this.iconSprite != null) {
            this.iconSprite.release();
            this.iconSprite = null;
        }
    }
}
