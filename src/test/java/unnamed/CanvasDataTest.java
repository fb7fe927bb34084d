/*
 * Drives the GameCanvas of one emulated game, shared by all tests. It covers the canvas's save and
 * load pairs, its ladder moves and challenge offers, its unlock picker, its table parsers and the
 * font's wrapping. Each saved field is set, saved, overwritten and loaded back, so the assertions
 * show that the record restores it. start keeps the ladder and tables the game loaded, and restore
 * puts them back after every test and begins a fresh run, because tests replace them with small
 * boards.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameCanvas saves and ladder rules, its table parsers and BitmapFont.wrap, run on the canvas of
 * the game started in MicroEmulator.
 */
public class CanvasDataTest {
   private static GameCanvas c;
   private static int[][] ladderRows;
   private static int[][] stageOpponents;
   private static int[][] rankCosts;

   @BeforeClass
   public static void start() throws Exception {
      c = Emulator.start();
      ladderRows = c.ladderRows;
      stageOpponents = GameData.stageOpponents;
      rankCosts = GameCanvas.rankCosts;
   }

   @After
   public void restore() {
      c.ladderRows = ladderRows;
      GameData.stageOpponents = stageOpponents;
      GameCanvas.rankCosts = rankCosts;
      // The four unlock counts go back to 2 each, their starting value.
      c.unlockTiers = new int[]{2, 2, 2, 2};
      c.difficulty = 1;
      // A new run, saved, for the tests that follow.
      c.setNewRun(true);
      c.resetGame();
   }

   @Test
   public void recordsComeBackInTheirFieldOrder() {
      c.difficulty = 2;
      c.hint = 3;
      c.muted = false;
      c.lastMove = new int[]{1, 2};
      c.saveSettings();
      c.difficulty = 0;
      c.hint = 0;
      c.lastMove = new int[]{-1, 0};
      // Sound is switched off first, so the check below shows that loadSettings turned it back on.
      SoundPlayer.setEnabled(false);
      c.loadSettings();
      assertEquals(2, c.difficulty);
      assertEquals(3, c.hint);
      assertArrayEquals(new int[]{1, 2}, c.lastMove);
      // Unmuted settings switch the sound on.
      assertTrue(new SoundPlayer().isEnabled());

      c.gamesPlayed = 4;
      c.winCounts[0] = 5;
      c.winCounts[1] = 6;
      c.saveStats();
      c.gamesPlayed = 0;
      c.resetCounts();
      c.loadStats();
      assertEquals(4, c.gamesPlayed);
      assertArrayEquals(new int[]{5, 6}, c.winCounts);

      c.ladderRows[0][1] = 77;
      c.currentStage = 2;
      c.money = 1234;
      c.unlockTiers[3] = 3;
      c.saveState();
      c.ladderRows[0][1] = 0;
      c.currentStage = 0;
      c.money = 0;
      c.unlockTiers[3] = 2;
      c.loadState();
      assertEquals(77, c.ladderRows[0][1]);
      assertEquals(2, c.currentStage);
      assertEquals(1234, c.money);
      assertEquals(3, c.unlockTiers[3]);

      GameData.fighterStats[GameData.playerId - 100][0] = 42;
      c.saveFighterStats();
      GameData.fighterStats[GameData.playerId - 100][0] = 0;
      c.loadFighterStats();
      assertEquals(42, GameData.fighterStats[GameData.playerId - 100][0]);

      GameData.playerId = 101;
      c.savePlayerId();
      GameData.playerId = 100;
      c.loadPlayerId();
      assertEquals(101, GameData.playerId);
      // Id 100 is put back in both the field and the save, so later tests and the board helper
      // meet the usual player.
      GameData.playerId = 100;
      c.savePlayerId();
   }

   @Test
   public void shortRecordIsRewrittenFromMemory() {
      c.hint = 7;
      // The settings record is replaced with a single field of "0". The first load takes it as
      // difficulty 0 and, finding the record short, writes the settings from memory. That is why
      // the second load brings back the hint of 7 set beforehand.
      c.saveBytes("m", Event.encode(new byte[][]{"0".getBytes()}));
      c.loadSettings();
      assertEquals(0, c.difficulty);
      c.hint = 1;
      c.loadSettings();
      assertEquals(7, c.hint);
   }

   /**
    * Builds a five-row ladder: row r holds id r + 1 with score 0, except the player's row, which
    * gets the given score. It also sets stage 0, no places climbed, the given money and a stake of
    * 500. Every stage gets the same cost row and four opponents.
    */
   private void board(int playerRow, int score, int money) {
      c.ladderRows = new int[5][];
      for (int row = 0; row < 5; row++) {
         c.ladderRows[row] = new int[]{row + 1, 0};
      }
      c.ladderRows[playerRow] = new int[]{GameData.playerId, score};
      c.currentStage = 0;
      c.placesClimbed = 0;
      c.money = money;
      c.stake = 500;
      GameData.stageOpponents = new int[5][];
      // Row r costs (r + 1) * 100.
      GameCanvas.rankCosts = new int[5][];
      for (int stage = 0; stage < 5; stage++) {
         GameCanvas.rankCosts[stage] = new int[]{500, 400, 300, 200, 100};
         GameData.stageOpponents[stage] = new int[]{14, 13, 12, 11};
      }
   }

   @Test
   public void winnerClimbsAboveTheTargetAndIsPaid() {
      // The player starts on the last row with 1000 money, swaps with the row above, and ends with
      // score 150 and money 1500.
      board(4, 0, 1000);
      c.applyMove(GameData.playerId, 100, 4, 100);
      assertArrayEquals(new int[]{GameData.playerId, 150}, c.ladderRows[3]);
      assertEquals(4, c.ladderRows[4][0]);
      assertEquals(1500, c.money);
   }

   @Test
   public void reachingTheTopStartsTheNextStage() {
      board(1, 0, 1000);
      // Winning from row 1 finishes stage 0: the stage counter moves on and the player is placed
      // on the last row again.
      c.applyMove(GameData.playerId, 100, 1, 100);
      assertEquals(1, c.currentStage);
      assertEquals(0, c.placesClimbed);
      assertEquals(GameData.playerId, c.ladderRows[c.ladderRows.length - 1][0]);
      // Advancing from stage 4 marks everything cleared and wraps the stage back to 0.
      c.currentStage = 4;
      c.advanceStage();
      assertTrue(c.allCleared);
      assertEquals(0, c.currentStage);
   }

   @Test
   public void onlyAffordableRowsAboveAreOffered() {
      // The same board is offered at money 250, 150 and 300, so the changing counts show which row
      // costs the player can pay.
      board(3, 0, 250);
      int[][] hints = c.nearChallenges();
      assertEquals(1, hints.length);
      assertEquals(5, hints[0][0]);
      int[][] options = c.farChallenges();
      assertEquals(2, options.length);
      assertArrayEquals(new int[]{2, 0, -200}, options[0]);
      c.money = 150;
      options = c.farChallenges();
      assertEquals(1, options.length);
      assertEquals(5, options[0][0]);
      c.money = 300;
      hints = c.nearChallenges();
      assertEquals(2, hints.length);
      assertArrayEquals(new int[]{3, 0, -300}, hints[0]);
   }

   @Test
   public void bonusTargetOnRowTwoSkipsTheMissingRow() {
      board(2, 200, 1000);
      c.bonusActive = true;
      // The pick is repeated thirty times, so any target other than 1 or 5 turning up would fail
      // the test.
      for (int i = 0; i < 30; i++) {
         c.pickBonusTarget();
         int target = c.bonusChallenge()[0];
         assertTrue(target == 1 || target == 5);
      }
   }

   @Test
   public void unlockSlotsStopAtTheTableLength() {
      int[][] tableK = GameData.tableK;
      // A three-row table caps each count at 3. Of the counts 3, 3, 2 and 3, only slot 2 can rise,
      // so the first pick takes it and the second finds none.
      GameData.tableK = new int[3][1];
      c.unlockTiers[0] = 3;
      c.unlockTiers[1] = 3;
      c.unlockTiers[2] = 2;
      c.unlockTiers[3] = 3;
      assertEquals(2, c.pickUnlock());
      assertEquals(-1, c.pickUnlock());
      GameData.tableK = tableK;
   }

   @Test
   public void tablesParseWithTheirLeafWidth() {
      // Both tables open with three 16-bit counts of 1 and a leaf length of 2. The leaves are then
      // big-endian shorts (FF FE is -2, 01 2C is 300) or ints (FF FF FF FE is -2, 00 01 00 00 is
      // 65536).
      byte[] shorts = {0, 1, 0, 1, 0, 1, 0, 2, -1, -2, 1, 44};
      assertArrayEquals(new int[]{-2, 300}, GameCanvas.parseArray4(shorts)[0][0][0]);
      byte[] ints = {0, 1, 0, 1, 0, 1, 0, 2, -1, -1, -1, -2, 0, 1, 0, 0};
      assertArrayEquals(new int[]{-2, 65536}, GameCanvas.parseArray4Int(ints)[0][0][0]);
      assertNull(GameCanvas.parseArray4(new byte[0]));
   }

   @Test
   public void wrapBreaksAtNewlinesAndSpaces() {
      BitmapFont font = c.font;
      // A trailing newline adds no empty line, and a blank line between words is dropped.
      assertArrayEquals(new String[]{"a", "b"}, font.wrap("a\nb\n", 200));
      assertArrayEquals(new String[]{"a", "b"}, font.wrap("a\n\nb", 200));
      // The width fits "ab" and " cd", so the break falls at the space, and the space does not
      // start the second line.
      int width = Math.max(font.stringWidth("ab"), font.stringWidth(" cd"));
      assertArrayEquals(new String[]{"ab", "cd"}, font.wrap("ab cd", width));
      // A word longer than the width is cut at the width.
      assertArrayEquals(new String[]{"aaa", "aaa"}, font.wrap("aaaaaa", font.stringWidth("aaa")));
   }
}
