/*
 * Moves the view across the arena each frame toward a target. The target comes from the followed
 * board's x or from a focus point, and an alternating shake is added on top; the view's left and
 * top edges are then reported for drawing. Callers set the target with setFocus, follow or moveTo,
 * call update once per frame, and read getOffsetX and getOffsetY. isSettled tells them when a pan
 * has ended. The owner supplies half the canvas width and the right limit used for clamping.
 * release drops every reference, so no other call may follow it.
 */
package unnamed;

/**
 * Camera of the arena. Its x is the centre of the view in field coordinates, kept between half a
 * canvas width and the field width less half a canvas width, so the view never leaves the field:
 * on a 720-wide field and a 240-wide canvas the centre stays within 120 to 600 and the left edge
 * within 0 to 480. Its x eases a quarter of the way to its aim each update, at least one pixel, so
 * it lands on the aim exactly; its y is set at once, so the fighters never slide against the floor.
 */
public final class Scroller {

    /** A shake from the left pushes the view right first, one from the right pushes it left. */
    public static final byte FROM_LEFT = 1;
    public static final byte FROM_RIGHT = -1;
    /** The view centre x and the view top y, without the shake. */
    public int[] positions;
    private LevelMenu owner;
    /** The board followed, or null. */
    private Board board;
    /** The field point framed while no board is followed; its y is kept while one is. */
    private int[] focus;
    /** The view's left and top edges relative to the framed point. */
    private int[] offset = {0, 0};
    private int aimX;
    private int aimY;
    private int shakeSteps;
    private int shakeAmount;
    private int shift;

    /**
     * @param owner The level whose field the view stays on
     * @param startX The starting centre of the view
     */
    public Scroller(LevelMenu owner, int startX) {
        this.owner = owner;
        // The start is clamped at once, so a startX beyond the field still begins with a legal
        // view.
        this.aimX = this.clamp(startX);
        this.positions = new int[]{this.aimX, 0};
    }

    /**
     * Frames point {x, y}: the view's top left is the point plus the offset.
     */
    public final void setFocus(int[] point) {
        this.focus = point;
    }

    /**
     * Frames board from now on, by its field x. With jump the view moves there at once, otherwise
     * it eases there.
     */
    public final void follow(Board board, boolean jump) {
        this.board = board;
        if (jump) {
            this.aim();
            this.positions[0] = this.aimX;
            this.positions[1] = this.aimY;
        }
    }

    public final void setOffset(int dx, int dy) {
        this.offset[0] = dx;
        this.offset[1] = dy;
    }

    /**
     * Pans the view centre to point[0], at the height of point[1], and stops following a board.
     */
    public final void moveTo(int[] point) {
        this.board = null;
        // The focus is chosen so that aim() lands back on point[0]. With half width 120, offset 0
        // and point[0] 300, the focus becomes 180 and aimX is 180 + 0 + 120 = 300.
        this.focus = new int[]{point[0] - this.offset[0] - this.owner.getHalfCanvasWidth(), point[1]};
    }

    /**
     * Sets the view moving back and forth by amount, times updates long, first away from the side
     * given. It ends where it started. A shake already running is left to finish.
     */
    public final void shake(int times, int amount, byte from) {
        // A new shake is ignored while steps remain, so overlapping hits do not restart or
        // lengthen the shake.
        if (this.shakeSteps == 0) {
            this.shakeSteps = times;
            // The side picks the sign of the first push: amount 4 with FROM_RIGHT starts at -4.
            this.shakeAmount = amount * from;
        }
    }

    public final void update() {
        this.aim();
        this.positions[0] = ease(this.positions[0], this.aimX);
        this.positions[1] = this.aimY;
        this.shift = 0;
        // The shift is never added into positions, only flipped each update. With times 4 and
        // amount 3 the shifts run 3, -3, 3, -3 and then 0, so the view returns exactly to its
        // eased position.
        if (this.shakeSteps > 0) {
            this.shift = this.shakeAmount;
            this.shakeAmount = -this.shakeAmount;
            --this.shakeSteps;
        }
    }

    /**
     * True once the view stands on its aim and no shake is under way.
     */
    public final boolean isSettled() {
        // Aiming first means a target set since the last update already counts as unmet.
        this.aim();
        return this.positions[0] == this.aimX && this.shift == 0 && this.shakeSteps == 0;
    }

    /**
     * The view centre x, with the shake, clamped to the field.
     */
    public final int getX() {
        // The shake can push past the field edge, so the result is clamped again. At a centre of
        // 120 with a shift of -3, this returns 120, not 117.
        return this.clamp(this.positions[0] + this.shift);
    }

    /**
     * The view's left edge in field coordinates.
     */
    public final int getOffsetX() {
        return this.getX() - this.owner.getHalfCanvasWidth();
    }

    /**
     * The view's top edge in field coordinates.
     */
    public final int getOffsetY() {
        return this.positions[1];
    }

    public final void release() {
        this.owner = null;
        this.board = null;
        this.focus = null;
        this.offset = null;
        this.positions = null;
    }

    private void aim() {
        if (this.focus != null) {
            // Only a focus sets the height; a followed board leaves aimY at the last focus value.
            this.aimY = this.focus[1] + this.offset[1];
        }
        // With neither a board nor a focus, the previous aim is kept and the view eases on toward
        // it.
        if (this.board != null || this.focus != null) {
            // A board takes precedence over the focus. The left edge plus half the canvas width
            // gives the centre of the view.
            this.aimX = this.clamp((this.board != null ? this.board.x : this.focus[0]) + this.offset[0] + this.owner.getHalfCanvasWidth());
        }
    }

    private int clamp(int x) {
        // If the right limit were below half the canvas width, the outer max would still return
        // half the width.
        return Math.max(this.owner.getHalfCanvasWidth(), Math.min(this.owner.getRightEdge(), x));
    }

    private static int ease(int from, int to) {
        // Division truncates toward zero, so within three pixels of the aim the quarter step would
        // be 0. For example, 100 toward 110 goes 102, 104, 105 and then one pixel at a time to
        // 110.
        int step = (to - from) / 4;
        if (step == 0 && from != to) {
            step = to > from ? 1 : -1;
        }
        return from + step;
    }
}
