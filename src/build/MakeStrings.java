import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Build step: writes the string table za.class (read by StringTable) from the readable source
 * strings.tsv. Layout: a 24-bit length, then the table XORed with the length's low byte;
 * the string with ID p starts at offset p and the byte at p-1 holds its length.
 * Usage: java MakeStrings.java strings.tsv out/za.class
 */
public class MakeStrings
{
    public static void main(String[] args) throws Exception
    {
        List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        byte[] table = new byte[65536];
        boolean[] used = new boolean[65536];
        int size = 0;
        for (String line : lines)
        {
            if (line.isEmpty() || line.startsWith("#"))
            {
                continue;
            }
            String[] cols = line.split("\t", -1);
            int id = Integer.parseInt(cols[0]);
            String text = unescape(cols[1]);
            if (text.length() > 255)
            {
                throw new IllegalArgumentException("String too long at " + id);
            }
            for (int i = id - 1; i < id + text.length(); i++)
            {
                if (used[i])
                {
                    throw new IllegalArgumentException("String " + id + " overlaps another at " + i);
                }
                used[i] = true;
            }
            table[id - 1] = (byte) text.length();
            for (int i = 0; i < text.length(); i++)
            {
                table[id + i] = (byte) text.charAt(i);
            }
            size = Math.max(size, id + text.length());
        }
        byte key = (byte) size;
        Files.createDirectories(Paths.get(args[1]).toAbsolutePath().getParent());
        try (FileOutputStream out = new FileOutputStream(args[1]))
        {
            out.write(new byte[] { (byte) (size >> 16), (byte) (size >> 8), key });
            for (int i = 0; i < size; i++)
            {
                out.write(table[i] ^ key);
            }
        }
    }

    static String unescape(String s)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {
            if (s.startsWith("\\u", i))
            {
                b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            }
            else
            {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }
}
