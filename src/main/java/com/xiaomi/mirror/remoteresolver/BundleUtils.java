/*
 * Turns an Android Bundle into a compact little-endian byte layout and back, and wraps that layout
 * in Base64 text through encode and decode. toByteArray walks the keys and picks a one-byte tag
 * for each value through an instanceof chain, writing strings through writeString and other
 * Serializable values through writeSerializable. toBundle reads the same layout and switches on
 * the tag, using readString and readSerializable. Nested bundles recurse in both directions as
 * length-prefixed blocks. The tag constants are the only contract between writer and reader, so
 * both sides must change together.
 */
package com.xiaomi.mirror.remoteresolver;

import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class BundleUtils {
    /**
     * One-byte tags: KEY starts every entry and the others come before each value. toBundle
     * switches on these exact values, so each must stay distinct and fit in a signed byte; BUNDLE
     * is -1 and SERIALIZABLE is 127.
     */
    public static final byte BUNDLE = -1;
    public static final byte KEY = -128;
    public static final byte NULL = 0;
    public static final byte BYTE = 1;
    public static final byte BYTE_ARRAY = 2;
    public static final byte INT = 3;
    public static final byte INT_ARRAY = 4;
    public static final byte LONG = 5;
    public static final byte LONG_ARRAY = 6;
    public static final byte CHAR = 7;
    public static final byte CHAR_ARRAY = 8;
    public static final byte BOOLEAN = 9;
    public static final byte BOOLEAN_ARRAY = 10;
    public static final byte FLOAT = 11;
    public static final byte FLOAT_ARRAY = 12;
    public static final byte DOUBLE = 13;
    public static final byte DOUBLE_ARRAY = 14;
    public static final byte SHORT = 15;
    public static final byte SHORT_ARRAY = 16;
    public static final byte STRING = 17;
    public static final byte STRING_ARRAY = 18;
    public static final byte STRING_ARRAY_LIST = 19;
    public static final byte URI = 20;
    public static final byte URI_ARRAY = 21;
    public static final byte URI_ARRAY_LIST = 22;
    public static final byte SERIALIZABLE = Byte.MAX_VALUE;

    /**
     * Checks only the first element, so an empty ArrayList of any element type passes and is
     * tagged as a string list. A list whose first element is null or not a String fails. Anything
     * that is not an ArrayList fails the cast and returns false.
     */
    public static boolean isStringArrayList(Object object) {
        try {
            ArrayList list = (ArrayList) object;
            return list.isEmpty() || list.get(0) instanceof String;
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * Uses the same first-element test as isStringArrayList, but for Uri. Inside toByteArray it
     * runs only after isStringArrayList has failed, so an empty list never reaches it there.
     */
    public static boolean isUriArrayList(Object object) {
        try {
            ArrayList list = (ArrayList) object;
            return list.isEmpty() || list.get(0) instanceof Uri;
        } catch (ClassCastException e) {
            return false;
        }
    }

    // Layout: entry count, then for each entry a KEY marker, the key, a type tag and the value (little-endian).
    public static byte[] toByteArray(Bundle bundle) throws IOException {
        // A heap buffer that grows as bytes are written, so no size has to be known in advance; it
        // must be heap-backed because the result is taken with array().
        ByteBuf data = Unpooled.buffer();
        // The entry count goes first so toBundle knows how many KEY-prefixed entries to read.
        data.writeIntLE(bundle.size());
        for (String s : bundle.keySet()) {
            data.writeByte(KEY);
            // Keys use the same length-prefixed UTF-8 form as string values.
            writeString(data, s);
            Object object = bundle.get(s);
            // A null value writes only its tag; toBundle restores it as a null string under the
            // same key.
            if (object == null) {
                data.writeByte(NULL);
            } else if (object instanceof Byte) {
                data.writeByte(BYTE);
                data.writeByte((byte) object);
            } else if (object instanceof byte[]) {
                data.writeByte(BYTE_ARRAY);
                data.writeIntLE(((byte[]) object).length).writeBytes((byte[]) object);
            } else if (object instanceof Integer) {
                data.writeByte(INT);
                data.writeIntLE((int) object);
            } else if (object instanceof int[]) {
                data.writeByte(INT_ARRAY);
                data.writeIntLE(((int[]) object).length);
                for (int i : (int[]) object) data.writeIntLE(i);
            } else if (object instanceof Long) {
                data.writeByte(LONG);
                data.writeLongLE((long) object);
            } else if (object instanceof long[]) {
                data.writeByte(LONG_ARRAY);
                data.writeIntLE(((long[]) object).length);
                for (long i : (long[]) object) data.writeLongLE(i);
            } else if (object instanceof Character) {
                data.writeByte(CHAR);
                // Chars use Netty's default big-endian writeChar rather than a little-endian
                // variant; toBundle reads them back with readChar, so both sides match.
                data.writeChar((char) object);
            } else if (object instanceof char[]) {
                data.writeByte(CHAR_ARRAY);
                data.writeIntLE(((char[]) object).length);
                for (char i : (char[]) object) data.writeChar(i);
            } else if (object instanceof Boolean) {
                data.writeByte(BOOLEAN);
                data.writeBoolean((boolean) object);
            } else if (object instanceof boolean[]) {
                data.writeByte(BOOLEAN_ARRAY);
                data.writeIntLE(((boolean[]) object).length);
                for (boolean i : (boolean[]) object) data.writeBoolean(i);
            } else if (object instanceof Float) {
                data.writeByte(FLOAT);
                data.writeFloatLE((float) object);
            } else if (object instanceof float[]) {
                data.writeByte(FLOAT_ARRAY);
                data.writeIntLE(((float[]) object).length);
                for (float f : (float[]) object) data.writeFloatLE(f);
            } else if (object instanceof Double) {
                data.writeByte(DOUBLE);
                data.writeDoubleLE((double) object);
            } else if (object instanceof double[]) {
                data.writeByte(DOUBLE_ARRAY);
                data.writeIntLE(((double[]) object).length);
                for (double d : (double[]) object) data.writeDoubleLE(d);
            } else if (object instanceof Short) {
                data.writeByte(SHORT);
                data.writeShortLE((short) object);
            } else if (object instanceof short[]) {
                data.writeByte(SHORT_ARRAY);
                data.writeIntLE(((short[]) object).length);
                for (short i : (short[]) object) data.writeShortLE(i);
            } else if (object instanceof String) {
                data.writeByte(STRING);
                writeString(data, (String) object);
            } else if (object instanceof String[]) {
                data.writeByte(STRING_ARRAY);
                data.writeIntLE(((String[]) object).length);
                for (String a : (String[]) object) writeString(data, a);
            } else if (isStringArrayList(object)) {
                data.writeByte(STRING_ARRAY_LIST);
                // Example: ["a","bc"] writes size 2, then length 1 and "a", then length 2 and
                // "bc".
                data.writeIntLE(((ArrayList<String>) object).size());
                for (String a : (ArrayList<String>) object) writeString(data, a);
            } else if (object instanceof Uri) {
                data.writeByte(URI);
                writeString(data, object.toString());
            } else if (object instanceof Uri[]) {
                data.writeByte(URI_ARRAY);
                data.writeIntLE(((Uri[]) object).length);
                // A null Uri element is written as a null string (length -1) and comes back as
                // null.
                for (Uri u : (Uri[]) object) writeString(data, u == null ? null : u.toString());
            } else if (isUriArrayList(object)) {
                data.writeByte(URI_ARRAY_LIST);
                data.writeIntLE(((ArrayList<Uri>) object).size());
                for (Uri u : (ArrayList<Uri>) object) writeString(data, u == null ? null : u.toString());
            } else if (object instanceof Serializable) {
                data.writeByte(SERIALIZABLE);
                writeSerializable(data, (Serializable) object);
            } else if (object instanceof Bundle) {
                // The nested bundle is serialized first so that its byte length can be written
                // ahead of its bytes; toBundle uses that length to slice exactly this block.
                byte[] bundleData = toByteArray((Bundle) object);
                data.writeByte(BUNDLE);
                data.writeIntLE(bundleData.length);
                data.writeBytes(bundleData);
            } else if (object instanceof IBinder) {
                throw new UnsupportedOperationException("cannot pass binder");
            } else if (object instanceof ParcelFileDescriptor) {
                throw new UnsupportedOperationException("cannot pass file descriptor");
            } else {
                throw new UnsupportedOperationException("cannot pass class: " + object.getClass());
            }
        }
        return data.array();
    }

    @VisibleForTesting
    public static void writeSerializable(ByteBuf data, Serializable serializable) throws IOException {
        // Serializes into a separate stream first, because the byte count must come before the
        // bytes in the buffer.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream in try-with-resources flushes its buffered block data
        // into bos before bos.size() is read.
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(serializable);
        }
        data.writeIntLE(bos.size()).writeBytes(bos.toByteArray());
    }

    @VisibleForTesting
    public static void writeString(ByteBuf data, String string) {
        // Null is encoded as length -1, which readString maps back to null; an empty string writes
        // length 0 and no bytes.
        if (string == null) {
            data.writeIntLE(-1);
        } else {
            // The prefix counts UTF-8 bytes, not chars: "héllo" has 5 chars but 6 bytes, so 6 is
            // written.
            int len = ByteBufUtil.utf8Bytes(string);
            data.writeIntLE(len);
            ByteBufUtil.reserveAndWriteUtf8(data, string, len);
        }
    }

    @VisibleForTesting
    public static String readString(ByteBuf data) {
        // -1 means null; otherwise exactly len UTF-8 bytes are consumed, which leaves the reader
        // index at the next field.
        int len = data.readIntLE();
        return len == -1 ? null : data.readCharSequence(len, StandardCharsets.UTF_8).toString();
    }

    public static Bundle toBundle(byte[] bs) throws IOException {
        // wrappedBuffer shares bs without copying, so the array must not change while decoding.
        ByteBuf data = Unpooled.wrappedBuffer(bs);
        int count = data.readIntLE();
        // A count of zero yields an empty bundle. Truncated input makes the reads below throw
        // Netty's IndexOutOfBoundsException rather than IOException.
        Bundle bundle = new Bundle(count);
        for (; count > 0; count--) {
            // Every entry must start with the KEY marker. Anything else means the stream is out of
            // step, so decoding stops with "bad bundle" instead of misreading the fields that
            // follow.
            if (data.readByte() != KEY) throw new IOException("bad bundle");
            String key = readString(data);
            byte type = data.readByte();
            switch (type) {
                case NULL:
                    // A null value carries no type, so putString is used only to store null under
                    // the key.
                    bundle.putString(key, null);
                    break;
                case BYTE:
                    bundle.putByte(key, data.readByte());
                    break;
                case BYTE_ARRAY:
                    // The array length comes straight from the stream, so the allocation is as
                    // large as the writer's count says.
                    byte[] byteArray = new byte[data.readIntLE()];
                    data.readBytes(byteArray);
                    bundle.putByteArray(key, byteArray);
                    break;
                case INT:
                    bundle.putInt(key, data.readIntLE());
                    break;
                case INT_ARRAY:
                    int[] intArray = new int[data.readIntLE()];
                    for (int i = 0; i < intArray.length; i++) intArray[i] = data.readIntLE();
                    bundle.putIntArray(key, intArray);
                    break;
                case LONG:
                    bundle.putLong(key, data.readLongLE());
                    break;
                case LONG_ARRAY:
                    long[] longArray = new long[data.readIntLE()];
                    for (int i = 0; i < longArray.length; i++) longArray[i] = data.readLongLE();
                    bundle.putLongArray(key, longArray);
                    break;
                case CHAR:
                    bundle.putChar(key, data.readChar());
                    break;
                case CHAR_ARRAY:
                    char[] charArray = new char[data.readIntLE()];
                    for (int i = 0; i < charArray.length; i++) charArray[i] = data.readChar();
                    bundle.putCharArray(key, charArray);
                    break;
                case BOOLEAN:
                    bundle.putBoolean(key, data.readBoolean());
                    break;
                case BOOLEAN_ARRAY:
                    boolean[] booleanArray = new boolean[data.readIntLE()];
                    for (int i = 0; i < booleanArray.length; i++) booleanArray[i] = data.readBoolean();
                    bundle.putBooleanArray(key, booleanArray);
                    break;
                case FLOAT:
                    bundle.putFloat(key, data.readFloatLE());
                    break;
                case FLOAT_ARRAY:
                    float[] floatArray = new float[data.readIntLE()];
                    for (int i = 0; i < floatArray.length; i++) floatArray[i] = data.readFloatLE();
                    bundle.putFloatArray(key, floatArray);
                    break;
                case DOUBLE:
                    bundle.putDouble(key, data.readDoubleLE());
                    break;
                case DOUBLE_ARRAY:
                    double[] doubleArray = new double[data.readIntLE()];
                    for (int i = 0; i < doubleArray.length; i++) doubleArray[i] = data.readDoubleLE();
                    bundle.putDoubleArray(key, doubleArray);
                    break;
                case SHORT:
                    bundle.putShort(key, data.readShortLE());
                    break;
                case SHORT_ARRAY:
                    short[] shortArray = new short[data.readIntLE()];
                    for (int i = 0; i < shortArray.length; i++) shortArray[i] = data.readShortLE();
                    bundle.putShortArray(key, shortArray);
                    break;
                case STRING:
                    bundle.putString(key, readString(data));
                    break;
                case STRING_ARRAY:
                    String[] stringArray = new String[data.readIntLE()];
                    for (int i = 0; i < stringArray.length; i++) stringArray[i] = readString(data);
                    bundle.putStringArray(key, stringArray);
                    break;
                case STRING_ARRAY_LIST:
                    int stringListSize = data.readIntLE();
                    ArrayList<String> stringArrayList = new ArrayList<>(stringListSize);
                    for (int i = 0; i < stringListSize; i++) stringArrayList.add(readString(data));
                    bundle.putStringArrayList(key, stringArrayList);
                    break;
                case URI:
                    // The writer emits this tag only for a non-null Uri, so the string read here
                    // is that Uri's toString form, parsed back with Uri.parse.
                    bundle.putParcelable(key, Uri.parse(readString(data)));
                    break;
                case URI_ARRAY:
                    Uri[] uriArray = new Uri[data.readIntLE()];
                    for (int i = 0; i < uriArray.length; i++) {
                        String uriString = readString(data);
                        uriArray[i] = uriString == null ? null : Uri.parse(uriString);
                    }
                    bundle.putParcelableArray(key, uriArray);
                    break;
                case URI_ARRAY_LIST:
                    int uriListSize = data.readIntLE();
                    ArrayList<Uri> uriArrayList = new ArrayList<>(uriListSize);
                    for (int i = 0; i < uriListSize; i++) {
                        String uriString = readString(data);
                        uriArrayList.add(uriString == null ? null : Uri.parse(uriString));
                    }
                    bundle.putParcelableArrayList(key, uriArrayList);
                    break;
                // Delegates to readSerializable, which rejects classes outside the JDK.
                case SERIALIZABLE:
                    bundle.putSerializable(key, readSerializable(data));
                    break;
                case BUNDLE:
                    // The nested block is sliced to exactly len bytes and decoded recursively, so
                    // the outer reader index moves past it however much the inner decode consumes.
                    int len = data.readIntLE();
                    bundle.putBundle(key, toBundle(ByteBufUtil.getBytes(data.readSlice(len))));
                    break;
                default:
                    // Unknown tags stop decoding, because the value's length cannot be known and
                    // the bytes after it could not be lined up.
                    throw new IOException("unknown type: " + type);
            }
        }
        return bundle;
    }

    @VisibleForTesting
    public static Serializable readSerializable(ByteBuf data) throws IOException {
        // Mirrors writeSerializable: a little-endian byte count, then that many bytes of Java
        // serialization output copied out of the buffer.
        int len = data.readIntLE();
        ByteArrayInputStream bis = new ByteArrayInputStream(ByteBufUtil.getBytes(data.readSlice(len)));
        // A peer's value is rebuilt only from JDK types and arrays of them
        try (ObjectInputStream ois = new ObjectInputStream(bis) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // The class is resolved first, then its array dimensions are stripped. String[][]
                // is checked as java.lang.String and passes, int[] is checked as int and passes,
                // while an app class or an array of one throws InvalidClassException.
                Class<?> cls = super.resolveClass(desc);
                Class<?> type = cls;
                while (type.isArray()) type = type.getComponentType();
                if (!type.isPrimitive() && !type.getName().startsWith("java.")) {
                    throw new InvalidClassException(desc.getName(), "not a JDK type");
                }
                return cls;
            }
        }) {
            return (Serializable) ois.readObject();
        } catch (ClassNotFoundException e) {
            // Wraps ClassNotFoundException so that callers only have to handle IOException.
            throw new IOException(e);
        }
    }

    public static @NonNull String encode(@NonNull Bundle bundle) throws IOException {
        // Flag 0 is Base64.DEFAULT, whose output contains line breaks for longer input; decode
        // uses the same flag and accepts them.
        return Base64.encodeToString(toByteArray(bundle), 0);
    }

    public static @NonNull Bundle decode(@NonNull String string) throws IOException {
        return toBundle(Base64.decode(string, 0));
    }
}
