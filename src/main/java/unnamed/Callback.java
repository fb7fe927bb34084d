/*
 * Runs the screen state machine. pushScreen and showScreen only request a change; the loop applies
 * it after the frame, destroying the old screen when leaving, and runs the new screen's setUp on a
 * separate thread while loading is true. Each loop pass feeds the held key, ticks the screen,
 * repaints, then applies switches and delivers queued events one at a time. The UI thread's paint
 * and key calls share one lock with the loop, and resume must be called once to start it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The engine under GameCanvas: a full-screen canvas that shows one screen at a time, runs the
 * game loop (tick, repaint, then screen switches and queued events) and passes keys on. A new
 * screen loads in setUp on its own thread while paintTitle shows its loadProgress. Every other
 * call into a screen holds one lock, so no tick, paint or key runs alongside destroy.
 */
public abstract class Callback extends Canvas implements Runnable {
   public MIDlet midlet;
   /**
    * Guards screen, switching, loading and paused across the loop thread, the UI thread and the
    * setUp thread.
    */
   private final Object lock = new Object();
   BaseScreen screen;
   /**
    * Set by change and taken up by switchScreen; it may be null, which leaves no screen shown.
    */
   private BaseScreen nextScreen;
   boolean switching;
   /**
    * True when the current screen is destroyed on the switch; pushScreen sets it false to keep
    * that screen alive.
    */
   private boolean leaving;
   /**
    * True from the start of the setUp thread until setUp returns; ticks, keys, events and further
    * switches wait for it.
    */
   boolean loading;
   private boolean paused;
   /**
    * Identity of the loop thread; run exits once it no longer matches, which is how stop ends it.
    */
   private Thread loop;
   Vector events = new Vector();
   /**
    * Key code of the last press, 0 for none.
    */
   private int heldKey;
   private boolean keyUp;
   private String[] charMap;
   private int glyphCount;

   /**
    * The id changes nothing here.
    */
   public Callback(int id, Host host) {
      this.midlet = host;
      this.setFullScreenMode(true);
   }

   public abstract void onMessage(Event event);

   public abstract void onAction(Event event);

   public abstract void paintTitle(Graphics graphics, int progress);

   /**
    * Shows next, keeping the current screen (not destroyed) as next.returnScreen.
    */
   public final void pushScreen(BaseScreen next, boolean flag) {
      synchronized(this.lock) {
         // Set before the switch so the pushed screen can later go back with
         // showScreen(returnScreen).
         next.returnScreen = this.screen;
         this.change(next, false);
      }
   }

   /**
    * Leaves the current screen for next, which may be null. The current screen is destroyed
    * and next set up again once the running callback has returned.
    */
   public final void showScreen(BaseScreen next) {
      synchronized(this.lock) {
         this.change(next, true);
      }
   }

   private void change(BaseScreen next, boolean leave) {
      this.nextScreen = next;
      // Only records the request, so a callback that asks for a switch still finishes on the old
      // screen before the loop applies it.
      this.leaving = leave;
      this.switching = true;
   }

   /**
    * Queues an event. The loop delivers it after the next screen switch and once that screen
    * has loaded: type 2 to onMessage, the others to onAction.
    */
   public final void postEvent(Event event) {
      this.events.addElement(event);
   }

   /**
    * Hands a message to the current screen.
    */
   public final void forward(Event event) {
      if(this.screen != null) {
         this.screen.onMessage(event);
      }

   }

   private void switchScreen() {
      // A request made while a screen is still loading waits until setUp ends; a second request
      // before then replaces nextScreen.
      if(this.switching && !this.loading) {
         this.switching = false;
         if(this.leaving && this.screen != null) {
            this.screen.destroy();
         }

         // The new screen becomes current before it loads, so paint shows its progress through
         // paintTitle instead of the old screen.
         final BaseScreen next = this.screen = this.nextScreen;
         this.nextScreen = null;
         // A key held on the old screen is not carried into the new one.
         this.heldKey = 0;
         if(next != null) {
            next.loadProgress = 0;
            // Set before the thread starts, so the loop cannot tick or send keys to the screen
            // while setUp runs; setUp itself runs without the lock.
            this.loading = true;
            (new Thread() {
               public void run() {
                  next.setUp();
                  synchronized(Callback.this.lock) {
                     Callback.this.loading = false;
                  }
               }
            }).start();
         }
      }

   }

   private boolean isReady() {
      return this.screen != null && !this.loading && !this.switching && !this.paused;
   }

   public final void run() {
      // After stop and a later resume, the old thread sees a different thread here and ends, so
      // only one loop keeps ticking.
      while(this.loop == Thread.currentThread()) {
         long start = System.currentTimeMillis();
         synchronized(this.lock) {
            if(this.isReady()) {
               if(this.heldKey != 0) {
                  this.screen.onKeyHeld(new int[]{this.heldKey});
                  // A press released before this tick still gets one onKeyHeld call, and then the
                  // key is cleared.
                  if(this.keyUp) {
                     this.heldKey = 0;
                  }
               }

               // onKeyHeld may have asked for a switch, in which case the screen being left is not
               // ticked.
               if(!this.switching) {
                  this.screen.tick();
               }
            }
         }

         // Called without the lock, since paint takes it; serviceRepaints waits until the paint
         // has run, so a frame is drawn before switches and events are handled.
         this.repaint();
         this.serviceRepaints();
         synchronized(this.lock) {
            this.switchScreen();

            // Delivery stops as soon as an event starts a switch or a load, and the rest stay
            // queued for a later frame on the new screen.
            while(!this.paused && !this.loading && !this.switching && this.events.size() > 0) {
               Event event = (Event)this.events.elementAt(0);
               this.events.removeElementAt(0);
               if(event.type == 2) {
                  this.onMessage(event);
               } else {
                  this.onAction(event);
               }

               // Applies any switch the event asked for before the next event is read.
               this.switchScreen();
            }
         }

         try {
            // Keeps each pass near frameTime ms: a pass that took 15 ms sleeps 35, and one that
            // overran sleeps 1.
            Thread.sleep(Math.max(1L, Button.frameTime - (System.currentTimeMillis() - start)));
         } catch (InterruptedException ignored) {
         }
      }

   }

   protected final void paint(Graphics graphics) {
      synchronized(this.lock) {
         if(this.screen != null) {
            // While loading, the screen is cleared to black every frame and paintTitle draws over
            // it.
            if(this.loading) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
               this.paintTitle(graphics, this.screen.loadProgress);
            } else {
               this.screen.paint(graphics);
            }
         }
      }

   }

   /**
    * A press goes to onMenuKey and onGameKey, a soft key (-6 left, -7 right) that has a label
    * also to onCommand with it. The loop then calls onKeyHeld once a tick until the release;
    * a press that is already released gets one such call.
    */
   protected final void keyPressed(int keyCode) {
      synchronized(this.lock) {
         if(this.isReady()) {
            int[] keys = new int[]{keyCode};
            // Recorded before the handlers, so the loop begins its onKeyHeld calls on the next
            // tick.
            this.heldKey = keyCode;
            this.keyUp = false;
            this.screen.onMenuKey(keys);
            // Each later handler runs only if an earlier one did not request a switch.
            if(!this.switching) {
               this.screen.onGameKey(keys);
            }

            String command = keyCode == -6 ? this.screen.leftCommand : keyCode == -7 ? this.screen.rightCommand : null;
            if(!this.switching && command != null) {
               this.screen.onCommand(keyCode, command);
            }
         }
      }

   }

   protected final void keyReleased(int keyCode) {
      synchronized(this.lock) {
         // Only the release of the held key counts; releasing any other key is ignored.
         if(keyCode == this.heldKey) {
            this.keyUp = true;
         }
      }

   }

   protected final void showNotify() {
      this.resume();
   }

   protected final void hideNotify() {
      this.suspend();
   }

   /**
    * Stops ticking and pauses the current screen.
    */
   public void suspend() {
      synchronized(this.lock) {
         if(!this.paused) {
            this.paused = true;
            // A screen that is still loading is not paused, and resume skips it the same way.
            if(this.screen != null && !this.loading) {
               this.screen.pause();
            }
         }
      }

   }

   /**
    * Resumes the current screen after suspend and starts the loop on the first call.
    */
   public final void resume() {
      synchronized(this.lock) {
         if(this.paused) {
            this.paused = false;
            if(this.screen != null && !this.loading) {
               this.screen.resume();
            }
         }

         // The first resume, from showNotify, starts the loop; later calls only unpause.
         if(this.loop == null) {
            this.loop = new Thread(this);
            this.loop.start();
         }
      }

   }

   /**
    * Ends the loop.
    */
   public final void stop() {
      synchronized(this.lock) {
         // The loop finishes its current pass and then exits.
         this.loop = null;
      }
   }

   /**
    * Registers the font's extra characters. The glyph table holds '!'..'~' in its first 94
    * rows; chars[i] has its glyph in row 94 + i when the table is that long.
    */
   public final void setCharMap(String[] chars, int glyphCount) {
      this.charMap = chars;
      this.glyphCount = glyphCount;
   }

   /**
    * Turns archive text into font text: each extra character with a glyph becomes the code
    * of its row ('~' + 1 + i), so BitmapFont draws it from the sheet. Others are kept for the
    * system font.
    */
   public final String decodeText(String text) {
      // Stops once the glyph rows run out: with glyphCount 96 only chars[0] and chars[1] are
      // mapped, to 127 and 128. Only the first char of each entry is used, and setCharMap must
      // have run first.
      for(int index = 0; index < this.charMap.length && 94 + index < this.glyphCount; ++index) {
         text = text.replace(this.charMap[index].charAt(0), (char)(127 + index));
      }

      return text;
   }
}
