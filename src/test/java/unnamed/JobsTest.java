/*
 * Drives the running game through Emulator to check the training mini-games and the tutorial: each
 * test posts a menu command to the GameCanvas, waits for the new screen, presses keys and polls
 * private fields through reflection until they reach the values it expects. open stores the canvas
 * and the starting screen in static fields, and the @After method needs both to press back out and
 * to check it returned, so every test must go through open first. Field reads go through num,
 * which turns booleans into 0 or 1 so that one await helper can wait on flags as well as counters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/**
 * The training mini-games and the gym tutorial as the menu commands start them: after the intro,
 * the keys their hints name make them react.
 */
public class JobsTest {
   /**
    * Set anew by every open call; leave posts the result event to it after each test.
    */
   private static GameCanvas c;
   /**
    * The screen shown before the command, used to prove the command opened another one and that
    * leave came back to it.
    */
   private static BaseScreen home;

   /**
    * type must be the class that declares the field, not a subclass, since getDeclaredField does
    * not search superclasses; hence the MiniGameScreen and AppContext arguments.
    */
   private static Object get(Object o, Class type, String name) throws Exception {
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   private static void set(Object o, Class type, String name, Object value) throws Exception {
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      f.set(o, value);
   }

   private static int num(Object o, Class type, String name) throws Exception {
      Object v = get(o, type, name);
      // A boolean becomes 1 or 0, so a flag set to true satisfies await(..., 1); any other value
      // must be a Number or the cast throws.
      return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
   }

   // Posts the command as the menu does and returns the screen it opens.
   private static BaseScreen open(String command, byte[] data) throws Exception {
      c = Emulator.start();
      home = Emulator.screen();
      // The command goes through the canvas event queue, and settle lets it be handled before the
      // new screen is compared with home.
      c.postEvent(new Event(1, command, data, null));
      Emulator.settle();
      assertTrue(Emulator.screen() != home);
      return Emulator.screen();
   }

   // Waits for the field to reach at least min.
   private static void await(Object o, Class type, String name, int min) throws Exception {
      // The condition is recomputed on each poll; the result of the wait is not checked here, so
      // callers assert the field again afterwards.
      Emulator.await(() -> num(o, type, name) >= min);
   }

   @After
   public void leave() throws Exception {
      // Menu, then quit, as a player leaves.
      Emulator.press(-6);
      Emulator.press(-6);
      assertTrue(Emulator.screen() == home);
      // The main menu page again, as after a match, for the tests that follow.
      c.postEvent(Event.create(GameCanvas.resultMessage, new byte[][]{"a".getBytes()}));
      Emulator.settle();
   }

   // Starts training mode and passes its intro with FIRE; returns once play has begun.
   private static RhythmGame train(int mode) throws Exception {
      // The mode is sent as its decimal digits in an encoded list of byte arrays, so mode 2
      // becomes the single entry "2".
      RhythmGame g = (RhythmGame) open(GameCanvas.trainingAction, Event.encode(new byte[][]{String.valueOf(mode).getBytes()}));
      Emulator.press(-5);
      // Asserting the wait makes the test fail at once if play never begins, rather than letting
      // later key presses land in the intro.
      assertTrue(Emulator.await(g::isInPlay));
      return g;
   }

   @Test
   public void speedBallScoresAHit() throws Exception {
      RhythmGame g = train(0);
      // The ball waits for the first punch; a jab reaching it scores.
      Emulator.press(53);
      await(g, MiniGameScreen.class, "points", 10);
      assertTrue(num(g, MiniGameScreen.class, "points") >= 10);
      // ballLaunched is a flag read through num, so 1 means the punch released the ball.
      assertEquals(1, num(g, RhythmGame.class, "ballLaunched"));
      // Two missed balls take the one point of gauge to 0 and no further.
      Animator boxer = ((Board) get(g, MiniGameScreen.class, "boxer")).sprites;
      // Each miss is counted as one entry into and one exit from animation 8010, so one long
      // animation cannot be counted twice.
      for (int missed = 0; missed < 2; missed++) {
         Emulator.await(() -> boxer.currentAnim == 8010);
         Emulator.await(() -> boxer.currentAnim != 8010);
      }
      assertEquals(0, num(g, RhythmGame.class, "comboGauge"));
      // The faster ball of a five-hit streak flies on, into the next miss.
      Button ball = g.speedBall;
      Emulator.await(() -> ball.frame >= 5);
      set(g, RhythmGame.class, "ballMode", Byte.valueOf((byte) 1));
      assertTrue(Emulator.await(() -> num(g, RhythmGame.class, "ballMode") == 0));
   }

   @Test
   public void padsCountAPunchOnTheLitPad() throws Exception {
      RhythmGame g = train(1);
      // The unlabelled right soft key leaves the pads' clock alone
      Emulator.press(-7);
      await(g, RhythmGame.class, "rhythmActive", 1);
      assertEquals(1, num(g, RhythmGame.class, "rhythmActive"));
      // Lit pads 51..55 want 1, 5, 3, 0 and 7.
      int pad = num(g, RhythmGame.class, "targetAnim") - 51;
      Emulator.press(new int[]{49, 53, 51, 48, 55}[pad]);
      await(g, RhythmGame.class, "noteHits", 1);
      assertEquals(1, num(g, RhythmGame.class, "noteHits"));
      assertTrue(num(g, MiniGameScreen.class, "points") > 0);
   }

   // Once input opens, taps each shown digit once the boxer stands again; returns the sequence.
   private static byte[] tapShown(RhythmGame g, Animator boxer) throws Exception {
      await(g, RhythmGame.class, "inputOpen", 1);
      assertEquals(1, num(g, RhythmGame.class, "inputOpen"));
      byte[] shown = (byte[]) get(g, RhythmGame.class, "noteSequence");
      byte[] digits = (byte[]) get(g, RhythmGame.class, "sequenceDigits");
      for (int i = 0; i < shown.length; i++) {
         // noteSequence holds indexes into sequenceDigits, and 48 plus a digit is that digit's key
         // code, so digit 4 is pressed as 52.
         Emulator.press(48 + digits[shown[i]]);
         // Waiting for the boxer's one-shot animation to end between taps stops a press from
         // landing while the previous one is still playing.
         Emulator.await(() -> !boxer.playingOnce);
      }
      return shown;
   }

   @Test
   public void memoryClearsTheShownSequenceTappedOneByOne() throws Exception {
      RhythmGame g = train(2);
      Animator boxer = ((Board) get(g, MiniGameScreen.class, "boxer")).sprites;
      byte[] shown = tapShown(g, boxer);
      await(g, RhythmGame.class, "sequencesCleared", 1);
      assertEquals(1, num(g, RhythmGame.class, "sequencesCleared"));
      assertTrue(num(g, MiniGameScreen.class, "points") > 0);
      // A double tap in the pause that follows counts for neither sequence
      Emulator.await(() -> num(g, RhythmGame.class, "inputOpen") == 0 && !boxer.playingOnce);
      Emulator.press(48 + ((byte[]) get(g, RhythmGame.class, "sequenceDigits"))[shown[0]]);
      tapShown(g, boxer);
      // Waiting on the sum lets a failure end the wait as well, and the asserts that follow tell
      // which way the second sequence went.
      Emulator.await(() -> num(g, RhythmGame.class, "sequencesCleared") + num(g, RhythmGame.class, "sequencesFailed") >= 2);
      assertEquals(2, num(g, RhythmGame.class, "sequencesCleared"));
      assertEquals(0, num(g, RhythmGame.class, "sequencesFailed"));
   }

   // Once the hint is up and the player stands, presses the keys; the tutorial must show hint step.
   private static void step(BaseScreen s, int step, int[] keys) throws Exception {
      // boards[0] is taken as the player; no key is pressed until the hint text has finished and
      // the player is back in animation 30000.
      Animator player = ((Board[]) get(s, AppContext.class, "boards"))[0].sprites;
      Emulator.await(() -> num(s, AppContext.class, "textActive") == 0 && player.currentAnim == 30000);
      for (int i = 0; i < keys.length; i++) {
         Emulator.press(keys[i]);
      }
      // textIndex only grows as hints are passed, so calls to step must come in increasing order.
      await(s, AppContext.class, "textIndex", step);
      assertEquals(step, num(s, AppContext.class, "textIndex"));
   }

   @Test
   public void tutorialAdvancesOnTheNamedKeys() throws Exception {
      BaseScreen s = open(GameCanvas.tutorialAction, null);
      step(s, 1, new int[]{-5});
      step(s, 2, new int[]{-5});
      // Right, then again while walking; 6 dashes; left twice; 4 dashes back.
      step(s, 3, new int[]{-4, -4});
      step(s, 4, new int[]{54});
      step(s, 5, new int[]{-3, -3});
      step(s, 6, new int[]{52});
      // The guard steps, from where the dash back left him: walk in with RIGHT, then hold UP
      set(s, AppContext.class, "textIndex", Byte.valueOf((byte) 19));
      Board player = ((Board[]) get(s, AppContext.class, "boards"))[0];
      // keyPressed and keyReleased are called directly so RIGHT is held until canPush(true) turns
      // false and UP is held until hint 20; both are released so no key stays down for the next
      // test.
      c.keyPressed(-4);
      Emulator.await(() -> !player.canPush(true));
      c.keyReleased(-4);
      c.keyPressed(-1);
      await(s, AppContext.class, "textIndex", 20);
      c.keyReleased(-1);
      assertEquals(20, num(s, AppContext.class, "textIndex"));
   }
}
