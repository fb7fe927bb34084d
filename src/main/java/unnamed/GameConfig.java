package unnamed;

/**
 * Recolouring of the mini-game buttons, passed on to GameCanvas.loadRecoloredSprite as its keys,
 * colour ramps and thresholds. Null keeps the original colours.
 */
public final class GameConfig {
   public static byte[] buttonLayer;
   public static int[][] buttonOffsetX;
   public static int[][] buttonOffsetY;
}
