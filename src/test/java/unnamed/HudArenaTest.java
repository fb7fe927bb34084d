/*
 * Tests the arena's Scroller camera and the HudRenderer's text box and timer without a running
 * match, building the arena and boards directly and painting into a Recorder. In every camera
 * case, getX, the view's centre in field coordinates, is 120 more than getOffsetX, its left edge,
 * which is half the 240-pixel screen. The HUD is built through its non-public constructor by
 * reflection, using the game's font and a width of 240.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The arena camera and the HUD's text box and round timer, on the canvas of the running game
 * (240 x 320, a 720-wide field).
 */
public class HudArenaTest {
   private static GameCanvas c;

   @BeforeClass
   public static void start() throws Exception {
      c = Emulator.start();
   }

   private static LevelMenu arena() {
      // The AppContext is never pushed onto the canvas; it only exists to construct the LevelMenu.
      return new LevelMenu(new AppContext("t", null, null, c, null, null, (byte)0, (byte)1, 60, (byte)0, false, false), (byte)0, 0);
   }

   private static Board fighter(int x) {
      Board board = new Board(c, true, (byte)0, (byte)0, false);
      board.setPosition(x, 200);
      return board;
   }

   private static HudRenderer hud() throws Exception {
      // The constructor is not public, so it is made accessible; int.class matches its primitive
      // int parameter.
      Constructor k = HudRenderer.class.getDeclaredConstructor(new Class[]{BitmapFont.class, int.class});
      k.setAccessible(true);
      HudRenderer hud = (HudRenderer)k.newInstance(new Object[]{c.font, Integer.valueOf(240)});
      // Loads the images the HUD's paint calls draw from.
      hud.loadSprites();
      return hud;
   }

   /** Records source and target {sx, sy, x, y} of every drawRegion call. */
   private static class Recorder extends Graphics {
      final Vector calls = new Vector();

      public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
         // Only source and target points are kept; size, transform and anchor are dropped, so
         // tests compare frames and positions only.
         this.calls.addElement(new int[]{sx, sy, x, y});
      }

      public void drawString(String text, int x, int y, int anchor) {
      }
   }

   private static int settle(Scroller camera) {
      // At most 40 updates, and the assertion fails if the camera is still moving after them, so a
      // slow ease cannot loop forever.
      for (int i = 0; i < 40 && !camera.isSettled(); i++) {
         camera.update();
      }
      assertTrue(camera.isSettled());
      return camera.getX();
   }

   @Test
   public void cameraStopsAtBothFieldEnds() {
      Scroller camera = arena().scroller;
      // It starts on the middle page.
      assertEquals(360, camera.getX());
      // 360 - 120.
      assertEquals(240, camera.getOffsetX());
      camera.setOffset(-30, 0);
      // With offset -30, a fighter at 700 would need centre 790 (700 - 30 + 120); it is clamped to
      // 600, so the view's right edge is 720. At -100 the centre is clamped to 120.
      camera.follow(fighter(700), true);
      assertEquals(600, camera.getX());
      assertEquals(480, camera.getOffsetX());
      camera.follow(fighter(-100), true);
      assertEquals(120, camera.getX());
      assertEquals(0, camera.getOffsetX());
      // A shake at the end of the field does not show past it.
      camera.shake(4, 6, Scroller.FROM_RIGHT);
      // Whichever way the shake pushes, the offset must stay at 0 or more.
      for (int i = 0; i < 5; i++) {
         camera.update();
         assertTrue(camera.getOffsetX() >= 0);
      }
   }

   @Test
   public void cameraEasesOntoTheFollowedFighterAndPansToTheLeftEnd() {
      LevelMenu arena = arena();
      Scroller camera = arena.scroller;
      camera.setOffset(-30, 0);
      Board board = fighter(180);
      camera.setFocus(board.focusPoint());
      camera.follow(board, true);
      // The fighter's left edge stands 30 px into the view.
      assertEquals(270, camera.getX());
      board.setPosition(300, board.y);
      camera.follow(board, false);
      // One update moves the centre only part way from 270 toward 390, which is 300 - 30 + 120.
      camera.update();
      assertFalse(camera.isSettled());
      int x = camera.getX();
      assertTrue(x > 270 && x < 390);
      assertEquals(390, settle(camera));
      // Painting the fighters places them on screen and leaves their field position alone.
      arena.addFighter(board);
      // Painting twice would show any shift that painting makes to the field position.
      arena.drawFighters(new Recorder());
      arena.drawFighters(new Recorder());
      assertEquals(300, board.x);
      // getX is the screen position: field x 300 minus the view's left edge 270 gives 30.
      assertEquals(30, board.getX());
      // The opening pan wins over the follow and ends exactly on the field's left end.
      camera.moveTo(new int[]{120, board.y});
      assertEquals(120, settle(camera));
      assertEquals(0, camera.getOffsetX());
   }

   @Test
   public void shakeSwingsFromTheGivenSideAndEndsWhereItStarted() {
      Scroller camera = arena().scroller;
      camera.setOffset(-30, 0);
      // The centre starts at 390, which is 300 - 30 + 120.
      camera.follow(fighter(300), true);
      int[] xs = new int[5];
      for (int i = 0; i < xs.length; i++) {
         // Called again while it runs, as on consecutive hard punches, it does not start over.
         if (i < 2) {
            camera.shake(4, 6, Scroller.FROM_LEFT);
         }
         camera.update();
         xs[i] = camera.getX();
         // The view's edge moves with its centre, so hit effects stay on the fighters.
         assertEquals(120, camera.getX() - camera.getOffsetX());
      }
      // The centre swings by 6 either side of 390, +6 first for FROM_LEFT, and returns to 390; the
      // second shake call did not restart the sequence.
      assertArrayEquals(new int[]{396, 384, 396, 384, 390}, xs);
      assertTrue(camera.isSettled());
   }

   /** "^" when the up arrow shows, "v" when the down arrow shows. */
   private static String arrows(HudRenderer hud) {
      Recorder g = new Recorder();
      hud.paintItems(g, true);
      String up = "", down = "";
      for (int i = 0; i < g.calls.size(); i++) {
         int[] call = (int[])g.calls.elementAt(i);
         // Only draws at y 300, the arrow anchor, are arrows; one at x 200 is the down arrow and
         // one at any other x is the up arrow.
         if (call[3] == 300) {
            if (call[2] == 200) {
               down = "v";
            } else {
               up = "^";
            }
         }
      }
      return up + down;
   }

   private static void press(HudRenderer hud, int key, int times) {
      for (int i = 0; i < times; i++) {
         hud.moveCursor(new int[]{key});
      }
   }

   @Test
   public void wrappedTextScrollsWithinItsLines() throws Exception {
      HudRenderer hud = hud();
      // One text row in pixels, so row * 2 makes a box two lines tall.
      int row = c.font.getHeight() + hud.lineSpacing;
      // Five lines in a box two rows high, scroll arrows anchored at (200, 300).
      hud.setWrappedText("1\n2\n3\n4\n5", new int[]{0, 0, 200, row * 2}, new int[]{200, 300}, false);
      assertEquals("v", arrows(hud));
      press(hud, -1, 2);
      assertEquals("v", arrows(hud));
      press(hud, -2, 2);
      assertEquals("^v", arrows(hud));
      press(hud, -2, 1);
      assertEquals("^", arrows(hud));
      press(hud, -2, 4);
      assertEquals("^", arrows(hud));
      press(hud, -1, 3);
      assertEquals("v", arrows(hud));
      // A text that fits has nothing to scroll.
      hud.setWrappedText("1\n2", new int[]{0, 0, 200, row * 2}, new int[]{200, 300}, false);
      press(hud, -2, 1);
      assertEquals("", arrows(hud));
   }

   @Test
   public void pagedTextStartsAtTheTopAfterAScrolledText() throws Exception {
      HudRenderer hud = hud();
      int row = c.font.getHeight() + hud.lineSpacing;
      int[] box = {0, 0, 200, row * 4}, highlight = {200, row}, anchor = {200, 300};
      // Pages of 2, 3 and 2 lines in four rows, scrolled down to the last page.
      String[] pages = {"1\n2", "3\n4\n5", "6\n7"};
      // Seven lines in four rows; two downs reach the last page, where the down arrow is gone.
      hud.setPagedText(pages, box, highlight, anchor, false);
      assertEquals("v", arrows(hud));
      press(hud, -2, 2);
      assertEquals("^", arrows(hud));
      // A new text starts at its top, and one that fits shows every line.
      hud.setPagedText(pages, box, highlight, anchor, false);
      assertEquals("v", arrows(hud));
      hud.setPagedText(new String[]{"1", "2\n3"}, box, highlight, anchor, false);
      Recorder g = new Recorder();
      hud.paintItems(g, true);
      // Three one-character lines and no arrows make exactly three drawRegion calls.
      assertEquals(3, g.calls.size());
   }

   /** The timer glyphs drawn: frames 0-4 for digits 0-4, 6-10 for 5-9, 11 for the colon. */
   private static String timer(HudRenderer hud, long millis, int tick) {
      Recorder g = new Recorder();
      hud.drawTimer(g, 1, 0, tick, Timer.create(millis));
      Animation glyphs = hud.getTimerDigits();
      StringBuffer frames = new StringBuffer();
      for (int i = 0; i < g.calls.size(); i++) {
         int[] call = (int[])g.calls.elementAt(i);
         // Frame index from the source cell is row times 6 plus column. For example, source (2 *
         // width, height) is frame 8.
         frames.append(call[1] / glyphs.height * 6 + call[0] / glyphs.width).append(' ');
      }
      return frames.toString().trim();
   }

   @Test
   public void timerShowsMinutesAndSecondsAndBlinksInTheLastFifteen() throws Exception {
      HudRenderer hud = hud();
      // Remaining time rounds up to whole seconds: 59.001 s shows 1:00.
      assertEquals("1 11 0 0", timer(hud, 59001, 0));
      // 75 s is 1:15: frames 1, colon, 1 and 6, which is digit 5.
      assertEquals("1 11 1 6", timer(hud, 75000, 0));
      // 16 s is 0:16, and frame 7 is digit 6.
      assertEquals("0 11 1 7", timer(hud, 16000, 0));
      // From 0:15 down the digits show only on ticks 6 to 9 of every 10; 0:00 stays lit.
      assertEquals("", timer(hud, 15000, 0));
      // Tick 6 lies in 6 to 9, so 0:15 shows.
      assertEquals("0 11 1 6", timer(hud, 15000, 6));
      // 1 ms rounds up to 0:01, which tick 3 hides and tick 9 shows.
      assertEquals("", timer(hud, 1, 3));
      assertEquals("0 11 0 1", timer(hud, 1, 9));
      assertEquals("0 11 0 0", timer(hud, 0, 0));
   }
}
