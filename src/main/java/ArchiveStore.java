/*
 * Stores fixed-size byte records in a named MIDP RecordStore, and packs values into a shared
 * static byte buffer with the low byte first. setArchiveName has to come first, because every
 * store method opens the store by that name. setArchiveAmount then creates the store with one
 * single-byte 0xFF placeholder per record, so that setArchiveRecord, getArchiveRecord and
 * clearArchiveRecord can address records by id. Each store method opens and closes the store
 * itself and prints failures instead of throwing them. The write methods share one position in the
 * buffer, which allocBuffer and resetBuffer set back to zero.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class ArchiveStore
{
    /**
     * Stays null until setArchiveName is called, so store calls made before then fail inside their
     * catch blocks.
     */
    private static String archiveName = null;
    /**
     * A byte, so at most 127 records. It holds the requested count even when the store on the
     * device has a different number of records.
     */
    private static byte archiveAmount = 0;
    private static byte[] buffer;
    /**
     * Next free index in buffer. Each write advances it, and a write past the end of buffer throws
     * ArrayIndexOutOfBoundsException.
     */
    private static short bufferPos = 0;

    public static void setArchiveName(String name)
    {
        archiveName = name;
    }

    /**
     * Handles four cases: an empty or new store gets archiveAmount placeholders; a count mismatch
     * with overwrite set rebuilds the store; a mismatch without overwrite leaves the store as it
     * is and prints; a matching count only closes the store. The field is set before any of these
     * checks.
     */
    public static void setArchiveAmount(byte archiveAmount, boolean overwrite)
    {
        ArchiveStore.archiveAmount = archiveAmount;
        try
        {
            byte[] rec = {(byte)0xFF};
            // The true flag creates the store if it is missing, and a new store reports zero
            // records, which takes the first branch.
            RecordStore db = RecordStore.openRecordStore(archiveName, true);
            if (db.getNumRecords() == 0)
            {
                for (int i = 0; i < archiveAmount; ++i)
                {
                    db.addRecord(rec, 0, rec.length);
                }
                db.closeRecordStore();
            }
            else if (db.getNumRecords() != ArchiveStore.archiveAmount)
            {
                if (overwrite)
                {
                    // The store has to be closed before deleteRecordStore can remove it. The
                    // rebuilt store hands out fresh record ids starting at 1.
                    db.closeRecordStore();
                    RecordStore.deleteRecordStore(archiveName);
                    db = RecordStore.openRecordStore(archiveName, true);
                    for (int i = 0; i < archiveAmount; ++i)
                    {
                        db.addRecord(rec, 0, rec.length);
                    }
                    db.closeRecordStore();
                }
                else
                {
                   db.closeRecordStore();
                   System.out.println("SetArchiveAmount Error: RecordStore.getNumRecords() != " + archiveAmount);
                }
            }
            else
            {
                db.closeRecordStore();
            }
        }
        catch (Exception e)
        {
           System.out.println("SetArchiveAmount Error:" + e.toString());
        }
    }

    public static void deleteArchive()
    {
        try
        {
            RecordStore.deleteRecordStore(archiveName);
        }
        catch (Exception e)
        {
           System.out.println("DeleteArchive Error:" + e.toString());
        }
    }

    public static byte getArchiveAmount()
    {
       return ArchiveStore.archiveAmount;
    }

    public static String getArchiveName()
    {
       return ArchiveStore.archiveName;
    }

    /**
     * The stream loop produces the same bytes as source, and they replace the whole record, so its
     * size becomes source.length. The store is opened without create, so a missing store, a null
     * source or an index that is not an existing record id (ids start at 1) all end in the catch
     * and return false.
     */
    public static boolean setArchiveRecord(byte[] source, byte index)
    {
        try
        {
            ByteArrayOutputStream bai = new ByteArrayOutputStream();
            DataOutputStream dai = new DataOutputStream(bai);
            for (int i = 0; i < source.length; ++i)
            {
                dai.writeByte(source[i]);
            }
            byte[] by = bai.toByteArray();
            dai.close();
            bai.close();

            RecordStore db = RecordStore.openRecordStore(archiveName, false);
            db.setRecord(index, by, 0, by.length);
            db.closeRecordStore();
        }
        catch (Exception e)
        {
           System.out.println("SetArchiveRecordByte Error:" + e.toString() + " Index:" + index);
           return false;
        }
        return true;
    }

    /**
     * Returns the first length bytes of the record. If the record is shorter, readByte throws
     * EOFException and the result is null; for example, a cleared one-byte record read with length
     * 2 gives null. A length of 0 gives an empty array.
     */
    public static byte[] getArchiveRecord(byte index, int length)
    {
        RecordStore db = null;
        try
        {
            db = RecordStore.openRecordStore(archiveName, false);
            byte[] all = db.getRecord(index);
            ByteArrayInputStream bi = new ByteArrayInputStream(all);
            DataInputStream di = new DataInputStream(bi);
            byte[] dataBuffer = new byte[length];
            for (int j = 0; j < dataBuffer.length; ++j)
            {
                dataBuffer[j] = di.readByte();
            }
            bi.close();
            di.close();

            db.closeRecordStore();

            return dataBuffer;
        }
        catch (Exception e)
        {
           System.out.println("GetArchiveRecordByte Error:" + e.toString() + " Index:" + index + " Length:" + length);
           try
           {
               if (db != null) db.closeRecordStore();
           }
           catch (Exception e2)
           {
           }
           return null;
        }
    }

    /**
     * Resets the record to the same single 0xFF byte that setArchiveAmount writes as a
     * placeholder, so afterwards the record is one byte long.
     */
    public static void clearArchiveRecord(byte index)
    {
        try
        {
            byte[] rec = {(byte)0xFF};
            RecordStore db = RecordStore.openRecordStore(archiveName, false);
            db.setRecord(index, rec, 0, rec.length);
            db.closeRecordStore();
        }
        catch (Exception e)
        {
           System.out.println("EmptyArchiveRecord Error:" + e.toString());
        }
    }

    // Copies the first 'length' bytes of record 'index' into record 'targetIndex'.
    public static boolean setArchiveShort(byte index, short length, byte targetIndex)
    {
        // If the read fails, readBuffer is null, and setArchiveRecord then fails on it and returns
        // false.
        byte readBuffer[] = getArchiveRecord(index, length);
        return setArchiveRecord(readBuffer, targetIndex);
    }

    public static void allocBuffer(int size)
    {
        // Drops any earlier buffer and puts the write position back to 0 before the new array is
        // made.
        resetBuffer();

        buffer = new byte[size];
    }

    public static void resetBuffer()
    {
        if (buffer != null)
        {
            buffer = null;
        }

        // After a reset without allocBuffer, getBuffer returns null and any write throws
        // NullPointerException.
        bufferPos = 0;
    }

    public static byte[] getBuffer()
    {
        return buffer;
    }

    public static void writeByte(byte value) {

        buffer[bufferPos++] = (byte)(value & 0xff);
    }

    public static void writeShort(short value) {

        // Low byte first: 0x1234 is written as 0x34, then 0x12.
        buffer[bufferPos++] = (byte)(value & 0xff);
        buffer[bufferPos++] = (byte)((value >> 8) & 0xff);
    }

    public static void writeInt(int value) {
        // Low byte first: 0x11223344 is written as 0x44, 0x33, 0x22, 0x11.
        buffer[bufferPos++] = (byte)(value & 0xff);
        buffer[bufferPos++] = (byte)((value >> 8) & 0xff);
        buffer[bufferPos++] = (byte)((value >> 16) & 0xff);
        buffer[bufferPos++] = (byte)((value >> 24) & 0xff);
    }

    public static short combineShort(byte b1, byte b2) {

        // Reverses writeShort: (0x34, 0x12) gives 0x1234. Masking b1 with 0xff stops sign
        // extension, so (byte)0xFF, 0x00 gives 255 and not -1. The shift binds tighter than the
        // mask.
        return (short)((b1 & 0xff) | (b2 << 8 & 0xff00));
    }

    public static int combineInt(byte b1, byte b2, byte b3, byte b4) {

        // Reverses writeInt: (0x44, 0x33, 0x22, 0x11) gives 0x11223344. The top byte keeps its
        // sign bit, so a b4 of (byte)0x80 gives a negative int.
        return (b1 & 0xff) | (b2 << 8 & 0xff00) | (b3 << 16 & 0xff0000) | (b4 << 24 & 0xff000000);
    }
}
