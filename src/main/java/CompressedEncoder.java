/*
 * Compresses a string into a packed bit stream using variable-length prefix codes built from a
 * definition string. The constructor reads each table entry as a code and a text piece and stores
 * them in a nested Hashtable trie. encode walks that trie to find the longest piece at each input
 * position and appends its code through emitBits, which packs bits least significant first into
 * outBuffer. A character with no piece is written as the escape code followed by sixteen raw bits,
 * and flushBits pads the last partial byte, the layout TrieDecoder reads back.
 */
import java.util.Hashtable;

public class CompressedEncoder {
    private byte[] outBuffer = new byte[65535];

    /**
     * Number of bits already filled in the byte at outPos; that byte stays open until later codes
     * complete it.
     */
    private int bitsUsed = 0;

    private int outPos = 0;

    private int eofCode;

    /**
     * Padding code for flushBits, taken from the first code longer than eight bits.
     */
    private int pendingCode;

    /**
     * Each level maps a Character key to a packed code (a piece ends here) and a Short key for the
     * same char to the next-level table; the two key types never compare equal, so both live in
     * one table.
     */
    private Hashtable trie;

    private Character[] charCache;

    private Short[] shortCache;

    private long totalOut = 0;

    private long totalIn = 0;

    /**
     * initTables must run first, because insertNode looks up keys through charKey and shortKey,
     * which read the caches.
     */
    public CompressedEncoder(String s) {
        trie = new Hashtable(1, 1.0f);
        initTables();
        buildCodes(s);
    }

    /**
     * Takes a packed code with the bit count in the top byte and the bits in the low 24,
     * first-sent bit lowest. A partial byte is topped up by adding the shifted code into it, so
     * its unused high bits must be zero. Example: with bitsUsed 5, a 6-bit code gives bc 3; its
     * low three bits fill the open byte, a new byte takes the other three, bc ends at -5, outPos
     * steps back and bitsUsed becomes 3.
     */
    private final void emitBits(int val) {
        int bc = val >> 24; // bit count
        int codeBits = val - (bc << 24);
        if (bitsUsed != 0 && bc > 0) {
            bc += bitsUsed - 8;
            val = codeBits << bitsUsed;
            outBuffer[outPos++] += (byte) val;
            codeBits = val >> 8;
            bitsUsed = 0;
        }
        while ((bc > 0)) {
            val = codeBits;
            outBuffer[outPos++] = (byte) val;
            codeBits = val >> 8;
            bc -= 8;
        }
        if (bc < 0) {
            outPos--;
            bitsUsed = bc + 8;
        }
    }

    /**
     * Returns the low 'bits' bits of code in reverse order, e.g. 0b110 with 3 bits gives 0b011;
     * zero bits gives 0.
     */
    private final int reverseBits(int code, int bits) {
        int newCode = 0;
        int mask = 1;
        int newMask = 1 << (bits - 1);
        while (bits > 0) {
            if ((code & mask) != 0) {
                newCode += newMask;
            }
            bits--;
            mask = mask << 1;
            newMask = newMask >> 1;
        }
        return newCode;
    }

    /**
     * A positive maxSize encodes into a fresh buffer of that size and puts the shared one back
     * afterwards; otherwise the 65535-byte buffer is reused. Output that does not fit throws
     * ArrayIndexOutOfBoundsException.
     */
    public synchronized byte[] encode(String s, int maxSize) {
        byte[] oldBuffer = null;
        if (maxSize > 0) {
            oldBuffer = outBuffer;
            outBuffer = new byte[maxSize];
        }
        bitsUsed = 0;
        outPos = 0;

        int end = s.length();
        totalIn += end;
        int inPos = 0;
        while (inPos < end) {
            int matchEnd = inPos + 1;

            Integer bestCode = null;
            Hashtable branch = trie;
            // Walk the trie as far as it goes, remembering the longest match.
            for (; inPos < end; inPos++) {
                char ch = s.charAt(inPos);
                Integer code = (Integer) branch.get(charKey(ch));
                if (code != null) {
                    matchEnd = inPos + 1;
                    bestCode = code;
                }
                branch = (Hashtable) branch.get(shortKey(ch));
                if (branch == null) {
                    break;
                }
            }
            // Resume just after the longest match, not where the walk stopped.
            inPos = matchEnd;

            // No piece starts with this character: emit the escape code, then the character itself
            // as sixteen bits (1 << 28 is a count of 16 in the top byte).
            if (bestCode == null) {
                emitBits(eofCode);
                emitBits((1 << 28) + s.charAt(inPos - 1));
            } else {
                emitBits(bestCode.intValue());
            }
        }
        flushBits();

        byte[] result = new byte[outPos];
        System.arraycopy(outBuffer, 0, result, 0, outPos);

        totalOut += outPos;

        if (maxSize > 0) {
            outBuffer = oldBuffer;
        }
        return result;
    }

    private final void buildCodes(String s) {
        int strLen = s.length();
        int length;
        int codeLength;
        int code = 1;
        int numBits = -33;
        int leastUsed = 0;
        int minBits = 0;
        // Each entry is one char, or 255 followed by piece length minus one and code length;
        // otherwise the char packs both, e.g. 45 gives length 45/21+1 = 3 and code length 45%21 =
        // 3. The piece text follows the header.
        for (int i = 0; i < strLen; i += length + 1) {
            char entry = s.charAt(i);
            if (entry == 255) {
                length = s.charAt(i + 1) + 1;
                codeLength = s.charAt(i + 2);
                i += 2;
            } else {
                length = entry / 21 + 1;
                codeLength = entry % 21;
            }
            // Codes are made by counting: the previous code plus one, carrying through trailing
            // ones by shifting them off, then padded with zero bits up to the entry's length.
            // Example: 0b101 drops its trailing 1 to 0b10, becomes 0b11 and shifts back to 0b110.
            if ((code & 1) == 0) {
                code++;
                while (numBits < codeLength) {
                    code <<= 1;
                    numBits++;
                }
            } else {
                while ((code & 1) == 1) {
                    code >>= 1;
                    numBits--;
                }
                code++;
                while (numBits < codeLength) {
                    code <<= 1;
                    numBits++;
                }
            }
            // Stored reversed with the length in the top byte, the form emitBits takes.
            Integer codeKey = new Integer(reverseBits(code, codeLength) + (codeLength << 24));
            String piece = s.substring(i + 1, i + length + 1);
            // The leading eight bits of the first code longer than eight bits are a prefix of that
            // code, so padding with them leaves a decoder partway along it when the input ends.
            if (pendingCode == 0 && codeLength > 8) {
                pendingCode = reverseBits(code >> (codeLength - 8), 8) + (1 << 27);
            }
            // This entry becomes the escape code and does not go into the trie.
            if (length == 3 && piece.equals(StringTable.getString(12890))) {
                eofCode = codeKey.intValue();
            } else {
                insertCode(piece, codeKey);
            }
        }
    }

    private final void initTables() {
        charCache = new Character[256];
        shortCache = new Short[256];
        for (int i = 0; i < charCache.length; i++) {
            charCache[i] = new Character((char) i);
            shortCache[i] = new Short((short) i);
        }
    }

    private final void insertCode(String piece, Object code) {
        insertNode(trie, piece, 0, code);
    }

    /**
     * A duplicate piece throws; an empty piece fails at charAt.
     */
    private final void insertNode(Hashtable t, String piece, int pos, Object code) {
        char c = piece.charAt(pos);

        if (pos + 1 >= piece.length()) {
            if (t.get(charKey(c)) != null) {
                throw new RuntimeException(StringTable.getString(12859)
                        + piece);
            }
            t.put(charKey(c), code);
        } else {
            Hashtable next = (Hashtable) t.get(shortKey(c));
            if (next == null) {
                next = new Hashtable(1, 1.0f);
                t.put(shortKey(c), next);
            }
            insertNode(next, piece, pos + 1, code);
        }
    }

    /**
     * Masks to sixteen bits and reuses cached objects for values below 256.
     */
    private final Character charKey(int c) {
        c = c & 65535;
        return (c < charCache.length ? charCache[c] : new Character((char) c));
    }

    private final Short shortKey(int c) {
        c = c & 65535;
        return (c < shortCache.length ? shortCache[c] : new Short((short) c));
    }

    private final void flushBits() {
        int phantomPos = outPos;
        if (bitsUsed != 0) {
            // With a partial byte open, one eight-bit padding code fills it and advances outPos,
            // which ends the loop; with no partial byte nothing is added.
            while (phantomPos == outPos) {
                emitBits(pendingCode);
            }
        }
    }
}
