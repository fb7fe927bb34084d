/*
 * Runs one fighter's current animation against the shared static tables, which must be filled
 * before the first play. play looks up the strip and optional move row by id, resets timing and
 * flags, and precomputes which frames can hit. stepAnimation then advances frames by accumulated
 * speed and decides what follows the last frame; cell gives the sheet cell that is drawn. Move
 * stats read zero when the animation has no move row. counters is a per-fighter map of integer
 * slots, read as 0 until set.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Plays a fighter's animations from the _A# tables. Each strips row is one animation: its id, what
 * follows its last frame (0 loops, -1 holds the last frame, any other value is the id played
 * next), then pairs of sheet cell and duration. A duration is in hundredths of a second at speed
 * 100 and a frame delay equal to the frame rate. Each moveTable row is a move or a box: id, hit
 * height (1 head, 2 body, 3 no guard stops it), guard type, damage, attack or defence level, the
 * first and last frame that can hit, then the box x, y, width and height inside a right-facing
 * cell. Rows 0, 1 and 2 are the body, head and guard boxes. Each aiTable row drives the computer
 * opponent at one difficulty: milliseconds between decisions, attack and guard odds in percent,
 * odds of taking a clash, luck and clash presses per second.
 */
public final class Animator {
   public static int[][] strips;
   public static int[][] moveTable;
   public static int[][] aiTable;
   public FrameSet frames;
   public int currentAnim;
   public int frameIndex;
   public int lastFrame;
   // Per frame the moveTable row of the box that can hit, or -1
   public int[] hitFrames;
   public int[] attackFrames;
   // Set when this fighter took a hit; the match places the effect on the body box and clears it
   public boolean bodyHitPending;
   public boolean frozen;
   // A locked fighter cannot be knocked down
   public boolean locked;
   // The current attack has connected or was blocked
   public boolean hasHit;
   // An animation that does not loop is still running
   public boolean playingOnce;
   // Set while the key of the move is held: the move starts again instead of ending
   public boolean repeat;
   private int[] strip;
   private int[] move;
   private int elapsed;
   private Hashtable counters = new Hashtable();

   public Animator(FrameSet frames) {
      this.frames = frames;
   }

   /**
    * Linear search on column 0; the first match wins, and -1 means absent.
    */
   private static int find(int[][] table, int id) {
      for (int i = 0; i < table.length; i++) {
         if (table[i][0] == id) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Starts animation id at startFrame, also when it is already playing.
    */
   public final void play(int id, int startFrame) {
      int row = find(strips, id);
      int moveRow = find(moveTable, id);
      this.strip = strips[row];
      this.move = moveRow < 0 ? null : moveTable[moveRow];
      this.currentAnim = id;
      this.frameIndex = startFrame;
      // A strip is id, follow-up, then pairs, so (length - 2) / 2 frames. A length of 8 gives 3
      // frames and lastFrame 2.
      this.lastFrame = (this.strip.length - 2) / 2 - 1;
      this.frames.frameCount = this.lastFrame + 1;
      this.elapsed = 0;
      this.hasHit = false;
      this.frozen = false;
      this.repeat = false;
      // Only a follow-up of 0 loops; -1 and a next id both count as playing once.
      this.playingOnce = this.strip[1] != 0;
      this.hitFrames = new int[this.lastFrame + 1];
      for (int f = 0; f <= this.lastFrame; f++) {
         // Frame f can hit when the move does damage and f lies in move[5]..move[6]. The entry
         // holds the move's row. damage() reads this.move, so the move must be assigned first.
         this.hitFrames[f] = this.damage() > 0 && f >= this.move[5] && f <= this.move[6] ? moveRow : -1;
      }
      // Both fields refer to the same array.
      this.attackFrames = this.hitFrames;
   }

   /**
    * Called once a tick with the fighter's speed; it also moves the animation on by that tick, so
    * animations run in every state that keeps the speed in step.
    */
   public final void stepAnimation(short speed) {
      if (this.frozen) {
         return;
      }
      this.elapsed += speed;
      // Duration is the strip value times frameDelay, and elapsed grows by speed each tick. With
      // duration 10 and frameDelay 15 the target is 150: at speed 100 the frame changes on the
      // second tick, with 50 carried over.
      int duration = this.strip[3 + this.frameIndex * 2] * this.frames.frameDelay;
      if (this.elapsed < duration) {
         return;
      }
      // The remainder carries into the next frame so speed is not lost to rounding. At most one
      // frame advances per tick.
      this.elapsed -= duration;
      if (this.frameIndex < this.lastFrame) {
         this.frameIndex++;
      } else if (this.strip[1] == 0 || this.repeat) {
         this.frameIndex = 0;
         this.repeat = false;
         // A restart clears hasHit so a repeated attack can land again.
         this.hasHit = false;
      } else if (this.strip[1] < 0) {
         // Holding leaves frameIndex on the last frame and only ends playingOnce.
         this.playingOnce = false;
      } else {
         // Chains into the next animation from its first frame.
         this.play(this.strip[1], 0);
      }
   }

   public final int cell() {
      return this.strip[2 + this.frameIndex * 2];
   }

   public final int counter(int id) {
      // Ids are boxed to Integer keys; an absent counter reads as 0.
      Object value = this.counters.get(new Integer(id));
      return value == null ? 0 : ((Integer) value).intValue();
   }

   public final void setCounter(int id, int value) {
      this.counters.put(new Integer(id), new Integer(value));
   }

   public final int damage() {
      return this.move == null ? 0 : this.move[3];
   }

   public final int hitHeight() {
      return this.move == null ? 0 : this.move[1];
   }

   public final int hitType() {
      return this.move == null ? 0 : this.move[2];
   }

   // A negative level cannot be countered
   public final byte attackLevel(short speed) {
      // The level is scaled by speed percent: level 20 at speed 85 gives 17.
      return (byte) (this.move == null ? 0 : this.move[4] * speed / 100);
   }

   public final int defenseLevel(short speed) {
      return this.move == null ? 0 : this.move[4] * speed / 100;
   }

   public final int bodyBoxRow() {
      return 0;
   }

   public final int headBoxRow() {
      return 1;
   }

   public final int guardBoxRow() {
      return 2;
   }

   // A looping animation is always finished, so the round can end on the clock
   public final boolean isFinished() {
      return !this.playingOnce;
   }

   public final boolean isPlayingOnce() {
      return this.playingOnce;
   }

   // Draw order in the arena: hit and fallen fighters go under the others
   public final boolean isHitOrDown() {
      // Ids 8000 to 8999 are the hit and fallen animations.
      return this.currentAnim / 1000 == 8;
   }

   public final boolean canStop() {
      // True on frames that cannot hit.
      return this.attackFrames[this.frameIndex] == -1;
   }
}
