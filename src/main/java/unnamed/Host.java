/*
 * Connects the MIDlet life cycle to one GameCanvas. startApp runs again after every pause, so the
 * canvas is built and made current only on the first call, and each later call just resumes it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the one GameCanvas, makes it current and passes the life-cycle calls on.
 */
public final class Host extends MIDlet {
   private GameCanvas canvas;

   public final void startApp() {
      if(this.canvas == null) {
         this.canvas = new GameCanvas(0, this);
         Display.getDisplay(this).setCurrent(this.canvas);
      }

      this.canvas.resume();
   }

   public final void pauseApp() {
      this.canvas.suspend();
   }

   public final void destroyApp(boolean unconditional) {
      this.canvas.stop();
   }
}
