/*
 * Holds a single timing value that paces the scrolling HUD text.
 */
package unnamed;

public final class GameConstants {
   /**
    * Divisor of HudRenderer's scroll cycles. The farthest scroll shift is frameInterval / 20 text
    * widths, so 20 shifts a text by exactly its width.
    */
   public static int frameInterval = 20;
}
