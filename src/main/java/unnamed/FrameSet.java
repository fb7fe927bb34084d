/*
 * Holds one fighter's sheet and turns Animator.moveTable boxes into screen rectangles, reading
 * position and facing from the Board given.
 */
package unnamed;

/**
 * A fighter's sprite sheet and its boxes. Cells are 80 x 140 with the feet 135 below the top; the
 * boxes of Animator.moveTable are turned into screen rectangles at the fighter's screen position,
 * mirrored when it faces left.
 */
public final class FrameSet {
   // Shifts the arena's first view; the fighters are drawn at their own size
   public int viewShift = 0;
   public int footOffset = 135;
   // Frames of the animation playing
   public int frameCount;
   public int frameDelay = 20;
   public Animation image;
   private Board board;

   public FrameSet(Board board, Animation image) {
      this.board = board;
      this.image = image;
   }

   // From the top of the head to the feet
   public final int topOffset() {
      // 130 with the default footOffset.
      return this.footOffset - 5;
   }

   public final int width() {
      return this.image.width;
   }

   public final void setFrameDelay(int delay) {
      this.frameDelay = delay;
   }

   /**
    * Box {x, y, width, height} on screen; -1, a frame without an attack box, lies off screen
    * and meets nothing.
    */
   public final int[] boxBounds(int box) {
      if (box < 0) {
         return new int[]{-10000, -10000, 0, 0};
      }
      int[] row = Animator.moveTable[box];
      // Row values 7 to 10 are x, y, width and height. Facing left reflects x within the image
      // width: x 10 and width 20 on an 80-wide image give 50.
      return new int[]{this.board.getX() + (this.board.facingRight ? row[7] : this.image.width - row[7] - row[9]),
            this.board.getY() + row[8], row[9], row[10]};
   }

   public final void release() {
      // Clearing the field makes a second call do nothing.
      if (this.image != null) {
         this.image.release();
         this.image = null;
      }
   }
}
