/*
 * Boots the game once per JVM inside MicroEmulator's Headless runner and gives tests one shared
 * GameCanvas with helpers to drive it. start keeps the canvas in a static field that settle, press
 * and screen all read, so start must run before any of them. settle polls the canvas's switching
 * and loading flags and its event queue. press feeds one key press and release and then settles,
 * so each test step begins with a quiet engine.
 */
package unnamed;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test support: starts the game once per JVM in MicroEmulator's Headless mode (240x320, records
 * in memory, classes from the test class path) and waits for its engine to go idle.
 */
public final class Emulator {
   private static GameCanvas canvas;

   /**
    * Runs Host as the emulator would and returns its canvas once the first screen is set up.
    */
   public static synchronized GameCanvas start() throws Exception {
      if (canvas == null) {
         Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system", "unnamed.Host"});
         // The assignment inside the condition stores the canvas as soon as the display has a
         // current screen; if that first screen is not a GameCanvas, the cast throws
         // ClassCastException.
         await(() -> (canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent()) != null);
      }
      settle();
      return canvas;
   }

   /**
    * Waits until no screen switch, load or event has been pending for a few frames.
    */
   public static void settle() throws InterruptedException {
      // idle counts consecutive quiet checks and drops to 0 after any busy one, so at least four
      // quiet 20 ms checks in a row are needed. It gives up after about 1000 polls, roughly 20 s
      // of sleeping.
      for (int wait = 0, idle = 0; idle < 4; wait++) {
         if (wait > 1000) {
            throw new IllegalStateException("engine still busy");
         }
         Thread.sleep(20);
         idle = canvas.switching || canvas.loading || canvas.events.size() > 0 ? 0 : idle + 1;
      }
   }

   /**
    * Checks the condition every 20 ms until it holds, for at most a minute; returns whether it holds.
    */
   public static boolean await(Callable<Boolean> condition) throws Exception {
      long end = System.currentTimeMillis() + 60000L;
      while (!condition.call().booleanValue()) {
         if (System.currentTimeMillis() > end) {
            return false;
         }
         Thread.sleep(20);
      }
      return true;
   }

   /**
    * Presses fire until the match's intro is passed and the fight is on; returns whether it is.
    */
   public static boolean skipIntro(AppContext match) throws Exception {
      // The condition presses fire only while the intro still runs, so one more press never lands
      // on the fight itself.
      return await(() -> {
         if (!match.isPlaying()) {
            press(-5);
         }
         return match.isPlaying();
      });
   }

   /**
    * A key press and release, then waits for the engine.
    */
   public static void press(int key) throws InterruptedException {
      canvas.keyPressed(key);
      canvas.keyReleased(key);
      settle();
   }

   public static BaseScreen screen() {
      return canvas.screen;
   }
}
