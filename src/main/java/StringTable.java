/*
 * Serves strings by numeric id from one byte array loaded when the class initializes. It caches
 * the last string built for each of 256 slots, chosen by the id's low byte. getString is
 * synchronized because it updates both cache arrays together. If the resource cannot be found,
 * data stays null and a cache miss in getString throws NullPointerException.
 */
import java.io.InputStream;

public class StringTable
{
    // A string starts at offset id; the byte just before it holds its length.
    @SuppressWarnings("deprecation")
    public static final synchronized String getString(int id_)
    {
        // Example: id 15243 has low byte 139, so it shares slot 139 with every other id whose low
        // byte is 139. Alternating between two such ids rebuilds the string on each call.
        int slot = id_ & 0xff;
        if (keyCache[slot] != id_)
        {
            keyCache[slot] = id_;
            // A negative id uses only its low 16 bits as the offset, but the full negative id
            // stays the cache key.
            if (id_ < 0)
            {
                id_ &= 0xffff;
            }

            // Uses the deprecated String(bytes, hibyte, offset, count) constructor with hibyte 0,
            // so each byte becomes one char from 0 to 255. intern makes equal strings share one
            // instance.
            stringCache[slot] =
                new String(data, 0, id_, data[id_ - 1] & 0xff).intern();
        }
        return stringCache[slot];
    }

    // Loads the masked string data; a 24-bit length header comes first and its low byte is the XOR key.
    static
    {
        try
        {
            InputStream source = null;
            Class ref = new StringTable().getClass();
            try {
                source = ref.getResourceAsStream(ColorTheme.unscramble("{a-aievu"));
            } catch (Exception e) {}

            // The second resource name is tried only when the first lookup yields no stream.
            if (source == null)
            {
                source = ref.getResourceAsStream(ColorTheme.unscramble("{a-aievu\u00a9"));
            }

            if (source != null)
            {
                int[] buf = new int[3];
                buf[0] = source.read();
                buf[1] = source.read();
                buf[2] = source.read();
                int len = buf[0] << 16 | buf[1] << 8 | buf[2];

                int offset = 0;
                byte key = (byte)len;
                data = new byte[len];
                byte[] buffer = StringTable.data;
                // read may return fewer bytes than requested, so each chunk is unmasked as it
                // arrives. The loop stops early at end of stream, leaving the rest of data zero.
                while (len != 0) {
                    int i = source.read(buffer, offset, len);
                    if (i == -1) {
                        break;
                    }

                    len -= i;
                    int max = offset + i;
                    for (; offset < max; offset++) {
                        buffer[offset] = (byte)(buffer[offset] ^ key);
                    }
                }

                source.close();
            }
        }
        catch (Exception e) {}
    }

    static byte[] data;
    static String[] stringCache = new String[256];
    static int[] keyCache       = new int[256];
}
