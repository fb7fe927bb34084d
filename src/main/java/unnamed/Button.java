/*
 * Plays and draws a frame animation that can be mirrored, given its table id and image names. The
 * constructor takes the table from a shared cache or parses it from the archive, loads one
 * recoloured image per name and measures the widest frame. Each step call moves time on by one
 * tick, and paint and getBounds read the current frame's rows, mirroring x within frameWidth.
 * setCanvas must run before the first Button is built, and release must be the last call.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * An animated widget drawn from parts of one or more images ("id.png" for every name given).
 * Its animations are the archive table "_" + id + "#" (GameCanvas.parseArray4Int):
 * table[animation][frame] is a list of rows. Row 0 holds the frame's time in ms, then its boxes
 * as { box id, x, y, width, height } each; every further row is one part, { image index, source
 * x, source y, width, height, x offset, y offset }. A frame is as big as its first part.
 * Play modes: 0 loops, 1 plays once and sets finished, 2 holds the frame.
 */
public final class Button {
   // Length of one tick of the game loop in ms (20 ticks a second, the rate AppContext's speed
   // tiers top out at): each step moves the animation on by frameTime * speed ms.
   public static int frameTime = 50;
   /**
    * Set by setCanvas; the constructor reads the archive and images through it, so building a
    * Button before that throws NullPointerException.
    */
   private static GameCanvas canvas;
   // Animation tables by id, shared by Buttons of one id until clearCache
   private static Hashtable tables = new Hashtable();
   /**
    * Indexed as [animation][frame][row][value]; it is the same array object for every Button of
    * the id, and here it is only read.
    */
   private int[][][][] table;
   /**
    * Indexed by a part's first value, in the order of the names given.
    */
   private Animation[] images;
   private int mode;
   /**
    * Ms already spent in the current frame; set to 0 whenever the frame is set from outside.
    */
   private int elapsed;
   /**
    * Multiplier on frameTime per step: 2 moves the animation on 100 ms per tick.
    */
   private int speed = 1;
   public int animation;
   public int frame;
   public boolean finished;
   public boolean mirrored;
   public boolean visible = true;
   // Width of the widest frame; mirrored frames are flipped within it.
   public int frameWidth;
   public int x;
   public int y;

   public static final void setCanvas(GameCanvas gameCanvas) {
      canvas = gameCanvas;
   }

   public Button(String id, String[] names, String key, byte animation, byte mode, boolean flag) {
      this(id, names, key, animation, mode, flag, false);
   }

   public Button(String id, String[] names, String key, byte animation, byte mode, boolean flag, boolean flag2) {
      this(id, names, key, animation, mode, flag, flag2, null, null, null, false, false);
   }

   /**
    * keys, colors and thresholds recolour the images as GameCanvas.loadRecoloredSprite does. The
    * key and the flags change nothing here.
    */
   public Button(String id, String[] names, String key, byte animation, byte mode, boolean flag, boolean flag2, byte[] keys, int[][] colors, int[][] thresholds, boolean flag3, boolean flag4) {
      // The cache is keyed by id, so a second Button of the same id skips reading and parsing;
      // after clearCache both happen again.
      this.table = (int[][][][])tables.get(id);
      if(this.table == null) {
         this.table = GameCanvas.parseArray4Int(canvas.readRawData(id));
         tables.put(id, this.table);
      }

      this.images = new Animation[names.length];
      for(int i = 0; i < names.length; ++i) {
         this.images[i] = canvas.loadRecoloredSpriteAuto(names[i], ".png", keys, colors, thresholds);
      }

      // frameWidth is the largest first-part width over every frame of every animation, and a
      // frame with only its time row adds nothing. Example: first parts 40, 56 and 48 wide give
      // 56.
      for(int a = 0; a < this.table.length; ++a) {
         for(int f = 0; f < this.table[a].length; ++f) {
            if(this.table[a][f].length > 1) {
               this.frameWidth = Math.max(this.frameWidth, this.table[a][f][1][3]);
            }
         }
      }

      // Starts on frame 0 with finished cleared.
      this.setAnimation(animation, (byte)0, mode);
   }

   public static final void clearCache() {
      tables.clear();
   }

   public final int animationCount() {
      return this.table.length;
   }

   // Starts animation from frame in the given play mode, also when it is the current one.
   public final void setAnimation(byte animation, byte frame, byte mode) {
      this.animation = animation;
      this.frame = frame;
      this.mode = mode;
      this.elapsed = 0;
      this.finished = false;
   }

   // The fourth value changes nothing here.
   public final void start(byte animation, byte frame, byte mode, byte unused) {
      this.setAnimation(animation, frame, mode);
   }

   public final void setSpeed(int speed) {
      this.speed = speed;
   }

   // Goes on from frame of the current animation.
   public final void jumpToFrame(int frame) {
      this.frame = frame;
      this.elapsed = 0;
   }

   // One tick: the frame advances once its time is over.
   public final void step() {
      if(this.mode != 2 && !this.finished) {
         int[][][] frames = this.table[this.animation];
         // Example at speed 1 with a 120 ms frame: after three steps elapsed is 150, which is over
         // 120, so the frame moves on and 30 ms carry into the next one.
         this.elapsed += frameTime * this.speed;

         // The test is strict, so elapsed equal to the frame time stays on that frame one more
         // tick. At high speed the loop can pass several short frames in one step.
         while(this.elapsed > frames[this.frame][0][0]) {
            this.elapsed -= frames[this.frame][0][0];
            if(this.frame + 1 < frames.length) {
               ++this.frame;
            } else if(this.mode == 0) {
               this.frame = 0;
            } else {
               // In any mode but 0 the last frame ends play: frame stays on it and finished blocks
               // further steps until setAnimation.
               this.finished = true;
               return;
            }
         }
      }
   }

   public final int getWidth() {
      int[][] rows = this.table[this.animation][this.frame];
      // The size of the first part, or 0 for a frame that has no parts.
      return rows.length > 1 ? rows[1][3] : 0;
   }

   public final int getHeight() {
      int[][] rows = this.table[this.animation][this.frame];
      return rows.length > 1 ? rows[1][4] : 0;
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   // Box id of the current frame on screen as { x, y, width, height }, or null if it has none.
   public final int[] getBounds(int box) {
      int[] row = this.table[this.animation][this.frame][0];
      // Boxes follow the time in groups of five, and the test stops before a group that is cut
      // short. Example: a row of length 11 holds two boxes, at 1 and 6.
      for(int i = 1; i + 4 < row.length; i += 5) {
         if(row[i] == box) {
            // Mirrored, the box is reflected within frameWidth: x 10 and width 20 in a 60-wide
            // frame start at this.x + 30.
            return new int[]{this.mirrored ? this.x + this.frameWidth - row[i + 1] - row[i + 3] : this.x + row[i + 1], this.y + row[i + 2], row[i + 3], row[i + 4]};
         }
      }

      return null;
   }

   public final void paint(Graphics graphics) {
      if(this.visible) {
         int[][] rows = this.table[this.animation][this.frame];
         // Parts draw in row order, so later rows cover earlier ones.
         for(int i = 1; i < rows.length; ++i) {
            int[] part = rows[i];
            Animation image = this.images[part[0]];
            // Mirroring and position are set on the image again for every part, because one image
            // may serve several parts at different offsets.
            image.setMirrored(this.mirrored);
            // Uses the same reflection as getBounds, taking the part's width and x offset.
            image.setPosition(this.mirrored ? this.x + this.frameWidth - part[5] - part[3] : this.x + part[5], this.y + part[6]);
            image.paintRegion(graphics, part[1], part[2], part[3], part[4]);
         }
      }
   }

   // Frees the images; the Button draws nothing afterwards.
   public final void releaseImages() {
      for(int i = 0; i < this.images.length; ++i) {
         if(this.images[i] != null) {
            this.images[i].release();
         }
      }
   }

   public final void release() {
      // After this any method that reads table or images throws NullPointerException. The shared
      // cache keeps its own reference to the table.
      this.images = null;
      this.table = null;
   }
}
