/*
 * open reads a header: an int block count followed by that many int lengths. readBlock and
 * skipBlocks then walk the blocks in file order through the shared index, and readBlock unmasks
 * each byte with the key passed to open. open must run before either of them, and close drops the
 * stream and the length table.
 */
package unnamed;

import java.io.DataInputStream;

// Data reader - reads XOR-masked data blocks from a bundled resource.

public final class DataReader
{

    public DataReader()
    {
        key = 0;
    }

    public final void open(String path, byte key)
    {
        this.key = key;
        index = 0;
        try
        {
            input = new DataInputStream(getClass().getResourceAsStream(path));
            lengths = new int[input.readInt()];
            for(int k = 0; k < lengths.length; k++)
                lengths[k] = input.readInt();

        }
        catch(Exception exception) { }
    }

    public final void close()
    {
        lengths = null;
        try
        {
            input.close();
        }
        catch(Exception e)
        {
            System.out.println(e);
        }
        input = null;
    }

    public final byte[] readBlock()
    {
        // The array is sized outside the try, so a call after the last block throws instead of
        // being caught.
        byte block[] = new byte[lengths[index]];
        try
        {
            for(int i = 0; i < block.length; i++)
                block[i] = (byte)(input.readByte() ^ key);

        }
        catch(Exception e)
        {
            System.out.println(e);
        }
        // The index moves on even after a read error, and the rest of the block is left
        // zero-filled.
        index++;
        return block;
    }

    public final void skipBlocks(int count)
    {
        try
        {
            for(int i = 0; i < count; i++)
            {
                input.skipBytes(lengths[index]);
                index++;
            }

        }
        catch(Exception e)
        {
            System.out.println(e);
        }
    }

    public DataInputStream input;
    public int lengths[];
    public byte key;
    public int index;
}
