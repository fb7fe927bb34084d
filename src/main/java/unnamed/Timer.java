/*
 * Counts down in wall-clock milliseconds. While running, the time left comes from a stored end
 * time; while paused, it is the stored remainder, so paused time is not counted.
 */
package unnamed;

/**
 * A countdown. It is created paused with its full duration; pause and resume may be called
 * any number of times.
 */
public final class Timer {
   private long remaining;
   private long endTime;
   private boolean running;

   public static Timer create(long duration) {
      Timer timer = new Timer();
      timer.remaining = duration;
      return timer;
   }

   /**
    * Milliseconds left, never below 0.
    */
   public final long getRemaining() {
      return Math.max(0L, this.running ? this.endTime - System.currentTimeMillis() : this.remaining);
   }

   public final void pause() {
      if(this.running) {
         this.remaining = this.getRemaining();
         this.running = false;
      }

   }

   public final void resume() {
      if(!this.running) {
         // The end time is rebuilt from the remainder on every resume, so a pause of any length
         // pushes it back by exactly that length.
         this.endTime = System.currentTimeMillis() + this.remaining;
         this.running = true;
      }

   }
}
