/*
 * Drives the real menu of the game running in the emulator with simulated key presses, then reads
 * private fields of GameScreen and AppContext through reflection. All tests share the canvas and
 * the menu captured in start. choose counts items from the top, so it needs the cursor on row 0,
 * which backToMenu restores after every test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu of the running game: each item sends its command to the screen it opens, the options
 * page saves what it changes, and the ladder shows a ranked result.
 */
public class GameScreenTest {
   private static GameCanvas c;
   private static BaseScreen menu;

   @BeforeClass
   public static void start() throws Exception {
      c = Emulator.start();
      menu = Emulator.screen();
      assertTrue(menu instanceof GameScreen);
   }

   @After
   public void backToMenu() throws Exception {
      // A test may leave a match or a sub-page showing; showing the menu directly does not depend
      // on how that screen leaves.
      if (Emulator.screen() != menu) {
         c.showScreen(menu);
         Emulator.settle();
      }
      // "a" is what a finished match sends: the main menu again, cursor on the first item.
      c.postEvent(Event.create(GameCanvas.resultMessage, new byte[][]{"a".getBytes()}));
      Emulator.settle();
      // page is a private byte field of GameScreen, and 0 is the main page.
      assertEquals(0, page(menu));
      assertEquals(0, c.hud.cursor);
   }

   private static Object field(Object o, Class type, String name) throws Exception {
      // getDeclaredField searches only the class it is given, so callers pass the class that
      // declares the field, not a subclass.
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   private static int page(BaseScreen s) throws Exception {
      return ((Byte) field(s, GameScreen.class, "page")).intValue();
   }

   // Moves the cursor down to the item and presses fire.
   private static BaseScreen choose(int item) throws Exception {
      // Each -2 moves the cursor down one row from wherever it is.
      for (int i = 0; i < item; i++) {
         Emulator.press(-2);
      }
      Emulator.press(-5);
      return Emulator.screen();
   }

   private static boolean flag(BaseScreen s, String name) throws Exception {
      return ((Boolean) field(s, AppContext.class, name)).booleanValue();
   }

   private static int num(BaseScreen s, String name) throws Exception {
      return ((Number) field(s, AppContext.class, name)).intValue();
   }

   @Test
   public void matchItemStartsAMatchAtTheSetDifficulty() throws Exception {
      // Item 1 of the main menu. quickMatch and ladderRun are static flags that the choice sets.
      BaseScreen s = choose(1);
      assertTrue(s instanceof AppContext);
      assertTrue(GameCanvas.quickMatch);
      assertFalse(GameCanvas.ladderRun);
      assertFalse(flag(s, "isSparring") || flag(s, "isHintSession"));
      assertSame(menu, s.returnScreen);
   }

   @Test
   public void tutorialItemStartsTheHintSession() throws Exception {
      BaseScreen s = choose(4);
      assertTrue(s instanceof AppContext);
      assertTrue(flag(s, "isHintSession"));
      assertFalse(GameCanvas.quickMatch);
   }

   @Test
   public void trainingItemsOpenTheMiniGamesAndTheBout() throws Exception {
      for (int mode = 0; mode < 4; mode++) {
         // Item 3 switches the menu itself to page 6. Modes 0 to 2 there open RhythmGame and mode
         // 3 opens the sparring bout.
         choose(3);
         assertEquals(6, page(menu));
         BaseScreen s = choose(mode);
         if (mode < 3) {
            assertTrue(s instanceof RhythmGame);
            assertEquals(mode, ((Integer) field(s, RhythmGame.class, "mode")).intValue());
         } else {
            assertTrue(s instanceof AppContext);
            assertTrue(flag(s, "isSparring"));
         }
         // Training pays into the ladder run.
         assertTrue(GameCanvas.ladderRun);
         // Called in the loop so each mode starts from the main menu with the cursor on 0; the
         // @After method runs once more afterwards.
         backToMenu();
      }
   }

   @Test
   public void pauseMenuStopsTheClockAndBackResumesTheRound() throws Exception {
      AppContext s = (AppContext) choose(1);
      assertTrue(Emulator.skipIntro(s));
      Board player = ((Board[]) field(s, AppContext.class, "boards"))[0];
      Timer clock = (Timer) field(s, AppContext.class, "timer");
      int round = num(s, "roundIndex");
      // A jab played out, then Menu: the clock stands and the jab is not thrown again
      Emulator.press(53);
      Emulator.await(() -> player.sprites.currentAnim == 30000);
      Emulator.press(-6);
      assertTrue(flag(s, "paused"));
      // Two readings 300 ms apart must be equal, so the pause holds the Timer.
      long left = clock.getRemaining();
      Thread.sleep(300);
      assertEquals(left, clock.getRemaining());
      // The earlier jab press must not be replayed through the pause.
      assertTrue(player.sprites.currentAnim != 2021);
      // Back plays on in the same round; Menu and Quit leave for the main menu
      Emulator.press(-7);
      assertTrue(s.isPlaying());
      assertEquals(round, num(s, "roundIndex"));
      // After Back the clock runs again, so the remaining time falls below the paused value.
      assertTrue(Emulator.await(() -> clock.getRemaining() < left));
      Emulator.press(-6);
      Emulator.press(-6);
      assertSame(menu, Emulator.screen());
   }

   @Test
   public void customMatchPlaysTheChosenMinutesRoundsDifficultyAndArena() throws Exception {
      choose(2);
      // From 1 minute, 1 round, easy and the first arena: left to 5 minutes, right to 3 rounds,
      // left to hard, right to the second arena; then the last row starts the match.
      int[] keys = {-3, -2, -4, -2, -3, -2, -4};
      // A change on the current row with -3 or -4 alternates with a -2 move down.
      for (int i = 0; i < keys.length; i++) {
         Emulator.press(keys[i]);
      }
      // One more move down reaches the last row, and fire starts the match.
      BaseScreen s = choose(1);
      assertTrue(s instanceof AppContext);
      // 300 seconds is the chosen 5 minutes; difficultyLevel and levelIndex count from 0.
      assertEquals(300, num(s, "roundSeconds"));
      assertEquals(3, num(s, "roundCount"));
      assertEquals(2, num(s, "difficultyLevel"));
      assertEquals(1, num(s, "levelIndex"));
   }

   @Test
   public void sparringPaysItsStatPoints() throws Exception {
      choose(3);
      BaseScreen s = choose(3);
      // Copied before the bout so the gain can be compared; playerId - 100 selects the player's
      // row.
      int[] stats = GameData.fighterStats[GameData.playerId - 100].clone();
      // OK on the intro; once the bout is on, the computer goes down as punches would fell it.
      Emulator.press(-7);
      assertTrue(Emulator.await(((AppContext) s)::isPlaying));
      ((Board[]) field(s, AppContext.class, "boards"))[1].health = 0;
      assertTrue(Emulator.await(() -> num(s, "state") == 23));
      Emulator.press(-7);
      assertSame(menu, Emulator.screen());
      // A point for each of the six stats, as the player landed no more punches than the computer.
      for (int i = 1; i <= 6; i++) {
         // Each stat gains one point up to 100, so 99 becomes 100 and 100 stays 100; index 0 is
         // not checked.
         assertEquals(Math.min(100, stats[i] + 1), GameData.fighterStats[GameData.playerId - 100][i]);
      }
   }

   @Test
   public void optionsItemOpensTheOptionsPageThatSavesAtOnce() throws Exception {
      // Item 5 opens a separate GameScreen on page 1 instead of changing the menu's own page.
      BaseScreen s = choose(5);
      assertTrue(s instanceof GameScreen && s != menu);
      assertEquals(1, page(s));
      boolean muted = c.muted;
      // Row 1 is the sound switch.
      choose(1);
      assertEquals(!muted, c.muted);
      // Clearing the field and reloading the settings shows the toggle was stored, not only kept
      // in memory.
      c.muted = muted;
      c.loadSettings();
      assertEquals(!muted, c.muted);
      // Back to the menu with the right soft key, and the sound as it was.
      choose(0);
      Emulator.press(-7);
      assertSame(menu, Emulator.screen());
      assertEquals(muted, c.muted);
   }

   @Test
   public void optionsChooseTheBoxerAndTheChoiceIsStored() throws Exception {
      choose(5);
      // Row 5 steps to the other boxer, who starts a new run on the ladder's last row.
      choose(5);
      assertEquals(101, GameData.playerId);
      assertEquals(101, c.ladderRows[c.ladderRows.length - 1][0]);
      // Resetting the field and reloading shows the choice was stored.
      GameData.playerId = 100;
      c.loadPlayerId();
      assertEquals(101, GameData.playerId);
      // Fire on the same row steps back to boxer 100, leaving the default for later tests.
      Emulator.press(-5);
      assertEquals(100, GameData.playerId);
   }

   @Test
   public void ladderItemOpensTheLadderAndStartsARankedMatch() throws Exception {
      BaseScreen s = choose(0);
      assertTrue(s instanceof GameScreen && s != menu);
      assertEquals(2, page(s));
      // The player's ladder row must be above 0 so that a row above exists to challenge; the
      // cursor starts on the player's row.
      int row = c.currentRowIndex();
      assertTrue(row > 0);
      assertEquals(row, c.hud.cursor);
      // The row above the player is a challenge; its cost is the stake.
      int id = c.ladderRows[row - 1][0];
      int cost = c.challengeCost(id);
      // -1 moves the cursor up to the challenged row, and fire starts the match with the ladder
      // page as returnScreen.
      Emulator.press(-1);
      Emulator.press(-5);
      assertTrue(Emulator.screen() instanceof AppContext);
      assertSame(s, Emulator.screen().returnScreen);
      assertTrue(GameCanvas.ladderRun);
      assertEquals(id, GameData.opponentId);
      assertEquals(cost, c.stake);
   }

   @Test
   public void rankedResultShowsTheNewStanding() throws Exception {
      BaseScreen s = choose(0);
      int row = c.currentRowIndex();
      c.stake = 0;
      // The player beats the row above, as AppContext records a won ranked match.
      c.applyMove(GameData.playerId, 100, c.ladderRows[row - 1][0], 100);
      assertEquals(row - 1, c.currentRowIndex());
      // The result parts "aq" and "6" bring back the ladder page with the cursor on the player's
      // new row.
      c.postEvent(Event.create(GameCanvas.resultMessage, new byte[][]{"aq".getBytes(), "6".getBytes()}));
      Emulator.settle();
      assertSame(s, Emulator.screen());
      assertEquals(2, page(s));
      assertEquals(row - 1, c.hud.cursor);
      // Undoes the ladder change so later tests see the standing they expect.
      c.resetGame();
   }
}
