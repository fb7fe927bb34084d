/*
 * Carries a command and an optional packed list of byte parts. The constructor unpacks data into
 * parts, and create and encode build the same layout. readString and readInt each consume one part
 * through one cursor, so parts must be read in the order they were written.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A command or message with packed parts. Type 2 carries parts made by encode: a big-endian
 * 16-bit count, then each part as a 16-bit length and its bytes. The same layout stores the
 * save records.
 */
public final class Event {
   public int type;
   public String command;
   private byte[][] parts;
   /**
    * Index of the next part to read; it is never reset.
    */
   private int next;

   public Event(int type, String command, byte[] data, Object extra) {
      this.type = type;
      this.command = command;
      if(data != null) {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

         try {
            // Null data leaves parts null, so any read throws.
            this.parts = new byte[in.readUnsignedShort()][];

            for(int index = 0; index < this.parts.length; ++index) {
               in.readFully(this.parts[index] = new byte[in.readUnsignedShort()]);
            }
         } catch (IOException ignored) {
            // A short record keeps the parts read so far; reading the next one throws.
         }
      }

   }

   public static Event create(String command, byte[][] parts) {
      return new Event(2, command, encode(parts), null);
   }

   public static byte[] encode(byte[][] parts) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         // Example: the single part "12" encodes as 00 01 00 02 followed by the bytes of '1' and
         // '2'.
         out.writeShort(parts.length);

         for(int index = 0; index < parts.length; ++index) {
            out.writeShort(parts[index].length);
            out.write(parts[index]);
         }
      } catch (IOException ignored) {
      }

      return bytes.toByteArray();
   }

   /**
    * The next part as text. Throws when the data is null or every part has been read.
    */
   public final String readString() {
      // The bytes are decoded with the platform's default encoding.
      return new String(this.parts[this.next++]);
   }

   /**
    * The next part as a decimal int. Throws like readString, so a missing or short record is
    * noticed by its reader.
    */
   public final int readInt() {
      // Example: a part holding "7" gives 7, and a part that is not a number throws
      // NumberFormatException.
      return Integer.parseInt(this.readString());
   }
}
