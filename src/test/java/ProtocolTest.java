/*
 * Checks the wire format without a server. Frame prefixes written by ChatApplet.encodeLength are
 * read back by ServerConnection's private readFrame, reached by reflection. The TypedRecord codec
 * is built from the schema.txt resource, round-trips toolbar and member-list records, and throws
 * for an enum value the schema does not list.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Scanner;
import java.util.Vector;
import org.junit.Test;

/** Wire rules the connection rests on: the frame length prefix and the schema codec. */
public class ProtocolTest {

    static String schemaText() {
        InputStream in = ProtocolTest.class.getResourceAsStream("/schema.txt");
        // The "\A" delimiter makes next() return the whole resource as one ISO-8859-1 string,
        // which is trimmed. A missing resource makes the Scanner constructor throw.
        return new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next().trim();
    }

    static TypedRecord codec() {
        return TypedRecord.parseFrom(schemaText());
    }

    @Test
    public void lengthPrefixIsReadBackByTheFrameReader() throws Exception {
        Method readFrame = ServerConnection.class.getDeclaredMethod("readFrame", InputStream.class);
        readFrame.setAccessible(true);
        // The sizes sit in pairs on both sides of each step where the prefix grows. 128 takes 1
        // byte and 129 takes 2, 8192 takes 2 and 8193 takes 3, and 1<<21 takes 3 while one more
        // takes 4.
        int[] sizes = { 1, 2, 128, 129, 8192, 8193, 1 << 21, (1 << 21) + 1 };
        int[] prefixLengths = { 1, 1, 1, 2, 2, 3, 3, 4 };
        for (int i = 0; i < sizes.length; i++) {
            byte[] prefix = ChatApplet.encodeLength(sizes[i]);
            assertEquals("prefix of " + sizes[i], prefixLengths[i], prefix.length);
            byte[] frame = new byte[prefix.length + sizes[i]];
            System.arraycopy(prefix, 0, frame, 0, prefix.length);
            // The marker byte must come back as the last byte read. This shows the reader took
            // exactly prefix-plus-size bytes and put the end of the payload in the right place.
            frame[frame.length - 1] = 42;
            byte[] read = (byte[]) readFrame.invoke(null, new ByteArrayInputStream(frame));
            assertEquals(sizes[i], read.length);
            assertEquals(42, read[read.length - 1]);
        }
    }

    @Test
    public void recordsSurviveEncodeAndDecode() {
        TypedRecord codec = codec();
        assertEquals("1", codec.getLabel());
        TypedRecord button = codec.select("button").putString("text", "Help").putString("command", "/help");
        // An enum field is stored as the byte tag that getValueTag gives for the value's name.
        button.putByte("align", codec.getValueTag("align", "right").byteValue());
        TypedRecord toolbar = codec.select("toolbar").putString("window", "lobby").addValue("button", button);
        TypedRecord back = codec.fromBytes(codec.encode(toolbar));
        assertTrue(back.matchesName("toolbar"));
        assertEquals("lobby", back.getString("window"));
        TypedRecord b = (TypedRecord) back.getList("button").elementAt(0);
        assertEquals("/help", b.getString("command"));
        // A field that was never set comes back null, and a list that was never set comes back
        // empty rather than null.
        assertNull(b.getString("image"));
        assertTrue(b.hasValue("align", "right"));
        assertEquals(0, back.getList("timedbutton").size());

        TypedRecord users = codec.select("users").putString("window", "lobby").addValue("member", "ann").addValue("member", "bob");
        Vector members = codec.fromBytes(codec.encode(users)).getList("member");
        // Repeated addValue calls keep their order through encoding.
        assertEquals("[ann, bob]", members.toString());
    }

    @Test
    public void unknownEnumValueIsAnError() {
        TypedRecord button = codec().select("button");
        try {
            // hasValue throws for a value that the schema's enum does not list, instead of
            // returning false.
            button.hasValue("align", "middle");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unknown value 'middle' for align", e.getMessage());
        }
    }
}
