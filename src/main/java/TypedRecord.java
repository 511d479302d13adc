import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Record of named values described by a parsed schema, with binary encoding
 * and decoding.
**/
public class TypedRecord {

    /**
     * Parser state, used only while parse runs. setSource(null) clears it at the end.
     */
    private String source;
    private int pos;
    private String label;
    private int firstSlot;

    // Strings and field information
    public Vector strings;
    public Hashtable index;

    /**
     * For each slot, a Vector of Integer type codes. Codes 0 to 12 are built in, and any larger
     * code is the slot of a nested layout.
     */
    private Vector layouts;
    public byte[] header = null;

    /**
     * The slot whose layout and name this record uses.
     */
    private int version; //active field record we are looking at
    private Hashtable values;

    /**
     * Creates a record and parses the given schema text into it.
    **/
    public static TypedRecord parseFrom(String data) {
        TypedRecord record = new TypedRecord();
        record.parse(data);
        return record;
    }

    /**
     * Records made here have no values table. Only records made by withVersion can hold values.
     */
    private TypedRecord() {
    }

    /**
     * Creates an empty record of the given version.
    **/
    private TypedRecord(int versionNumber) {
        version = versionNumber;
        values = new Hashtable();
    }


    /**
     * Creates a new TypedRecord that shares the schema of this one, but with a different
     * version. Returns the new TypedRecord. Doesn't alter the original
    **/
    public TypedRecord withVersion(int versionNumber) {
        TypedRecord newRecord = new TypedRecord(versionNumber);

        // The schema objects are shared by reference. A later parse on the original assigns new
        // objects and leaves the copies on the old ones.
        newRecord.index = index;
        newRecord.header = header;
        newRecord.label = label;
        newRecord.strings = strings;
        newRecord.layouts = layouts;

        return newRecord;
    }

    /**
     * Finds a version with a certain name and returns it as a new TypedRecord.
     * Doesn't modify the original.
    **/
    public TypedRecord select(String versionName) {
        // The name must be a slot name. An unknown name throws, and a name that has value names
        // fails the Number cast.
        Number realIndex = (Number) index.get(versionName);
        return withVersion(realIndex.intValue());
    }


    /**
     * Returns true if the str field name matches the field name of the given version.
     * If the version and str match, return true, else false.
    **/
    public boolean matchesName(String str) {
        return str.equals(strings.elementAt(version));
    }

    /**
     * Returns which field version you are on.
    **/
    public int getVersion() {
        return version;
    }

    /**
     * Returns the label of the current TypedRecord.
    **/
    public String getLabel() {
        return label;
    }

    /**
     * Returns the first slot after the given one whose layout starts with code 0, so starting from
     * -1 finds the first such slot. Throws when none is left.
     */
    private final int nextIndex(int slot) {
        Integer zero = new Integer(0);
        do {
            slot++;
        } while ( slot < layouts.size()
               && (layouts.elementAt(slot) == null
                   || ((Vector) layouts.elementAt(slot)).size() == 0
                   || !((Vector) layouts.elementAt(slot))
                            .elementAt(0)
                            .equals(zero)
                  )
              );

        if (slot < layouts.size()) {
            return slot;
        } else {
             throw new RuntimeException(StringTable.getString(14769));
        }
    }

    /**
     * Parses the TypedRecord code and builds the Hashtable associated with it.
    **/
    public synchronized void parse(String data) {

        String FIELD_MARKER = StringTable.getString(6611);
        String TYPE_HEADER = StringTable.getString(550);

        Hashtable valueTypes;

        /* Reads the label, the first field index and the field names up to an
        empty token. */
        setSource(data);
        // Input layout: the label, the first slot and each name are followed by a marker, and an
        // empty name (a marker right after a marker) ends the names. Layouts follow, each a list
        // of marker-ended ints closed by an extra marker. A type header then starts groups of
        // marker-ended value names, each closed by an extra marker, and an empty group ends the
        // input.
        label = readToken(FIELD_MARKER);
        firstSlot = readInt(FIELD_MARKER);

        // Names are stored from slot firstSlot on. Slots below it stay null and get no index
        // entry.
        int numStrings = firstSlot;
        strings = new Vector();

        while (true) {
            if (consume(FIELD_MARKER)) {
                index = new Hashtable();

                int i = 0;
                while (true) {
                    if (i >= strings.size()) {

                        layouts = new Vector();
                        // Layouts start at the same slot as names, so the n-th name and the n-th
                        // layout share a slot.
                        int layoutIndex = firstSlot;

                        // Parse field type information
                        while (true) {
                            if (consume(TYPE_HEADER)) {

                                int enumSlot = -1;
                                while (true) {
                                    if (consume(FIELD_MARKER)) {

                                        // Finished with parse
                                        setSource(null);
                                        return;
                                    }

                                    // Value-name groups go, in order, to the successive slots
                                    // whose layout begins with code 0.
                                    enumSlot = nextIndex(enumSlot);
                                    String s = (String) strings.elementAt(enumSlot);
                                    valueTypes = new Hashtable();
                                    index.put(s, valueTypes);

                                    // Tags count from 0 in listed order, restarting for each
                                    // group.
                                    byte tag = 0;

                                    while (!consume(FIELD_MARKER)) {
                                        String name = readToken(FIELD_MARKER);
                                        valueTypes.put(name, new Byte(tag++));
                                    }
                                }

                            }

                            Vector fields = new Vector();
                            setAt(layouts, layoutIndex, fields);

                            while (!consume(FIELD_MARKER)) {
                                fields.addElement(new Integer(readInt(FIELD_MARKER)));
                            } // while (!consume(FIELD_MARKER))

                            layoutIndex++;

                        } // while (true)

                    } // if (i >= strings.size())

                    if (strings.elementAt(i) != null) {
                        // A repeated name keeps the last slot it appears at.
                        index.put(strings.elementAt(i), new Integer(i));
                    } // if (strings.elementAt(i) != null)

                    i++;

                } // while (true) 2

            } // if (consume(FIELD_MARKER))

            setAt(strings, numStrings++, readToken(FIELD_MARKER));

        } // while (true)
    } // parse()


    /**
     * Pads the vector with nulls until index exists, then sets the element at index.
    **/
    private final void setAt(Vector vect, int slot, Object value) {
        while (true) {
            if (vect.size() > slot) {
                vect.setElementAt(value, slot);
                return;
            } // if
            vect.addElement(null);
        } //while
    }


    /**
     * Returns true if the source continues with the given String at the current
       position, and then moves the position past it; false if not.
    **/
    private final boolean consume(String str) {
        // Only a match exactly at pos counts. A later occurrence leaves pos unchanged.
        int i = source.indexOf(str, pos);
        if (i == pos) {
            pos += str.length();
            return true;
        }
        return false;
    } // consume() method

    /**
     * Parses the string using a certain flag, then returns that value as an Integer.
    **/
    private final int readInt(String flag) {
        return Integer.parseInt(readToken(flag));
    }

    /**
     * Sets the current source string, resets the source position to 0.
    **/
    private final void setSource(String str) {
        source = str;
        pos = 0;
    }

    /**
     * Generic string reading function. Reads the text up to the next flag and moves
     * past the flag. Returns null if no flag follows.
    **/
    private final String readToken(String flag) {
        // When null is returned, pos is unchanged.
        int n = source.indexOf(flag, pos);
        if (n < 0) {
            return null;
        }
        String token = source.substring(pos, n);
        pos = n + flag.length();
        return token;
    }


    /**
     * Decodes a record from an array of bytes. Returns null on a read error.
    **/
    public TypedRecord fromBytes(byte[] data) {
        // The input must begin with the version short. A header written by encode is not skipped
        // here.
        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));
        return readFrom(inputStream);
    }

    /**
     * Reads a version number and a record of that version from an input stream,
     * returns it.
    **/
    private final TypedRecord readFrom(DataInputStream inputStream) {
        try {
            // The short is sign-extended, so versions above 32767 come back negative.
            short ver = inputStream.readShort();
            TypedRecord record = withVersion(ver);
            readField(inputStream, ver, record);
            return record;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Removes a leading marker character; a lone marker stands for null.
    **/
    private static String stripMarker(String s) {
        // A leading char 0 marks the value. "\0" alone reads as null, and "\0abc" reads as "abc".
        if (s != null && s.length() != 0  && s.charAt(0) == 0) {
            if (s.length() == 1) {
                return null;
            }
            else {
                return s.substring(1);
            }
        }

        return s;
    }

    /**
     * Writes null as the marker and escapes strings that already start with it.
    **/
    private static String addMarker(String s) {
        // Null becomes the marker alone. A string already starting with the marker gets one more,
        // so reading strips exactly one and restores it.
        if (s == null) {
            return StringTable.getString(10525);
        }

        if (s.startsWith(StringTable.getString(10525))) {
            return new StringBuffer(StringTable.getString(10525)).append(s).toString();
        }

        return s;
    }


    /**
     * Reads the fields of the given layout into record, or returns the single value
     * when the layout is a plain type.
    **/
    private final Object readField(DataInputStream inputStream,
                                        int fieldIndex, TypedRecord record)
                                        throws IOException {
        // A null record means a nested layout: a new record of that slot is filled and returned.
        if (record == null) {
            record = withVersion(fieldIndex);
        }


        Vector fields = (Vector)layouts.elementAt(fieldIndex);


        for (int i = 0; i < fields.size(); ++i) {
            int type = ((Integer) fields.elementAt(i)).intValue();

            // A built-in code returns its value at once, and later entries of the layout are
            // ignored. Codes 0 and 2 both read one byte.
            switch (type) {
             case 0: // Byte

                return new Byte(inputStream.readByte());
             case 1: // Boolean
                // Any positive byte reads as true. Zero and negative bytes read as false.
                return new Boolean(inputStream.readByte() > 0);
             case 2: // Byte
                return new Byte(inputStream.readByte());
             case 3: // Short

                return new Short(inputStream.readShort());
             case 4: // Int
                return new Integer(inputStream.readInt());
             case 5: // Long
                return new Long(inputStream.readLong());
             case 6: // Float
                return new Float(inputStream.readFloat());
             case 7: // Double
                return new Double(inputStream.readDouble());
             case 8: // Char
                return new Character(inputStream.readChar());
             case 9: // String
                return ChatApplet.cleanString(stripMarker(inputStream.readUTF()));
             case 10: // Unsupported
                throw new RuntimeException(StringTable.getString(405));
             case 11: // Repeat
                {
                    // A repeat takes three layout entries: code 11, the item slot, and one more
                    // entry that is skipped below.
                    int slot = ((Integer) fields.elementAt(++i)).intValue();
                    String listName = (String) strings.elementAt(slot);
                    Vector accum = new Vector();
                    // The list is stored before its items are read.
                    record.put(listName, accum);

                    while (true) {
                        // Each item is preceded by byte 11. Any other byte ends the list and is
                        // consumed.
                        if (inputStream.readByte() != 11) // Repeat char
                            break;
                        accum.addElement(readField(inputStream,
                                                            slot, null));
                    }


                    ++i;
                }

                break;

             case 12: // EndRepeat
                throw new RuntimeException(StringTable.getString(437));
             default:
                String fieldName = (String) strings.elementAt(type);
                // Codes above 12 read a nested record and store it under that slot's name.
                record.put(fieldName, readField(inputStream, type, null));
                break;
            }
        }

        return record;
    }

    public TypedRecord putBoolean(String name, boolean b) {
        return put(name, new Boolean(b));
    }

    public TypedRecord putByte(String name, byte b) {
        return put(name, new Byte(b));
    }

    public TypedRecord putShort(String name, short s) {
        return put(name, new Short(s));
    }

    /**
     * Puts Long with the name given
    **/
    public TypedRecord putLong(String name, long l) {
        return put(name, new Long(l));
    }

    /**
     * Puts String with the name given
    **/
    public TypedRecord putString(String name, String str) {
        // Unlike put, a null here leaves any existing value in place.
        if (str != null) {
            put(name, str);
        }

        return this;
    }


    public TypedRecord putRecord(String name, TypedRecord rec) {
        put(name, rec);

        return this;
    }


    /**
     * Stores value under the name, or removes the name when value is null.
    **/
    private final TypedRecord put(String name, Object value) {
        // Null removes the entry, since Hashtable rejects null values.
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }

        return this;
    }

    /**
     * Appends obj to the list stored under name, creating the list if needed.
     * Returns this TypedRecord.
    **/
    public TypedRecord addValue(String name, Object obj) {
        Vector list = (Vector) values.get(name);

        if (list == null) {
            list = new Vector();
            values.put(name, list);
        }

        list.addElement(obj);

        return this;
    }

    /**
     * Returns a java.util.Vector in the Hashtable, using name as the key. If the
       key returns no value, create a vector and return it.
    **/
    public Vector getList(String key) {
        // A missing key yields a new empty Vector that is not stored. Adding to it leaves the
        // record unchanged; addValue stores the list.
        Vector vect = (Vector) values.get(key);

        if (vect == null) {
            vect = new Vector();
        }

        return vect;
    }

    /**
     * Literally java.util.Hashtable.get()
    **/
    private final Object lookup(Object key) {
        return values.get(key);
    }

    /**
     * Returns true if a value is stored under key.
    **/
    public boolean containsKey(Object key) {
        return values.containsKey(key);
    }

    /**
     * Returns the record associated with the name.
    **/
    public TypedRecord getRecord(Object name) {
        return (TypedRecord) values.get(name);
    }

    /**
     * Literally values.get(name)
    **/
    public boolean getBoolean(String name) {
        // This and the typed getters below throw NullPointerException for a missing name and
        // ClassCastException for a value of another type.
        return ((Boolean) values.get(name)).booleanValue();
    }


    /**
     * Returns from the values Hashtable using name. Returned value must be
       correctly typed.
    **/
    public int getShort(String name) {
        return ((Short) values.get(name)).shortValue();
    }

    public int getInt(String name) {
        return ((Integer) values.get(name)).intValue();
    }


    public byte getByte(String name) {
        return ((Byte) values.get(name)).byteValue();
    }

    public long getLong(String name) {
        return ((Long) values.get(name)).longValue();
    }

    public float getFloat(String name) {
        return ((Float) values.get(name)).floatValue();
    }

    public String getString(String name) {
        return (String) values.get(name);
    }

    public byte getByteValue(String name) {
        return ((Byte) values.get(name)).byteValue();
    }

    public boolean hasValue(String name, String valueName) {
        Hashtable valueTypes = (Hashtable) index.get(name);
        Object value = valueTypes.get(valueName);
        if (value == null) {
            throw new RuntimeException(new StringBuffer(StringTable.getString(460)).append(valueName).append(StringTable.getString(476)).append(name).toString());
        }

        // True only when the stored value is the Byte tag of valueName. Byte.equals is false for
        // any other type.
        return value.equals(values.get(name));
    }

    public Byte getValueTag(String name, String valueName) {
        Hashtable valueTypes = (Hashtable) index.get(name);
        // Returns null when valueName is not listed. An unknown name throws.
        return (Byte) valueTypes.get(valueName);
    }

    public String encodeToString(TypedRecord rec) {
        byte[] encoded = encode(rec);

        if (encoded == null) {
            return null;
        }

        StringBuffer buffer = new StringBuffer(encoded.length);

        for (int i = 0; i < encoded.length; ++i) {
            buffer.append((char) (encoded[i] & 0xFF));
        }

        return buffer.toString();
    }

    public byte[] encode(TypedRecord rec) {
        try {
            int versionNum = rec.getVersion();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(stream);

            if (header != null) {
                writer.write(header);
            }

            // writeShort keeps only the low 16 bits of the version.
            writer.writeShort(versionNum);
            writeField(rec, versionNum, writer);
            writer.flush();

            return stream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Nested codes look up their value in obj by slot name, so obj must then be a TypedRecord.
     * Built-in codes write obj itself.
     */
    private final void writeField(Object obj, int fieldIndex,
                                          DataOutputStream writer)
                                          throws IOException {
        Vector fields = (Vector) layouts.elementAt(fieldIndex);

        for (int i = 0; i < fields.size(); ++i) {
            int type = ((Integer) fields.elementAt(i)).intValue();
            switch (type) {
             case 0: // Byte
                writer.writeByte(((Byte) obj).byteValue());
                break;
             case 1: // Boolean
                // Writes 1 or 0. The reader takes any positive byte as true.
                writer.writeByte(((Boolean) obj).booleanValue() ? 1 : 0);
                break;
             case 2: // Byte
                writer.writeByte(((Byte) obj).byteValue());
                break;
             case 3: // Short
                writer.writeShort(((Short) obj).shortValue());
                break;
             case 4: // Int
                writer.writeInt(((Integer) obj).intValue());
                break;
             case 5: // Long
                writer.writeLong(((Long) obj).longValue());
                break;
             case 6: // Float
                writer.writeFloat(((Float) obj).floatValue());
                break;
             case 7: // Double
                writer.writeDouble(((Double) obj).doubleValue());
                break;
             case 8: // Char
                // Writes two bytes, which readChar reads back.
                writer.writeShort(((Character) obj).charValue());
                break;
             case 9: // String
                writer.writeUTF(addMarker((String)obj));

                break;
             case 10: // Unsupported
                throw new RuntimeException(StringTable.getString(405));
             case 11: // Repeat
                {
                    int slot = ((Integer) fields.elementAt(++i)).intValue();
                    String listName = (String) strings.elementAt(slot);
                    Vector list = (Vector) ((TypedRecord) obj).lookup(listName);

                    // A missing list writes no items, but the end byte 12 is still written so the
                    // reader stops there.
                    if (list != null) {
                        for (int j = 0; j < list.size(); ++j) {
                            writer.writeByte(11);
                            this.writeField(list.elementAt(j), slot, writer);
                        }
                    }


                    writer.writeByte(12);
                    // Skips the third repeat entry, matching readField.
                    ++i;
                }

                break;

             case 12: // EndRepeat
                throw new Error(StringTable.getString(437));

             default:
                this.writeField(((TypedRecord) obj).lookup(strings.elementAt(type)),
                                     type, writer);
                break;

            }
        }
    }



    /**
     * Collects the key and value of each entry of the record's list into a Hashtable.
    **/
    public Hashtable toHashtable(TypedRecord obj) {
        Hashtable table = new Hashtable();
        // An entry lacking either string makes Hashtable.put throw. A later duplicate key replaces
        // an earlier one.
        Vector list = obj.getList(StringTable.getString(385));
        for (int i = 0; i < list.size(); ++i) {
            TypedRecord rec = (TypedRecord) list.elementAt(i);
                table.put(rec.getString(StringTable.getString(395)),
                                rec.getString(StringTable.getString(399)));
        }

        return table;
    }

    /**
     * Simple wrapper for getting the name of the currently active field
    **/
    public String currentName() {
        return (String) strings.elementAt(this.getVersion());
    }


} // public class TypedRecord
