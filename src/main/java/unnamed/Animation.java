/*
 * Holds one decoded image sheet and draws a single frame of it, optionally flipped, skipping draws
 * that lie wholly off screen. fromBytes decodes the sheet and derives the frame size; setFrame,
 * setPosition and setMirrored choose what paint or paintRegion draws next. The screen size is
 * static and shared by all instances, and must be set before anything draws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image cut into a grid of equal frames, numbered row by row (frame = row * columns + column),
 * drawn with its top-left corner at (x, y).
 */
public final class Animation {
   private static int screenWidth;
   private static int screenHeight;
   private Image image;
   private int columns;
   private int frameCount;
   private boolean mirrored;
   public int x;
   public int y;
   // Size of one frame
   public int width;
   public int height;
   public int frame;
   // Offset from y to the point the sprite is placed by, its vertical middle
   public int anchorY;

   public static final void setScreenSize(int width, int height) {
      screenWidth = width;
      screenHeight = height;
   }

   public static final Animation fromBytes(byte[] data) {
      return fromBytes(data, 1, 1);
   }

   // A missing entry (null data) gives no sprite.
   public static final Animation fromBytes(byte[] data, int columns, int rows) {
      if(data == null) {
         return null;
      } else {
         Animation sprite = new Animation();
         sprite.image = Image.createImage(data, 0, data.length);
         sprite.columns = columns;
         sprite.frameCount = columns * rows;
         // Integer division: a 100 px wide sheet in 3 columns gives 33 px frames, and the leftover
         // pixel is never drawn.
         sprite.width = sprite.image.getWidth() / columns;
         sprite.height = sprite.image.getHeight() / rows;
         sprite.anchorY = sprite.height / 2;
         return sprite;
      }
   }

   public final void setFrame(int frame) {
      this.frame = frame;
   }

   // Wraps from the last frame to the first.
   public final void nextFrame() {
      // With 16 frames, frame 15 goes back to 0.
      this.frame = (this.frame + 1) % this.frameCount;
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final void setMirrored(boolean mirrored) {
      this.mirrored = mirrored;
   }

   public final void paint(Graphics graphics) {
      this.paintRegion(graphics, 0, 0, this.width, this.height);
   }

   /**
    * Draws the part (sx, sy, w, h) of the current frame at (x, y), cut to the frame. When mirrored
    * the part is flipped where it stands: sx counts in the unflipped image.
    */
   public final void paintRegion(Graphics graphics, int sx, int sy, int w, int h) {
      // Width and height are cut so the region stays inside the frame; an sx at or past the frame
      // width gives w <= 0 and nothing is drawn.
      w = Math.min(w, this.width - sx);
      h = Math.min(h, this.height - sy);
      // The draw goes ahead only when the region overlaps the screen rectangle from (0, 0) to the
      // stored screen size.
      if(this.image != null && w > 0 && h > 0 && this.x < screenWidth && this.y < screenHeight && this.x + w > 0 && this.y + h > 0) {
         // The frame's cell starts at column frame % columns and row frame / columns; with 4
         // columns, frame 6 is column 2, row 1. The mirror transform flips only the cut region,
         // which keeps its top-left anchor.
         graphics.drawRegion(this.image, this.frame % this.columns * this.width + sx, this.frame / this.columns * this.height + sy, w, h, this.mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, this.x, this.y, Graphics.TOP | Graphics.LEFT);
      }
   }

   public final void release() {
      // After release the null check makes every paint a no-op.
      this.image = null;
   }
}
