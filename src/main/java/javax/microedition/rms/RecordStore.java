/*
 * Holds every record in memory and rewrites the whole file after each add or change, so the file
 * mirrors the list. openRecordStore loads the file, or writes an empty one when create is set.
 * Records are copied going in and coming out, and a record's id is its list index plus one.
 */
package javax.microedition.rms;

import com.norlelix.crabball.MainActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * A record store kept as one file in the app's private files. Record ids start at 1 and follow
 * the order records were added in.
 */
public class RecordStore
{
    private final File file;
    private final Vector<byte[]> records = new Vector<byte[]>();
    
    private RecordStore(File file)
    {
        this.file = file;
    }
    
    /**
     * Throws when the store does not exist and create is false.
     */
    public static RecordStore openRecordStore(String name, boolean create) throws IOException
    {
        // Each store name maps to the name plus .rms under the app's files directory.
        RecordStore rs = new RecordStore(new File(MainActivity.activity.getFilesDir(), name + ".rms"));
        if (rs.file.exists())
        {
            DataInputStream dis = new DataInputStream(new FileInputStream(rs.file));
            try
            {
                // File layout: a record count, then for each record its byte length and its bytes,
                // as big-endian ints; two records of 3 and 5 bytes take 4+4+3+4+5 = 20 bytes.
                for (int n = dis.readInt(); n > 0; n--)
                {
                    byte[] record = new byte[dis.readInt()];
                    dis.readFully(record);
                    rs.records.addElement(record);
                }
            } finally {
                dis.close();
            }
        }
        else if (create)
            rs.write();
        else
            throw new FileNotFoundException(name);
        return rs;
    }
    
    public int getNumRecords()
    {
        return records.size();
    }
    
    public int getNextRecordID()
    {
        return records.size() + 1;
    }
    
    public byte[] getRecord(int id)
    {
        // An id of 0 or one past the count throws from Vector.elementAt.
        return records.elementAt(id - 1).clone();
    }
    
    public void setRecord(int id, byte[] data, int offset, int numBytes) throws IOException
    {
        records.setElementAt(Arrays.copyOfRange(data, offset, offset + numBytes), id - 1);
        write();
    }
    
    public int addRecord(byte[] data, int offset, int numBytes) throws IOException
    {
        records.addElement(Arrays.copyOfRange(data, offset, offset + numBytes));
        write();
        return records.size();
    }
    
    public void closeRecordStore()
    {
    }
    
    private void write() throws IOException
    {
        // Opening the stream truncates the old file before the new contents are written.
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
        try
        {
            dos.writeInt(records.size());
            for (byte[] record : records)
            {
                dos.writeInt(record.length);
                dos.write(record);
            }
        } finally {
            dos.close();
        }
    }
}
