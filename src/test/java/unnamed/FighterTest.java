/*
 * Drives two Board fighters by hand, outside any match loop, to check which move each key starts,
 * hit detection, guarding, the computer's play and a knockdown. pair builds the player and a
 * computer opponent on one line a chosen distance apart and links each to the other through other.
 * Each test then steps the animations and calls update, afterUpdate or updateAi itself, so the
 * order of those calls is part of what each test sets up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FighterTest {

   /**
    * The player (facing right) and a computer opponent of difficulty 2, x apart, registered with a
    * match that is not shown, so the boards reach it through AppContext.getCurrent().
    */
   private static Board[] pair(int distance) throws Exception {
      GameCanvas canvas = Emulator.start();
      Board[] boards = {new Board(canvas, true, (byte) 0, (byte) 2, false), new Board(canvas, false, (byte) 0, (byte) 2, true)};
      new AppContext("g1", null, null, canvas, boards[0], boards[1], (byte) 0, (byte) 1, 60, (byte) 2, false, false);
      // Each board reaches its opponent through other, so both links must be set before any range
      // or guard check.
      boards[0].other = boards[1];
      boards[1].other = boards[0];
      // Both boards stand at y 50. pair(50) puts the opponent at x 150, within a punch's reach;
      // pair(200) puts it at 300, beyond the 90 px gap that already misses below.
      boards[0].setPosition(100, 50);
      boards[1].setPosition(100 + distance, 50);
      return boards;
   }

   // From standing, presses key on the attacker, runs its animation to the first hitting frame,
   // then its tick
   private static void punch(Board attacker, int key) {
      // Starting from the standing animation 30000 lets the press begin its move; while another
      // move runs, a press does not cut it short.
      attacker.sprites.play(30000, 0);
      attacker.keyPressed(key, 0L);
      // The engine gives every press one held call, also when the key is already up
      attacker.keyHeld(key, 50L);
      // hitFrames holds -1 for frames that cannot hit. Stepping 100 ms at a time stops on the
      // first frame that can, so the update after it checks the hit there.
      while (attacker.sprites.hitFrames[attacker.sprites.frameIndex] == -1) {
         attacker.sprites.stepAnimation((short) 100);
      }
      attacker.update();
   }

   @Test
   public void keysStartTheirMoves() throws Exception {
      Board[] boards = pair(200);
      int[] keys = {48, 55, 57, 53, -5, 49, 51, 50, -1, -2, -4, -3, 54, 52, 56};
      int[] moves = {2020, 2013, 2014, 2021, 2022, 2025, 2026, 4121, 6020, 6010, 10000, 20000, 11000, 21000, 41000};
      for (int i = 0; i < keys.length; i++) {
         // Every key is pressed from standing, so the assertion sees only the move that this key
         // starts.
         boards[0].sprites.play(30000, 0);
         boards[0].keyPressed(keys[i], 0L);
         assertEquals("key " + keys[i], moves[i], boards[0].sprites.currentAnim);
      }
      // Facing left, left is forward; a move that is running is not cut short
      boards[1].keyPressed(-3, 0L);
      assertEquals(10000, boards[1].sprites.currentAnim);
      // 53 starts 2021, and 48 pressed while that runs leaves it unchanged.
      boards[1].keyPressed(53, 0L);
      boards[1].keyPressed(48, 0L);
      assertEquals(2021, boards[1].sprites.currentAnim);
      // A guard raised against a running attack takes its type
      boards[0].sprites.play(30000, 0);
      boards[0].keyPressed(-1, 0L);
      assertEquals(6020, boards[0].sprites.currentAnim);
      // With the opponent in 2026, the move key 51 starts, the same guard key gives 6021 instead
      // of 6020.
      boards[1].sprites.play(2026, 0);
      boards[0].keyPressed(-1, 0L);
      assertEquals(6021, boards[0].sprites.currentAnim);
      // With a full gauge 8 throws the special
      boards[0].specialCharge = 150;
      boards[0].sprites.play(30000, 0);
      boards[0].keyPressed(56, 0L);
      assertTrue(boards[0].isSpecialActive());
      assertEquals(0, boards[0].specialCharge);
   }

   @Test
   public void punchInRangeLandsOnce() throws Exception {
      Board[] boards = pair(50);
      int health = boards[1].health;
      punch(boards[0], 53);
      assertEquals(1, boards[0].hits);
      assertTrue(boards[1].health < health);
      // Both fighters' lastAction values are checked as the hit sets them; afterUpdate then
      // changes the attacker's value.
      assertEquals(32, boards[0].lastAction);
      assertEquals(11, boards[1].lastAction);
      assertEquals(8010, boards[1].sprites.currentAnim);
      boards[0].afterUpdate();
      assertEquals(9, boards[0].lastAction);
      // A tap throws the punch once: it plays out, lands no more and the boxer stands again; the
      // released key is not held, so a pause feeds none back
      for (int tick = 0; tick < 60; tick++) {
         boards[0].sprites.stepAnimation((short) 100);
         boards[0].update();
      }
      assertEquals(1, boards[0].hits);
      assertEquals(30000, boards[0].sprites.currentAnim);
      assertEquals(0, boards[0].heldKey);
      // Out of reach the same punch misses
      boards[1].setPosition(190, 50);
      punch(boards[0], 53);
      assertEquals(1, boards[0].hits);
   }

   @Test
   public void guardAtTheAttackHeightStopsIt() throws Exception {
      Board[] boards = pair(50);
      int health = boards[0].health;
      // The guard key is pressed before the attack, so the guard is up when the hit frame is
      // checked.
      boards[0].keyPressed(-1, 0L);
      punch(boards[1], 53);
      assertEquals(health, boards[0].health);
      assertEquals(0, boards[1].hits);
      assertEquals(71, boards[0].lastAction);
      // A body blow gets past the high guard
      punch(boards[1], 57);
      assertTrue(boards[0].health < health);
      assertEquals(19, boards[0].lastAction);
   }

   @Test
   public void computerAttacksAndGuards() throws Exception {
      Board[] boards = pair(50);
      // Attacked, guarded
      boolean[] seen = new boolean[2];
      // One-element arrays let the lambda keep state across polls, since captured locals must be
      // effectively final.
      int[] tick = new int[1];
      // The player punches only every 40th tick, so the computer is free to attack in between
      Emulator.await(() -> {
         // The player presses on ticks 0, 40, 80 and so on.
         if (tick[0]++ % 40 == 0) {
            boards[0].keyPressed(53, 0L);
         }
         boards[0].update();
         boards[1].updateAi();
         seen[0] |= boards[1].isAttacking();
         seen[1] |= boards[1].isDefending();
         boards[0].sprites.stepAnimation((short) 100);
         boards[1].sprites.stepAnimation((short) 100);
         // Health is restored on every poll, so no knockdown ends the loop before both behaviours
         // have been seen.
         boards[0].health = boards[0].maxHealth;
         boards[1].health = boards[1].maxHealth;
         return seen[0] && seen[1];
      });
      assertTrue(seen[0]);
      assertTrue(seen[1]);
   }

   @Test
   public void zeroHealthKnocksDownAndStartsTheCount() throws Exception {
      GameCanvas canvas = Emulator.start();
      Board opponent = new Board(canvas, false, (byte) 1, (byte) 1, true);
      AppContext match = new AppContext("g1", null, null, canvas, null, opponent, (byte) 0, (byte) 1, 60, (byte) 1, false, false);
      canvas.pushScreen(match, false);
      Emulator.settle();
      assertTrue(Emulator.skipIntro(match));
      opponent.health = 0;
      boolean[] down = new boolean[1];
      Emulator.await(() -> {
         // The knockdown animation is looked for at every poll; the wait ends once the match stops
         // playing.
         down[0] |= opponent.sprites.currentAnim == 8200;
         return !match.isPlaying();
      });
      assertTrue(down[0]);
      assertFalse(match.isPlaying());
      assertEquals(8200, opponent.sprites.currentAnim);
      // Leaves the match with the same two -6 presses that GameScreenTest uses for Menu and Quit.
      Emulator.press(-6);
      Emulator.press(-6);
   }
}
