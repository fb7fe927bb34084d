package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class EngineTest {

   /**
    * Logs what the engine calls; the right soft key "back" leaves the way the game's screens do.
    */
   static final class Probe extends BaseScreen {
      private final String name;
      private final Vector log;
      /**
       * Set by destroy and cleared by setUp, so any tick or paint logged while it is true shows
       * the engine still driving a screen it has already torn down.
       */
      private boolean gone;
      // Ticks so far, and per onKeyHeld the ticks before it
      private volatile int ticks;
      /**
       * Holds the tick count at each onKeyHeld call; the held-key test checks that consecutive
       * entries differ by exactly one.
       */
      private final Vector moveTicks = new Vector();

      Probe(String name, Vector log, Callback canvas) {
         super(name, null, null, canvas);
         this.name = name;
         this.log = log;
      }

      private void log(String entry) {
         this.log.addElement(this.name + " " + entry);
      }

      public void setUp() {
         this.gone = false;
         this.log("setUp");
         // Only the second soft key gets a label; the held-key test relies on the unlabelled one,
         // key -6, reaching no onCommand.
         this.setSoftKeys(null, "back");
      }

      public void tick() {
         this.ticks++;
         if (this.gone) {
            this.log("tick after destroy");
         }
      }

      public void paint(Graphics graphics) {
         if (this.gone) {
            this.log("paint after destroy");
         }
      }

      public void destroy() {
         this.gone = true;
         this.log("destroy");
      }

      public void onMenuKey(int[] keys) {
         this.log("onMenuKey " + keys[0]);
      }

      public void onGameKey(int[] keys) {
         this.log("onGameKey " + keys[0]);
      }

      public void onKeyHeld(int[] keys) {
         this.log("onKeyHeld " + keys[0]);
         this.moveTicks.addElement(new Integer(this.ticks));
      }

      public void onCommand(int key, String label) {
         this.log("onCommand " + key + " " + label);
         if ("back".equals(label)) {
            // The message is posted before the switch, yet the expected log shows onMessage after
            // the return screen's setUp, so the message reaches the return screen only once the
            // switch is done.
            this.canvas.postEvent(Event.create(GameCanvas.resultMessage, new byte[][]{"aa".getBytes()}));
            // pushScreen set returnScreen to the screen underneath, so leaving goes back exactly
            // one level.
            this.canvas.showScreen(this.returnScreen);
            this.log("left");
         }
      }

      public void onMessage(Event event) {
         this.log("onMessage " + event.readString());
      }

      public void resumePlay() {
      }
   }

   /**
    * Counts only exact matches, so counting "p onKeyHeld 53" ignores held calls for other keys.
    */
   private static int count(Vector log, String entry) {
      int count = 0;
      for (int i = 0; i < log.size(); i++) {
         count += entry.equals(log.elementAt(i)) ? 1 : 0;
      }
      return count;
   }

   @Test
   public void hostStartsGameCanvasAndSetsUpTheMenu() throws Exception {
      GameCanvas canvas = Emulator.start();
      assertEquals(240, canvas.getWidth());
      assertEquals(320, canvas.getHeight());
      assertTrue(Emulator.screen() instanceof GameScreen);
      assertNull(Emulator.screen().returnScreen);
   }

   @Test
   public void leavingDestroysAfterTheCallbackThenSetsUpTheReturnScreenBeforeTheMessage() throws Exception {
      GameCanvas canvas = Emulator.start();
      BaseScreen menu = Emulator.screen();
      Vector log = new Vector();
      Probe first = new Probe("a", log, canvas);
      Probe second = new Probe("b", log, canvas);
      // Settling after each push lets that screen's setUp run before the next push; the assertSame
      // checks below show that pushScreen records the previous current screen as returnScreen.
      canvas.pushScreen(first, false);
      Emulator.settle();
      canvas.pushScreen(second, false);
      Emulator.settle();
      assertSame(menu, first.returnScreen);
      assertSame(first, second.returnScreen);

      Emulator.press(-7);
      // A key goes to onMenuKey and onGameKey before onCommand. The callback finishes ("left")
      // before destroy runs, and screen a is set up again before it receives the "aa" message.
      assertEquals("[a setUp, b setUp, b onMenuKey -7, b onGameKey -7, b onCommand -7 back, b left, b destroy,"
            + " a setUp, a onMessage aa]", log.toString());
      assertSame(first, Emulator.screen());
      // Restores the shared menu so later tests start from it.
      canvas.showScreen(menu);
      Emulator.settle();
      assertSame(menu, Emulator.screen());
   }

   @Test
   public void aHeldKeyReachesOnPointerMoveOncePerTickUntilReleased() throws Exception {
      GameCanvas canvas = Emulator.start();
      BaseScreen menu = Emulator.screen();
      Vector log = new Vector();
      Probe probe = new Probe("p", log, canvas);
      canvas.pushScreen(probe, false);
      Emulator.settle();

      // A soft key without a label reaches no onCommand
      Emulator.press(-6);
      // Even a press released at once produces one onKeyHeld call.
      assertEquals("[p setUp, p onMenuKey -6, p onGameKey -6, p onKeyHeld -6]", log.toString());
      canvas.keyPressed(53);
      // 53 is the standard MIDP code for the 5 key. It is held without release, so onKeyHeld
      // repeats; waiting for four calls gives at least three intervals to check.
      assertTrue(Emulator.await(() -> count(log, "p onKeyHeld 53") >= 4));
      canvas.keyReleased(53);
      Emulator.settle();
      int held = count(log, "p onKeyHeld 53");
      // One call in each tick, none skipped, and none in the ticks after the release
      int first = ((Integer) probe.moveTicks.elementAt(1)).intValue();
      for (int i = 1; i < held; i++) {
         assertEquals(first + i, ((Integer) probe.moveTicks.elementAt(1 + i)).intValue());
      }
      // After the release, four more ticks must pass without another onKeyHeld, which shows the
      // repeat has stopped.
      int released = probe.ticks;
      assertTrue(Emulator.await(() -> probe.ticks >= released + 4));
      assertEquals(held, count(log, "p onKeyHeld 53"));
      canvas.showScreen(menu);
      Emulator.settle();
   }

   @Test
   public void eventPartsReadBackInOrderAndReadingPastTheLastThrows() {
      // readInt turns the text parts "12" and "-3" into numbers, and reads go through the parts in
      // the order they were given.
      Event event = Event.create("x", new byte[][]{"aq".getBytes(), "12".getBytes(), "-3".getBytes()});
      assertEquals(2, event.type);
      assertEquals("x", event.command);
      assertEquals("aq", event.readString());
      assertEquals(12, event.readInt());
      assertEquals(-3, event.readInt());
      assertThrows(event);
      // A missing record throws too.
      assertThrows(new Event(2, "", null, null));
   }

   /**
    * Passes only when readInt throws an unchecked exception; a returned value fails the test.
    */
   private static void assertThrows(Event event) {
      try {
         event.readInt();
      } catch (RuntimeException expected) {
         return;
      }
      fail("readInt past the data did not throw");
   }

   @Test
   public void timerStartsPausedCountsDownWhileRunningAndStopsAtZero() throws Exception {
      // A new Timer is paused, so the 50 ms sleep must not lower it.
      Timer timer = Timer.create(1000L);
      Thread.sleep(50);
      assertEquals(1000L, timer.getRemaining());
      long start = System.currentTimeMillis();
      timer.resume();
      // A second resume must not restart the running period or count it twice.
      timer.resume();
      assertTrue(Emulator.await(() -> timer.getRemaining() <= 910L));
      timer.pause();
      long left = timer.getRemaining();
      // It counted no faster than the clock
      assertTrue("left " + left, left <= 910L && left >= 1000L - (System.currentTimeMillis() - start));
      // A second pause must keep the value frozen, as the following 50 ms sleep checks.
      timer.pause();
      Thread.sleep(50);
      assertEquals(left, timer.getRemaining());

      Timer shortTimer = Timer.create(30L);
      shortTimer.resume();
      // A short timer stops at exactly 0 and does not go below it; a zero-length timer reads 0 at
      // once.
      assertTrue(Emulator.await(() -> shortTimer.getRemaining() == 0L));
      assertEquals(0L, Timer.create(0L).getRemaining());
   }

   @Test
   public void storageValuesSurviveReopeningAndMissingKeysReadAsAbsent() throws Exception {
      // Started so that Storage has the emulator's in-memory record store to work with.
      Emulator.start();
      Storage storage = Storage.open((byte) 7);
      storage.writeInt("k", -5);
      storage.writeBytes("m", new byte[]{1, 2, 3});
      storage.flush();
      // Overwriting k after the first flush checks that the second flush replaces the stored
      // value; the reopened store must read 101, not -5.
      storage.writeInt("k", 101);
      storage.flush();

      Storage reopened = Storage.open((byte) 7);
      assertEquals(101, reopened.readInt("k"));
      assertArrayEquals(new byte[]{1, 2, 3}, reopened.readBytes("m", false));
      // A missing key reads as Integer.MIN_VALUE from readInt and as null from readBytes.
      assertEquals(Integer.MIN_VALUE, reopened.readInt("absent"));
      assertNull(reopened.readBytes("absent", false));
   }
}
