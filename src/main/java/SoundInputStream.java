import java.io.IOException;
import java.io.InputStream;

/*sound stream over an in-memory buffer of MIDI bytes*/
public class SoundInputStream extends InputStream
{
    public SoundInputStream()
    {
        // Room for 700 bytes to start with; write() doubles it whenever it fills up.
        data = new int[700];
        writePos = readPos = 0;
    }

    public void write(int b)
    {
        // -1 is dropped, so it never enters the buffer.
        if (b == -1) {
            return;
        }
        data[writePos++] = b;
        if (writePos == data.length) {
            int[] grown = new int[data.length * 2];
            System.arraycopy(data, 0, grown, 0, writePos);
            data = grown;
        }
    }

    public int read() throws IOException
    {
        System.out.println("sound " + writePos + " " + readPos);
        if (readPos >= data.length)
            throw new IOException();
        if (readPos < writePos) {
            return data[readPos++];
        }
        return -1;
    }

    public int read(byte b[], int off, int len) throws IOException
    {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        if (readPos >= writePos) {
            return -1;
        }
        int i;
        for (i = 0; i < len; i++) {
            if (readPos < writePos) {
                // Keeps the low 8 bits, so 300 becomes 44.
                b[off + i] = (byte)data[readPos++];
            } else {
                return i;
            }
        }
        return len;
    }

    public void reset()
    {
        // Only reading rewinds; writePos stays, so the buffered bytes replay.
        readPos = 0;
    }

    int[] data;
    int readPos, writePos, mark;
}
