/*
 * Keeps int arrays in MIDP record stores, one array per record, as consecutive 4-byte big-endian
 * values written by DataOutputStream and read back by DataInputStream. readInts, writeInts and
 * recordCount each open the named store, creating it if absent, and close it in finally. Failures
 * become return values: null or zero-filled arrays from readInts, false from writeInts and 0 from
 * recordCount.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// 记录存储
public final class RecordStorage {

    /**
     * On a store with no records, it adds one empty record and returns zeros. An empty record also
     * gives zeros. A record shorter than arraySize × 4 bytes ends in an EOF, returning the values
     * read so far followed by zeros. A RecordStoreException, such as an invalid recNo, gives null.
     */
    public static final int[] readInts(String recName, int arraySize, int recNo) {

        RecordStore recStore = null;

        DataInputStream dis = null;

        int[] values = new int[arraySize];

        try {
            if ((recStore = RecordStore.openRecordStore(recName, true)).getNumRecords() == 0) {
                recStore.addRecord(null, 0, 0);
            } else {
                byte[] data;
                if ((data = recStore.getRecord(recNo)) != null) {
                    try {
                        dis = new DataInputStream(new ByteArrayInputStream(data));
                        for (int i = 0; i < arraySize; i++) {
                            values[i] = dis.readInt();
                        }
                        dis.close();
                        return values;
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (RecordStoreException e) {
            return null;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception ignored) {
                }
            }

            if (recStore != null) {
                try {
                    recStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }

        return values;
    }

    public static final boolean writeInts(String recName, int[] values, int recNo) {
        RecordStore recStore = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            recStore = RecordStore.openRecordStore(recName, true);

            // Record IDs in a fresh store run 1, 2, 3…, so adding empty records until the count
            // reaches recNo gives setRecord a record to replace; recNo 3 on a new store adds
            // three.
            while (recStore.getNumRecords() < recNo) {
                recStore.addRecord(null, 0, 0);
            }

            for (int i = 0; i < values.length; i++) {
                dos.writeInt(values[i]);
            }

            byte[] data = baos.toByteArray();

            // Replaces the whole record with values.length × 4 bytes, for example 20 bytes for
            // five ints.
            recStore.setRecord(recNo, data, 0, data.length);
        } catch (Exception e) {
            return false;
        } finally {
            if (dos != null) {
                try {
                    dos.flush();
                    dos.close();
                } catch (Exception ignored) {
                }
            }

            if (recStore != null) {
                try {
                    recStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }

        return true;
    }

    /**
     * Because the store is opened with create set, asking about an absent store creates it empty
     * and returns 0.
     */
    public static final int recordCount(String recName) {

        RecordStore recStore = null;

        try {
            recStore = RecordStore.openRecordStore(recName, true);
            return recStore.getNumRecords();
        } catch (Exception e) {
            return 0;
        } finally {
            if (recStore != null) {
                try {
                    recStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Failures, such as an absent store or one still open, are only printed.
     */
    public static final void deleteStore(String recName) {
        try {
            RecordStore.deleteRecordStore(recName);
        } catch (Exception e) {
            System.out.println("Delete Record Error!!!");
        }
    }
}
