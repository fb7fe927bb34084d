/*
 * Base for the screens the Callback shows. It holds the canvas, the soft-key labels, the load
 * progress and the screen to go back to. Subclasses supply loading, per-tick work, drawing,
 * teardown and the four input hooks. pause and resume do nothing unless overridden. Only the
 * canvas argument of the constructor is stored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One screen shown by the Callback. setUp loads it on its own thread while the loading view
 * shows loadProgress (0 to 100); after that it gets tick, paint and the key hooks until destroy.
 * leftCommand and rightCommand are the soft-key labels, null for none.
 */
public abstract class BaseScreen {
   public Callback canvas;
   public String leftCommand;
   public String rightCommand;
   public int loadProgress;
   /**
    * The screen that was current when this one was pushed.
    */
   public BaseScreen returnScreen;

   public BaseScreen(String id, String title, String resource, Callback canvas) {
      this.canvas = canvas;
   }

   /**
    * Either label may be null.
    */
   public final void setSoftKeys(String left, String right) {
      this.leftCommand = left;
      this.rightCommand = right;
   }

   /**
    * The application was interrupted.
    */
   public void pause() {
   }

   /**
    * The application is back after pause.
    */
   public void resume() {
   }

   public abstract void setUp();

   public abstract void tick();

   public abstract void paint(Graphics graphics);

   public abstract void destroy();

   /**
    * A key press, for menus and selection.
    */
   public abstract void onMenuKey(int[] keys);

   /**
    * The same key press, for the game action.
    */
   public abstract void onGameKey(int[] keys);

   /**
    * Called once per tick while the key stays down.
    */
   public abstract void onKeyHeld(int[] keys);

   /**
    * A soft key: -6 with leftCommand or -7 with rightCommand.
    */
   public abstract void onCommand(int key, String label);

   public abstract void onMessage(Event event);

   public abstract void resumePlay();
}
