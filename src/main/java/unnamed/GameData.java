/*
 * Holds the static state that all screens read and change: who plays whom, the name lists and the
 * archive tables. Values last for the whole run, and reset restores only the training difficulty.
 */
package unnamed;

/**
 * Game data shared by the screens: the player and opponent ids, the names, and the tables that
 * GameCanvas.loadTables fills from the archive.
 */
public final class GameData {
   /**
    * The player's character id, 100 or 101; playerId - 100 is the 0/1 index of the pair. It marks
    * the player's ladder row and indexes the per-character tables. loadPlayerId reads it.
    */
   public static byte playerId = 100;
   /**
    * Set from the chosen ladder challenge, or to GameCanvas.mirrorId outside the ladder, before a
    * match is posted.
    */
   public static byte opponentId;
   /**
    * Difficulty of the training and hint sessions, 0 to 2.
    */
   public static byte trainingDifficulty = 1;
   /**
    * Indexed by opponent id, so ids run from 0 to 31.
    */
   public static String[] opponentNames = new String[32];
   /**
    * The two playable characters, from N32 and N33. Board takes its names from this array,
    * so a name can be compared by reference.
    */
   public static String[] boxerNames = new String[2];
   public static int[][] stageOpponents;
   public static int[][] tableA;
   public static int[][] tableB;
   public static int[][] tableC;
   public static int[][] tableD;
   public static int[][] tableE;
   public static int[][] tableF;
   public static int[][] tableG;
   public static int[][] tableH;
   public static int[][] tableI;
   public static int[][] tableJ;
   public static int[][] tableK;
   public static int[][] tableL;
   public static int[][] tableM;
   public static int[][] tableN;
   public static int[][] tableP;
   public static int[][] tableQ;
   public static int[][] tableR;
   public static int[][] startingStats;
   public static int[][] fighterStats;
   public static int[][] tableV;
   public static int[][] tableW;
   public static int[][] tableX;
   public static byte[][] byteTable;
   /**
    * Colour ramps {A, C, E, G, I, K}, one row per unlock level; colorThresholds holds the matching
    * thresholds.
    */
   public static int[][][] colorRamps;
   public static int[][][] colorThresholds;

   public static final void reset() {
      // The hint session starts at the default difficulty.
      trainingDifficulty = 1;
   }
}
