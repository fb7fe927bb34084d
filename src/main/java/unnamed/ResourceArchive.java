/*
 * Reads the whole packed file once, in the constructor, into a table from name to bytes. After
 * that it serves each name from memory, so the archive's own bytes stay as packed whatever callers
 * do with theirs.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * The packed resource file: a big-endian 16-bit entry count, then per entry its name (writeUTF),
 * a 32-bit length and the bytes.
 */
public final class ResourceArchive {
   private Hashtable entries = new Hashtable();

   public ResourceArchive(String path) {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));

         // If a name occurs twice, the later entry replaces the earlier one in the table.
         for(int count = in.readUnsignedShort(); count > 0; --count) {
            String name = in.readUTF();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            this.entries.put(name, data);
         }

         in.close();
      } catch (Exception ignored) {
         // A missing or short file keeps the entries read so far.
      }

   }

   /**
    * A copy of the bytes of the named entry, or null when there is none. Callers such as
    * GameCanvas.applyPalette change the bytes they get in place.
    */
   public final byte[] readEntry(String name) {
      byte[] data = (byte[])this.entries.get(name);
      if(data == null) {
         return null;
      }

      // Each call hands out a fresh copy, so a second readEntry of the same name still gets the
      // packed bytes even after a caller has edited the first copy.
      byte[] copy = new byte[data.length];
      System.arraycopy(data, 0, copy, 0, data.length);
      return copy;
   }
}
