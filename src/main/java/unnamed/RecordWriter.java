package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Reads and writes whole records of the game's record stores.
 */
public final class RecordWriter {

    /**
     * Returns the bytes of one record, or null when the store or record can't be read. Every
     * caller passes 0 for start and length and gets the whole record.
     */
    public static byte[] read(String store, int recordId, int start, int length) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            byte[] data = rs.getRecord(recordId);
            rs.closeRecordStore();
            return data;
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
