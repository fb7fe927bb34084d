package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Horizontally scrolled menu of three canvas-wide pages. It draws the level button, start button,
 * animated markers and the fighters registered through addFighter.
 */
public final class LevelMenu {

    /** GameCanvas host */
    private GameCanvas host;
    /** Current scroller for this level menu */
    public Scroller scroller;
    /** The registered fighters */
    private Vector fighters;
    /** Frame names for the level button */
    private String[] labels;
    /** Current level index */
    private byte level;
    /** Number of level button frames per level */
    private final int[] spriteCounts = {1, 2, 4};
    /** Start button for whole level menu */
    private Button startButton;
    /** Level index button */
    private Button levelButton;
    /** Marker animation */
    private Animation marker;
    /** Frame Counter */
    private int frameCount;
    /** Color table per level */
    private int[][] palettes;
    /** Set of colors */
    private int[] colorSet;

    /**
     * Creates a new LevelMenu instance.
     *
     * @param appContext The application context
     * @param selectedLevel The initially selected level
     * @param scrollOffset Initial scroll offset in pixels
     */
    public LevelMenu(AppContext appContext, byte selectedLevel, int scrollOffset) {
        this.palettes = new int[][]{{7960953, 8816262, 10263708, 11053995, 6184541, 7961990, 8554130}, {4601658, 9263676, 14201908, 12370556, 8141329, 3416847, 2233614}};
        this.colorSet = new int[]{930931, 1793970, 3253468, 4382190, 11465723};
        this.host = (GameCanvas) appContext.canvas;
        // The scroller starts at the field width minus one and a half canvas widths, shifted by
        // scrollOffset.
        scroller = new Scroller(this, HudRenderer.fieldSize[0] - this.host.getWidth() * 3 / 2 + scrollOffset);
        fighters = new Vector();
        level = selectedLevel;
    }

    /**
     * Add a fighter to be drawn.
     *
     * @param fighter The fighter to add
     */
    public void addFighter(Board fighter) {
        fighters.addElement(fighter);
    }

    /**
     * Clear all registered fighters.
     */
    public void clearFighters() {
        fighters.removeAllElements();
    }

    /**
     * Initialize level menu buttons and marker animation.
     */
    public void initButtons() {
        // level indexes spriteCounts and must be 0 to 2. Level 0 gets one frame name, level 1 two,
        // level 2 four.
        labels = new String[spriteCounts[level]];
        for (int i = 0; i < labels.length; i++) {
            // Frame names are "3", the level, then the frame number: level 2 gives "320" to "323".
            labels[i] = "3" + level + i;
        }
        startButton = new Button("200", new String[]{"200"}, "200", (byte) 2, (byte) 0, true);
        // The left operand is a String, so '0' is appended as a character: level 1 gives "310".
        levelButton = new Button("3" + level + '0', labels, "3" + level + '0', (byte) 2, (byte) 0, true);
        marker = host.loadSpriteFrom("500", ".png", 1, 2);
    }

    /**
     * Update level menu components
     */
    public void update() {
        scroller.update();
        frameCount++;
    }

    /**
     * Draw the level menu and its buttons.
     *
     * @param g The Graphics context
     */
    public void drawPages(Graphics g) {
        int offsetX = scroller.getOffsetX();
        int first = 0;
        int last = 0;
        int shiftX = 0;

        // Exact multiples of the canvas width show one page. Offsets between pages show two, the
        // first shifted left. With width 240 and offsetX 100, page 0 is at -100 and page 1 at 140.
        // A negative offset leaves first == last and draws nothing.
        if (offsetX == 0) {
            first = 0;
            last = 1;
        } else if (offsetX == this.host.getWidth()) {
            first = 1;
            last = 2;
        } else if (offsetX == this.host.getWidth() * 2) {
            first = 2;
            last = 3;
        } else if (offsetX > 0 && offsetX < this.host.getWidth()) {
            first = 0;
            last = 2;
            shiftX = -offsetX;
        } else if (offsetX > this.host.getWidth()) {
            // Offsets beyond twice the width also land here and keep pages 1 and 2.
            first = 1;
            last = 3;
            shiftX = this.host.getWidth() - offsetX;
        }

        for (int page = first; page < last; page++) {
            levelButton.setAnimation((byte) page, (byte) 0, (byte) 2);
            // The second visible page sits one canvas width right of the first.
            levelButton.setPosition(shiftX + this.host.getWidth() * (page == first ? 0 : 1), HudRenderer.baseY);
            levelButton.paint(g);
        }

        int i;

        // From level 1 on, two extra markers appear near each page boundary.
        if (level > 0) {
            for (i = 0; i < 2; i++) {
                // Blinks every 15 updates, offset by 4. The other group uses 9 and 3, so the
                // groups do not flip together.
                marker.setFrame((frameCount + 4) / 15 % 2);
                marker.setPosition(this.host.getWidth() * (i + 1) + this.host.getWidth() * 2 / 7 - offsetX - marker.width / 2, this.host.getHeight() - this.host.footerHeight() - 150 - 9 - i);
                marker.paint(g);
            }

            for (i = 0; i < 2; i++) {
                marker.setFrame((frameCount + 3) / 9 % 2);
                marker.setPosition(this.host.getWidth() * (i + 1) - offsetX - marker.width / 2, this.host.getHeight() - this.host.footerHeight() - 150 - 5 - i);
                marker.paint(g);
            }
        }

        marker.setFrame(frameCount / 10 % 2);
        // The center marker sits at 1.5 canvas widths, on the start button's row.
        marker.setPosition(this.host.getWidth() * 3 / 2 - offsetX - marker.width / 2, this.host.getHeight() - this.host.footerHeight() - 150);
        marker.paint(g);

        for (i = first; i < last; i++) {
            startButton.setAnimation((byte) i, (byte) 0, (byte) 2);
            startButton.setPosition(shiftX + this.host.getWidth() * (i == first ? 0 : 1), this.host.getHeight() - this.host.footerHeight() - 150);
            startButton.paint(g);
        }
    }

    /**
     * Draw the floor stripes at the scroll position.
     *
     * @param g The Graphics context
     */
    public void drawStripes(Graphics g) {
        this.host.hud.drawStripes(g, scroller.getOffsetX(), scroller.positions[0]);
    }

    /**
     * Draw all registered fighters, in the order of their animation states.
     *
     * @param g The Graphics context
     */
    public void drawFighters(Graphics g) {
        // Four passes fix the order: state 31, then hit or down, then stopped fighters that can stop
        // and are unlocked, then the rest. placed gives each fighter one slot, so every fighter is
        // drawn once and later ones paint over earlier ones.
        int count = fighters.size();
        boolean[] placed = new boolean[count];
        int[] order = new int[count];
        int next = 0;

        int i;
        Board fighter;

        for (i = 0; i < count; i++) {
            if (((Board) fighters.elementAt(i)).sprites.currentAnim == 31 && !placed[i]) {
                order[next] = i;
                ++next;
                placed[i] = true;
            }
        }

        for (i = 0; i < count; i++) {
            if (((Board) fighters.elementAt(i)).sprites.isHitOrDown() && !placed[i]) {
                order[next] = i;
                ++next;
                placed[i] = true;
            }
        }

        for (i = 0; i < count; i++) {
            fighter = (Board) fighters.elementAt(i);
            if (fighter.sprites.isFinished() && fighter.sprites.canStop() && !fighter.sprites.locked && !placed[i]) {
                order[next] = i;
                ++next;
                placed[i] = true;
            }
        }

        for (i = 0; i < count; i++) {
            fighters.elementAt(i);
            if (!placed[i]) {
                order[next] = i;
                ++next;
                placed[i] = true;
            }
        }

        for (i = 0; i < order.length; i++) {
            fighter = (Board) fighters.elementAt(order[i]);
            // Subtracting the scroll offsets turns field coordinates into screen coordinates.
            fighter.moveTo(fighter.x - scroller.getOffsetX(), fighter.y - scroller.getOffsetY());
            fighter.paint(g);
        }
    }

    /**
     * Draw the shadow under every registered fighter.
     *
     * @param g The Graphics context
     * @param shadowSprite The shadow drawn under each fighter, or null for none
     */
    public void drawShadows(Graphics g, Animation shadowSprite) {
        int shadowY;

        if (shadowSprite != null) {
            shadowY = shadowSprite.anchorY;
        } else {
            shadowY = HudRenderer.panelInsets[1];
        }

        for (int i = 0; i < fighters.size(); i++) {
            Board fighter = (Board) this.fighters.elementAt(i);
            // The shadow's top: the fighter's foot less the shadow's anchor, or less panelInsets[1]
            // when shadowSprite is null. Fighters facing left shift it left by shadowShift.
            int dy = fighter.y - scroller.getOffsetY() + fighter.sprites.frames.footOffset - shadowY;
            int dx = !fighter.facingRight ? -HudRenderer.shadowShift : 0;

            fighter.paintShadow(g, shadowSprite, fighter.x - scroller.getOffsetX(), dx, dy);
        }
    }

    /**
     * Get the height of the field/level menu.
     *
     * @return The field height
     */
    public int getFieldHeight() {
        return HudRenderer.fieldSize[1];
    }

    /**
     * Get the total width of the scrollable field/level menu.
     *
     * @return Total scrollable width of the field/level menu
     */
    public int getFieldWidth() {
        return HudRenderer.fieldSize[0];
    }

    /**
     * Get the row height used in the menu.
     *
     * @return The ROW height used in the menu
     */
    public int getRowHeight() {
        return 63;
    }

    /**
     * Get the center X position of the field/level menu.
     *
     * @return Center X position of the field/level menu
     */
    public int getCenterX() {
        return getFieldWidth() / 2;
    }

    /**
     * Get half the canvas width.
     *
     * @return Half of the canvas width
     */
    public int getHalfCanvasWidth() {
        return host.getWidth() / 2;
    }

    /**
     * Get the right edge X coordinate of the field/level menu.
     *
     * @return The value representing right edge X coordinate of the field/level menu
     */
    public int getRightEdge() {
        // For a 720-wide field and a 240-wide canvas this is 720 - 120 = 600.
        return getFieldWidth() - host.getWidth() / 2;
    }

    /**
     * Release all resources and references used by the level menu.
     */
    public void dispose() {
        // Release game objects cleanly.
        scroller.release();
        // After this every field is null, so any later call on this menu throws
        // NullPointerException.
        scroller = null;
        host = null;
        GameCanvas.releaseArray(labels);
        labels = null;
        startButton.releaseImages();
        startButton.release();
        startButton = null;
        levelButton.releaseImages();
        levelButton.release();
        levelButton = null;
        fighters.removeAllElements();
        fighters = null;
        marker.release();
        marker = null;
        GameCanvas.releaseArray(palettes);
        palettes = null;
        GameCanvas.releaseArray(colorSet);
        colorSet = null;
    }
}
