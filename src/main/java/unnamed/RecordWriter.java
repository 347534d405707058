package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Reads and writes whole records of the game's record stores.
 */
public final class RecordWriter {

    /**
     * Returns the bytes of one record, or null when the store or record can't be read. start and
     * length pick a part of it; a length of 0 returns the whole record.
     */
    public static byte[] read(String store, int recordId, int start, int length) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            byte[] data = rs.getRecord(recordId);
            rs.closeRecordStore();
            if (length == 0) {
                return data;
            }
            byte[] part = new byte[length];
            System.arraycopy(data, start, part, 0, length);
            return part;
        } catch (Exception e) {
            DrawUtil.log("read rms error " + store + " " + recordId);
            return null;
        }
    }

    public static void write(String store, int recordId, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            rs.setRecord(recordId, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            DrawUtil.log("write rms error " + store + " " + recordId);
        }
    }

    public static int getRecordCount(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            int count = rs.getNumRecords();
            rs.closeRecordStore();
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    public final void deleteStore(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Exception ignored) {
        }
    }
}
