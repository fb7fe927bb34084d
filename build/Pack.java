/*
 * Builds the game's data archive and silent placeholder sounds from text sources. main gathers
 * named byte entries in a LinkedHashMap, so insertion order is archive order: texts, then tables,
 * then image sheets, then the font sheet and glyph table that font adds last. The archive is a
 * 16-bit entry count, then for each entry its modified-UTF-8 name, an int length and the raw
 * bytes, all big-endian through DataOutputStream. Tables pass through parse and table/write,
 * images through image and png. Each name in sounds.txt becomes a minimal MIDI or WAV file beside
 * the archive.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Builds the archive zz.dat and the placeholder sounds from the text sources in src/main/data.
 * Usage: java build/Pack.java src/main/data target/classes
 */
public class Pack {
   /** The characters GameCanvas.extraChars registers after the ASCII glyphs, in its order. */
   static final String EXTRA_CHARS = "\u00c4\u00e4\u00dc\u00fc\u00d6\u00f6\u00df\u00e8\u00c1\u00e1\u00c9\u00e9\u00cd\u00ed\u00d3\u00f3\u00da\u00fa\u00d1\u00f1\u00bf\u00a1\u00a9";
   /** Glyph height BitmapFont.load is given in GameCanvas.init. */
   static final int GLYPH_HEIGHT = 14;
   /** The font of the font sheet and of the digits drawn into image frames. */
   static final Font FONT = new Font(Font.SANS_SERIF, Font.BOLD, 11);

   public static void main(String[] args) throws IOException {
      // args[0] is the source directory and args[1] the output directory; both are required.
      Path src = Path.of(args[0]);
      Path out = Path.of(args[1]);
      Files.createDirectories(out);
      Map<String, byte[]> entries = new LinkedHashMap<>();
      for (String line : lines(src.resolve("texts.txt"))) {
         int eq = line.indexOf('=');
         // The key gets "#" appended, and everything after the first '=' is the value, so later
         // '=' signs stay in the text. A literal backslash-n pair becomes a newline. A repeated
         // key replaces the value but keeps the map position of its first appearance.
         entries.put(line.substring(0, eq).trim() + "#", line.substring(eq + 1).replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
      }
      // A file X.txt becomes entry "_X#". listFiles gives no fixed order, so the order of tables
      // in the archive follows the directory listing.
      File[] tables = src.resolve("tables").toFile().listFiles((d, n) -> n.endsWith(".txt"));
      for (File f : tables) {
         String name = f.getName().substring(0, f.getName().length() - 4);
         entries.put("_" + name + "#", table(parse(Files.readString(f.toPath())), 4));
      }
      File[] images = src.resolve("images").toFile().listFiles((d, n) -> n.endsWith(".txt"));
      for (File f : images) {
         for (String line : lines(f.toPath())) {
            // Fields are: entry name (used as is, with no "#"), frame width, frame height,
            // columns, rows, a hex colour, and optionally one character per frame.
            String[] p = line.trim().split("\\s+");
            // shaded is false only for fighter.txt, so every frame of a fighter sheet keeps the
            // sheet's exact colour.
            entries.put(p[0], image(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]),
                  Integer.parseInt(p[4]), Integer.parseInt(p[5], 16), p.length > 6 ? p[6] : "",
                  // The mirror match recolours the fighter sheets' palette entries of their one colour
                  !f.getName().equals("fighter.txt")));
         }
      }
      // font runs after every image, so 901.png and _F# replace any same-named entry from an image
      // file while keeping that entry's position.
      font(entries);
      try (DataOutputStream o = new DataOutputStream(Files.newOutputStream(out.resolve("zz.dat")))) {
         o.writeShort(entries.size());
         for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            // writeUTF writes a two-byte length followed by the modified UTF-8 bytes of the name.
            o.writeUTF(e.getKey());
            o.writeInt(e.getValue().length);
            o.write(e.getValue());
         }
      }
      for (String name : lines(src.resolve("sounds.txt"))) {
         // A name ending in .mid gets the MIDI bytes; every other name gets the WAV bytes.
         Files.write(out.resolve(name.trim()), name.trim().endsWith(".mid") ? midi() : wav());
      }
   }

   /** Non-blank lines that are not '#' comments. */
   static List<String> lines(Path p) throws IOException {
      List<String> result = new ArrayList<>();
      for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
         // Only lines whose very first character is '#' are skipped; an indented '#' line is kept.
         if (!line.isBlank() && !line.startsWith("#")) {
            result.add(line);
         }
      }
      return result;
   }

   /** Parses the bracket notation ("//" comments, decimal or 0x numbers) into nested Lists of Integers. */
   static Object parse(String text) {
      // Comments are removed up to the end of their line before scanning, so brackets and numbers
      // inside them are ignored.
      String s = text.replaceAll("//[^\n]*", "");
      List<List<Object>> stack = new ArrayList<>();
      Object top = null;
      StringBuilder num = new StringBuilder();
      // The loop runs one step past the end with a made-up ',' so that a number ending the text is
      // still flushed.
      for (int i = 0; i <= s.length(); i++) {
         char c = i < s.length() ? s.charAt(i) : ',';
         // Letters and '-' are collected along with digits, so tokens such as 0x1F and -3 reach
         // Integer.decode whole.
         if (c == '-' || Character.isLetterOrDigit(c)) {
            num.append(c);
            continue;
         }
         if (num.length() > 0) {
            // A finished number goes into the innermost open list.
            stack.get(stack.size() - 1).add(Integer.decode(num.toString()));
            num.setLength(0);
         }
         // A new list is added to its parent before it is pushed, so children keep their source
         // order.
         if (c == '[') {
            List<Object> list = new ArrayList<>();
            if (!stack.isEmpty()) {
               stack.get(stack.size() - 1).add(list);
            }
            stack.add(list);
         } else if (c == ']') {
            // top keeps the list closed last, which is the root once the outermost ']' closes. For
            // example, "[[1,2],[3]]" returns [[1,2],[3]].
            top = stack.remove(stack.size() - 1);
         } else if (c != ',' && !Character.isWhitespace(c)) {
            // Only commas and whitespace act as separators; any other character stops the build
            // with an exception.
            throw new IllegalArgumentException("unexpected '" + c + "'");
         }
      }
      return top;
   }

   /** The layout of GameCanvas.parseArray4Int (leafBytes 4) or parseArray4 (leafBytes 2). */
   static byte[] table(Object tree, int leafBytes) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(bytes);
      write(o, tree, 4, leafBytes);
      return bytes.toByteArray();
   }

   /**
    * Each list level writes its size as a short and then its children, down to depth 1, whose
    * children are numbers. For example, [[[[5]]]] with leafBytes 4 writes 00 01 00 01 00 01 00 01
    * 00 00 00 05, 12 bytes in all.
    */
   static void write(DataOutputStream o, Object node, int depth, int leafBytes) throws IOException {
      List<?> list = (List<?>) node;
      o.writeShort(list.size());
      for (Object child : list) {
         if (depth > 1) {
            write(o, child, depth - 1, leafBytes);
         } else if (leafBytes == 4) {
            o.writeInt((Integer) child);
         } else {
            // writeShort keeps only the low 16 bits of the value.
            o.writeShort((Integer) child);
         }
      }
   }

   /**
    * An indexed PNG of cols x rows frames, each flat-coloured with a 1-px darker outline and a darker
    * square in its bottom-left corner (so that a mirrored frame differs). When shaded, each frame is a
    * step darker than the one before, down to half the sheet's colour in the last, so that frames of one
    * sheet drawn over each other show. chars holds a character per frame in row order ('_' for none),
    * drawn black or white at the left of the frame's top 12 rows: the digit sheets' frames and the 900
    * label cells the digits use are 8 x 12.
    */
   static byte[] image(int fw, int fh, int cols, int rows, int rgb, String chars, boolean shaded) throws IOException {
      // The palette has two entries per frame (fill and outline) plus black and white for the
      // characters.
      int frames = cols * rows;
      Color[] fills = new Color[frames];
      int[] palette = new int[frames * 2 + 2];
      Color sheet = new Color(rgb);
      for (int i = 0; i < frames; i++) {
         // The factor runs from 1 on the first frame to 0.5 on the last. With 5 frames it is 1,
         // 0.875, 0.75, 0.625, 0.5. A single frame or an unshaded sheet keeps 1.
         float f = shaded && frames > 1 ? 1f - 0.5f * i / (frames - 1) : 1f;
         fills[i] = new Color(Math.round(sheet.getRed() * f), Math.round(sheet.getGreen() * f), Math.round(sheet.getBlue() * f));
         palette[i * 2] = fills[i].getRGB();
         palette[i * 2 + 1] = fills[i].darker().getRGB();
      }
      palette[frames * 2] = Color.BLACK.getRGB();
      palette[frames * 2 + 1] = Color.WHITE.getRGB();
      // Drawing on a TYPE_BYTE_INDEXED image maps each colour to a palette entry, so fills,
      // outlines and character colours are all placed in the palette first.
      BufferedImage img = new BufferedImage(fw * cols, fh * rows, BufferedImage.TYPE_BYTE_INDEXED,
            new IndexColorModel(8, palette.length, palette, 0, false, -1, DataBuffer.TYPE_BYTE));
      Graphics2D g = img.createGraphics();
      g.setFont(FONT);
      FontMetrics fm = g.getFontMetrics();
      // The corner mark is a quarter of the shorter frame side, at least 2 px: a 32 x 48 frame
      // gets an 8 px square.
      int mark = Math.max(2, Math.min(fw, fh) / 4);
      for (int r = 0; r < rows; r++) {
         for (int c = 0; c < cols; c++) {
            int i = r * cols + c;
            Color fill = fills[i];
            g.setColor(fill);
            g.fillRect(c * fw, r * fh, fw, fh);
            g.setColor(fill.darker());
            g.drawRect(c * fw, r * fh, fw - 1, fh - 1);
            // The square sits in the bottom-left corner, so a mirrored frame shows it
            // bottom-right.
            g.fillRect(c * fw, r * fh + fh - mark, mark, mark);
            if (i < chars.length() && chars.charAt(i) != '_') {
               // The character colour follows brightness: a channel sum above 384 gets black, a
               // darker fill gets white.
               g.setColor(fill.getRed() + fill.getGreen() + fill.getBlue() > 384 ? Color.BLACK : Color.WHITE);
               // The baseline centres the font's line height in a 12 px band at the top of the
               // frame, and the character starts at the frame's left edge.
               g.drawString(chars.substring(i, i + 1), c * fw, r * fh + (12 - fm.getHeight()) / 2 + fm.getAscent());
            }
         }
      }
      g.dispose();
      return png(img);
   }

   static byte[] png(BufferedImage img) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ImageIO.write(img, "png", bytes);
      return bytes.toByteArray();
   }

   /**
    * The font sheet 901.png and its glyph table _F#: rows {x, y, width} for '!'..'~' (row = char -
    * ' ' - 1, as BitmapFont indexes them), then EXTRA_CHARS, all GLYPH_HEIGHT high.
    */
   static void font(Map<String, byte[]> entries) throws IOException {
      // Space gets no glyph; the list starts at '!', giving 94 ASCII glyphs before the extra
      // characters.
      StringBuilder chars = new StringBuilder();
      for (char c = '!'; c <= '~'; c++) {
         chars.append(c);
      }
      chars.append(EXTRA_CHARS);
      // A throwaway 1 x 1 image supplies the metrics needed to lay out glyphs before the sheet
      // height is known.
      FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(FONT);
      int sheetWidth = 256;
      List<Object> rows = new ArrayList<>();
      int x = 0;
      int y = 0;
      for (int i = 0; i < chars.length(); i++) {
         // One pixel of spacing is added to each glyph width.
         int w = fm.charWidth(chars.charAt(i)) + 1;
         // A glyph that would pass 256 px starts a new row GLYPH_HEIGHT lower, so the sheet height
         // is the last row's y plus one glyph height.
         if (x + w > sheetWidth) {
            x = 0;
            y += GLYPH_HEIGHT;
         }
         rows.add(List.of(x, y, w));
         x += w;
      }
      BufferedImage sheet = new BufferedImage(sheetWidth, y + GLYPH_HEIGHT, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = sheet.createGraphics();
      // Anti-aliasing is off, so each pixel is either the text colour or left transparent.
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      g.setFont(FONT);
      g.setColor(new Color(0xE9AD53));
      // Same centring as in image, but within a GLYPH_HEIGHT band.
      int baseline = (GLYPH_HEIGHT - fm.getHeight()) / 2 + fm.getAscent();
      for (int i = 0; i < chars.length(); i++) {
         List<?> r = (List<?>) rows.get(i);
         g.drawString(String.valueOf(chars.charAt(i)), (Integer) r.get(0), (Integer) r.get(1) + baseline);
      }
      g.dispose();
      entries.put("901.png", png(sheet));
      // Wrapping rows in two more lists gives the four levels write expects: 1 > 1 > one row per
      // glyph > {x, y, width}, with short leaves.
      entries.put("_F#", table(List.of(List.of(rows)), 2));
   }

   /** Silent 8-bit mono PCM, a tenth of a second at 8 kHz. */
   static byte[] wav() throws IOException {
      // 800 one-byte samples at 8000 Hz make 0.1 s.
      int n = 800;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(bytes);
      o.writeBytes("RIFF");
      // RIFF fields are little-endian, hence reverseBytes. The RIFF size counts the 36 header
      // bytes after it plus the data.
      o.writeInt(Integer.reverseBytes(36 + n));
      o.writeBytes("WAVEfmt ");
      o.writeInt(Integer.reverseBytes(16));
      // Format 1 (PCM), then 1 channel.
      o.writeShort(Short.reverseBytes((short) 1));
      o.writeShort(Short.reverseBytes((short) 1));
      o.writeInt(Integer.reverseBytes(8000));
      // The byte rate equals the sample rate here: 1 channel times 1 byte per sample.
      o.writeInt(Integer.reverseBytes(8000));
      o.writeShort(Short.reverseBytes((short) 1));
      o.writeShort(Short.reverseBytes((short) 8));
      o.writeBytes("data");
      o.writeInt(Integer.reverseBytes(n));
      for (int i = 0; i < n; i++) {
         // 8-bit PCM samples are unsigned, so 0x80 is the silent midpoint.
         o.write(0x80);
      }
      return bytes.toByteArray();
   }

   /** A format-0 MIDI file whose one track holds only its end, one beat in. */
   static byte[] midi() {
      // Header length 6, format 0, one track, 96 ticks per quarter note. The 4-byte track is a
      // delta of 96 followed by the end-of-track meta event.
      return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0};
   }
}
