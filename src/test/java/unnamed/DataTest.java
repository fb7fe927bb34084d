/*
 * Checks the shipped data against the game's own loaders. Every key in texts.txt must load as its
 * text, with escaped newlines turned into real ones, and every image listed in canvas.txt must
 * load at its listed frame size. The font table must fit its sheet, and tables C and M must have
 * the shapes and limits the ladder and saves rely on. Each test starts its own emulated game and
 * reads the source files relative to the working directory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The archive the build packs from src/main/data, read through the game's own loaders.
 */
public class DataTest {
   private static List<String> lines(String file) throws Exception {
      return Files.readAllLines(Paths.get("src/main/data", file), StandardCharsets.UTF_8);
   }

   @Test
   public void everyTextTableAndImageReadsAsTheGameReadsIt() throws Exception {
      GameCanvas canvas = Emulator.start();
      for (String line : lines("texts.txt")) {
         if (!line.isEmpty() && !line.startsWith("#")) {
            // The key ends at the first '=', so a value may itself contain '='.
            String key = line.substring(0, line.indexOf('='));
            assertEquals(key, line.substring(key.length() + 1).replace("\\n", "\n"), canvas.loadString(key));
         }
      }
      // An unknown key comes back as the key itself; the F and N checks below rely on this to spot
      // missing texts.
      assertEquals("absent", canvas.loadString("absent"));

      // Table C starts with the colour 0xC03030, written in hex.
      assertEquals(0xC03030, GameCanvas.parseArray4Int(canvas.readRawData("C"))[0][0][0][1]);

      for (String line : lines("images/canvas.txt")) {
         if (line.isEmpty() || line.startsWith("#")) {
            continue;
         }
         // ENTRYNAME frameWidth frameHeight columns rows colour; the .jpg backgrounds are 1 by 1.
         String[] p = line.split(" ");
         String id = p[0].substring(0, p[0].indexOf('.'));
         // The .jpg backgrounds load through loadSpriteParts; every other sheet is split by the
         // columns and rows given in the fourth and fifth fields.
         Animation sprite = p[0].endsWith(".jpg") ? canvas.loadSpriteParts(id, ".jpg")
               : canvas.loadSpriteSized(id, Integer.parseInt(p[3]), Integer.parseInt(p[4]));
         assertEquals(p[0], Integer.parseInt(p[1]), sprite.width);
         assertEquals(p[0], Integer.parseInt(p[2]), sprite.height);
         sprite.release();
      }

      // The font: '!'..'~' and the 23 extra characters, every glyph inside the sheet, and the
      // extra characters measured by their own rows.
      int[][] glyphs = GameCanvas.parseArray4(canvas.readRawData("F"))[0][0];
      // The 94 comes from '!' (33) through '~' (126) inclusive.
      assertEquals(94 + 23, glyphs.length);
      Animation sheet = canvas.loadSprite("901");
      for (int i = 0; i < glyphs.length; i++) {
         // Each glyph's x, y and width (column 2) must lie inside the sheet, including the 14
         // pixels below its y.
         assertTrue("glyph " + i, glyphs[i][2] > 0 && glyphs[i][0] + glyphs[i][2] <= sheet.width && glyphs[i][1] + 14 <= sheet.height);
      }
      // The two characters must measure as glyphs 94 and 116, the first and last extras, so
      // decodeText has to map them there.
      assertEquals(glyphs[94][2] + glyphs[116][2], canvas.font.stringWidth(canvas.decodeText("\u00c4\u00a9")));
      sheet.release();
   }

   @Test
   public void shippedTablesKeepTheRulesOfTheLadderAndTheSaves() throws Exception {
      GameCanvas canvas = Emulator.start();
      int[][][] c = GameCanvas.parseArray4Int(canvas.readRawData("C"))[0];
      assertTrue(c.length >= 21);
      // tableK caps the four unlock counts, which start at 2; each colour set has a row per level.
      assertTrue(c[10].length > 2);
      // Each even-numbered set from 0 to 10 needs at least as many rows as c[10] and more than one
      // column.
      for (int set = 0; set < 12; set += 2) {
         assertTrue(c[set].length >= c[10].length && c[set][0].length > 1);
      }
      // S/T and V/W: the same shape, a row per player id (100, 101) as long as row 0, byte values;
      // T holds the six stats in columns 1-6.
      assertTrue(c[18][0].length >= 7);
      // t takes the values 17 and 19, pairing the tables 17 with 18 and 19 with 20.
      for (int t = 17; t <= 19; t += 2) {
         assertEquals(c[t].length, c[t + 1].length);
         assertTrue(c[t].length >= 2);
         for (int row = 0; row < c[t].length; row++) {
            assertEquals(c[t + 1][0].length, c[t][row].length);
            assertEquals(c[t + 1][0].length, c[t + 1][row].length);
            for (int v = 0; v < c[t][row].length; v++) {
               // Casting to byte and back leaves only -128 to 127 unchanged, which proves every
               // value fits a byte.
               assertEquals((byte) c[t][row][v], c[t][row][v]);
            }
         }
      }

      int[][][] m = GameCanvas.parseArray4Int(canvas.readRawData("M"))[0];
      int[][] costs = m[0];
      int[][] stages = m[1];
      int places = stages[0].length;
      assertTrue(costs.length >= 5 && stages.length >= 5 && places >= 2);
      for (int stage = 0; stage < 5; stage++) {
         assertTrue(costs[stage].length >= places + 1 && costs[stage].length >= costs[0].length);
         assertEquals(places, stages[stage].length);
         Set<Integer> seen = new HashSet<Integer>();
         for (int i = 0; i < places; i++) {
            int id = stages[stage][i];
            // Empty places are skipped. Every other id must be unique within its stage, index into
            // opponentNames, and have both an F and an N text.
            if (id != GameCanvas.EMPTY_ID) {
               assertTrue("stage " + stage, seen.add(id) && id >= 0 && id < GameData.opponentNames.length);
               assertFalse(("F" + id).equals(canvas.loadString("F" + id)));
               assertFalse(("N" + id).equals(canvas.loadString("N" + id)));
            }
         }
      }
   }
}
