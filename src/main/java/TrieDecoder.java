/**
 * A prefix trie-based decoder for variable length encoding.
 */
public class TrieDecoder {
	/**
	 * Each node is an Object[2]. An inner node holds two child nodes; a leaf holds null and its
	 * piece.
	 */
	private Object[] root = new Object[2];

	private Object eofToken;

	// Current input state.
	private byte[] inBuffer; // We decode from here.
	private int bitPos = 0; // Current bit within the current byte.
	private int bytePos = 0;
	private boolean done;

	private long totalOut = 0; // Characters output overall.
	private long totalIn = 0; // Bytes into me, overall.

	public TrieDecoder(String def) {
		buildTree(root, def);
	}

	private final void buildTree(Object[] cur, String def) {
		int pieceSize;
		int defLen = def.length();
		int i = 0;
		char ch;
		String piece;
		int codeLength;
		int code = 1;
		int numBits = -33;
		int leastUsed = 0;
		int minBits = 0;
		while (i < defLen) {
			// Piece length and code length from the table entry.
			ch = def.charAt(i);
			if (ch == 255) {
				pieceSize = def.charAt(i + 1) + 1;
				codeLength = def.charAt(i + 2);
				i += 2;
			} else {
				pieceSize = (ch / 21) + 1;
				codeLength = ch % 21;
			}

			if ((code & 1) == 0) {
				code = code + 1;
				while (numBits < codeLength) {
					code = code << 1;
					numBits++;
				}
			} else {
				while ((code & 1) == 1) { // 'have 1 for least sig. bit
					code = code >> 1;
					numBits--;
				}
				code = code + 1;
				// 'add 1 (to restore zero to least sig. bit)
				while (numBits < codeLength) {
					code = code << 1;
					numBits++;
				}
			}

			// Reverse order of bits since bits are read from the least significant end
			int reversed = reverseBits(code, codeLength);

			i++; // Index of string at top of loop.
			piece = def.substring(i, i + pieceSize);
			// eofToken keeps this exact String instance. decode compares by identity, so only this
			// leaf triggers the escape.
			if ((pieceSize == 3) && piece.equals(StringTable.getString(12890))) {
				eofToken = piece;
			}

			// insert this leaf into the map
			insertLeaf(cur, piece, reversed, codeLength);
			i += pieceSize;
		}
	}

	public synchronized String decode(byte[] data) {
		if (data == null) {
			return null;
		}
		// The initial capacity is about 1.67 characters per input byte; the buffer grows as
		// needed.
		StringBuffer sb = new StringBuffer(data.length * 100 / 60);
		inBuffer = data;
		bitPos = 0;
		bytePos = 0;
		// Empty input returns "" without reading any bits.
		done = data.length == 0;

		Object[] cell = root;

		// Bits left over after the last full code are dropped when the data ends.
		while (!done) {
			cell = (Object[]) cell[readBit()]; // Left or right child.
			if (cell[0] == null) { // The child is a leaf
				if (cell[1] == eofToken) {
					// Escaped character: read 16 raw bits.
					int c = 0;
					for (int i = 0; i < 16; ++i) {
						c += (readBit() << i);
					}
					sb.append((char) c);
				} else {
					sb.append((String) cell[1]);
				}
				cell = root;
			}
		}

		String s = sb.toString();
		totalOut += s.length();
		totalIn += data.length;

		return s;
	}

	private final boolean insertLeaf(Object[] cell, String piece, int code,
			int length) {
		// length counts the code bits still to follow. code is consumed least significant bit
		// first, which is why buildTree reverses it.
		if (length == 0) { // This is the location for the character; add it.
			cell[1] = piece;
			if (cell[0] != null) {
				return false; // can't extend; this is already a prefix of something
			}
			return true;
		} else { // Recurse
			if (cell[0] == null) {
				if (cell[1] != null) {
					return false; // can't split this leaf; it contains a prefix and a longer key
				}
				cell[0] = new Object[2];
				cell[1] = new Object[2];
			}
			return insertLeaf((Object[]) cell[code & 1], piece, code >> 1,
					length - 1);
		}
	}

	private final int readBit() {
		// Bits are read least significant first within each byte; done is set once the last byte
		// is consumed.
		int i = ((inBuffer[bytePos] & (1 << bitPos)) != 0) ? 1 : 0;
		bitPos++;
		if (bitPos > 7) {
			bitPos = 0;
			bytePos++;
			done = (bytePos == inBuffer.length);
		}
		return i;
	}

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
}
