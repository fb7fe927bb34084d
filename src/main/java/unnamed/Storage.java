/*
 * Loads every record of the store named from the id at open, into two tables: key to value and key
 * to record id. Reads and writes then touch only the values in memory. flush writes each key back,
 * overwriting the record it came from or adding a new record and remembering its id. As a result,
 * a key written twice before a flush becomes a single record, and every flush rewrites all keys,
 * changed or not.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Key to value records in one RecordStore. Each record holds its key (writeUTF) and then the
 * value bytes. Writes are kept in memory until flush.
 */
public final class Storage {
   private RecordStore store;
   private Hashtable values = new Hashtable();
   private Hashtable recordIds = new Hashtable();

   public static Storage open(byte id) {
      Storage storage = new Storage();

      try {
         // The true argument creates the store when it does not exist yet.
         storage.store = RecordStore.openRecordStore("zz" + id, true);
         RecordEnumeration records = storage.store.enumerateRecords(null, null, false);

         while(records.hasNextElement()) {
            int recordId = records.nextRecordId();
            byte[] record = storage.store.getRecord(recordId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            String key = in.readUTF();
            // On a ByteArrayInputStream, available() is the count of unread bytes, so the value is
            // everything after the key.
            byte[] value = new byte[in.available()];
            in.readFully(value);
            storage.values.put(key, value);
            storage.recordIds.put(key, new Integer(recordId));
         }
      } catch (Exception ignored) {
         // Without a record store the values live only until the game ends.
      }

      return storage;
   }

   /**
    * The stored int, or Integer.MIN_VALUE when the key has none.
    */
   public final int readInt(String key) {
      byte[] value = (byte[])this.values.get(key);
      // The four bytes are read big-endian, with & 255 stopping sign extension. For 1234 the bytes
      // are 0, 0, 4 and -46; -46 & 255 is 210, and 4 << 8 | 210 is 1234.
      return value == null ? Integer.MIN_VALUE : (value[0] & 255) << 24 | (value[1] & 255) << 16 | (value[2] & 255) << 8 | value[3] & 255;
   }

   public final void writeInt(String key, int value) {
      this.values.put(key, new byte[]{(byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value});
   }

   /**
    * The stored bytes, or null when the key has none.
    */
   public final byte[] readBytes(String key, boolean flag) {
      return (byte[])this.values.get(key);
   }

   public final void writeBytes(String key, byte[] data) {
      // The array itself is kept, not a copy, so later changes by the caller still reach the
      // record at flush.
      this.values.put(key, data);
   }

   /**
    * Writes every value to the record store.
    */
   public final void flush() {
      try {
         Enumeration keys = this.values.keys();

         while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            out.write((byte[])this.values.get(key));
            byte[] record = bytes.toByteArray();
            Integer recordId = (Integer)this.recordIds.get(key);
            if(recordId == null) {
               // The new record id is remembered, so the next flush of this key overwrites the
               // record instead of adding another.
               this.recordIds.put(key, new Integer(this.store.addRecord(record, 0, record.length)));
            } else {
               this.store.setRecord(recordId.intValue(), record, 0, record.length);
            }
         }
      } catch (Exception ignored) {
      }

   }
}
