/*
 * Holds optional recolouring settings that the mini-game buttons read when they load.
 */
package unnamed;

/**
 * Recolouring of the mini-game buttons, passed on to GameCanvas.loadRecoloredSprite as its keys,
 * colour ramps and thresholds. Null keeps the original colours.
 */
public final class GameConfig {
   public static byte[] buttonRecolorKeys;
   public static int[][] buttonColorRamps;
   public static int[][] buttonThresholds;
}
