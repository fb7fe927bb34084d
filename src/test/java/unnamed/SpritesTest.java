/*
 * Checks Button's frame stepping, its bound boxes and mirroring, and Animation's grid frames
 * against the game's own archive data, once @BeforeClass has started the game. Each test builds
 * its own sprites, so the tests share nothing but the running game.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Animation and Button on the archive's own data, in the running game.
 */
public class SpritesTest {
   /**
    * Archive names given to every Button built from "103".
    */
   private static final String[] MINI = {"103", "104", "105", "131", "172", "1071"};

   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
   }

   @Test
   public void animationsRunThroughTheirFramesAndStopOrLoop() {
      // Hit effect 3 plays once, 100 ms (two 50-ms ticks) a frame, then stays on its last frame.
      Button effect = new Button("700", new String[]{"700"}, "0", (byte)0, (byte)0, true);
      effect.start((byte)3, (byte)0, (byte)1, (byte)0);
      int[] frames = new int[9];
      for(int i = 0; i < frames.length; ++i) {
         effect.step();
         frames[i] = effect.frame;
      }
      // Each frame index appears twice because a frame lasts two steps, and the last frame 3
      // repeats once the animation ends instead of wrapping to 0.
      assertArrayEquals(new int[]{0, 0, 1, 1, 2, 2, 3, 3, 3}, frames);
      assertTrue(effect.finished);
      // The mitt's idle animation 32 loops over its 6 frames.
      Button mitt = new Button("103", MINI, "1071", (byte)32, (byte)0, true);
      boolean wrapped = false;
      // Forty steps leave room for more than one pass over six frames, so a wrap from 5 to 0 must
      // be seen if the animation loops.
      for(int i = 0, previous = 0; i < 40; ++i) {
         mitt.step();
         wrapped |= previous == 5 && mitt.frame == 0;
         previous = mitt.frame;
      }
      assertTrue(wrapped);
      assertFalse(mitt.finished);
      // Mode 2 holds the frame.
      mitt.setAnimation((byte)32, (byte)1, (byte)2);
      mitt.step();
      assertEquals(1, mitt.frame);
   }

   @Test
   public void boundsFollowPositionAndMirror() {
      Button ball = new Button("103", MINI, "1071", (byte)31, (byte)0, true);
      ball.setPosition(120, 50);
      int[] box = ball.getBounds(6);
      // Index 0 is the left edge and index 2 the width, as the mirror check below uses them.
      assertArrayEquals(new int[]{92, 134, 40, 76}, box);
      ball.mirrored = true;
      // Flipped within the widest frame: the box's right edge lands where its left edge was.
      int[] flipped = ball.getBounds(6);
      // The mirrored left edge is position plus frameWidth minus the box offset and width: 120 +
      // frameWidth - (92 - 120) - 40, that is frameWidth + 108.
      assertEquals(120 + ball.frameWidth - (box[0] - 120) - box[2], flipped[0]);
      assertEquals(box[1], flipped[1]);
      // A box the frame does not have.
      assertNull(ball.getBounds(2));
   }

   @Test
   public void aGridSpritePaintsTheFrameItWasSetTo() throws Exception {
      // 2x2 frames of 4x4 pixels, each in its own colour.
      int[] colours = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};
      BufferedImage sheet = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
      for(int p = 0; p < 64; ++p) {
         // Pixel p at (p % 8, p / 8) takes its 4x4 quadrant's colour, row block times 2 plus
         // column block; p = 37 is (5, 4) and gets colours[1 * 2 + 1], yellow.
         sheet.setRGB(p % 8, p / 8, colours[p / 8 / 4 * 2 + p % 8 / 4]);
      }
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(sheet, "png", png);
      // The PNG is split into 2 columns and 2 rows, so each frame is 4 pixels wide.
      Animation sprite = Animation.fromBytes(png.toByteArray(), 2, 2);
      assertEquals(4, sprite.width);
      Image screen = Image.createImage(4, 4);
      for(int frame = 0; frame < 4; ++frame) {
         sprite.setFrame(frame);
         sprite.setPosition(0, 0);
         sprite.paint(screen.getGraphics());
         int[] pixel = new int[1];
         // Reads the far corner (3, 3) of the painted frame; the alpha byte is masked off before
         // the compare, which passes only if frames are numbered row by row.
         screen.getRGB(pixel, 0, 1, 3, 3, 1, 1);
         assertEquals(colours[frame], pixel[0] & 0xFFFFFF);
      }
   }
}
