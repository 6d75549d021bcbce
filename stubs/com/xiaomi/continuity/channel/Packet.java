// Stand-in for the connection service SDK's unit of transfer (com.xiaomi.continuity.channel.Packet):
// type 1 bytes, type 2 a file (from a stream or a content uri) with a tag and a file name. On the wire
// (see toWire/fromWire) a packet is one payload: type, tag, file name, extras flag, then the content.
package com.xiaomi.continuity.channel;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

public class Packet {
    public static final int TYPE_BYTES = 1;
    public static final int TYPE_FILE = 2;
    private static final AtomicLong IDS = new AtomicLong();

    private final long id = IDS.incrementAndGet();
    private final int packetType;
    private final String tag;
    private final String filename;
    private byte[] data;
    private InputStream stream;
    private Uri uri;
    private Bundle extras;
    private boolean received;
    private boolean discarded;

    private Packet(int packetType, String tag, String filename, byte[] data) {
        this.packetType = packetType;
        this.tag = tag;
        this.filename = filename;
        this.data = data;
    }

    public static Packet fromBytes(byte[] bytes) {
        return new Packet(TYPE_BYTES, null, null, bytes);
    }

    public static Packet fromFileStream(InputStream stream, String tag) {
        return fromFileStream(stream, tag, tag);
    }

    public static Packet fromFileStream(InputStream stream, String tag, String filename) {
        Packet p = new Packet(TYPE_FILE, tag, filename, null);
        p.stream = stream;
        return p;
    }

    public static Packet fromUri(Uri uri, String tag) {
        Packet p = new Packet(TYPE_FILE, tag, uri.getLastPathSegment(), null);
        p.uri = uri;
        return p;
    }

    public long getId() {
        return id;
    }

    public int getPacketType() {
        return packetType;
    }

    public String getTag() {
        return tag;
    }

    public String getFilename() {
        return filename;
    }

    public void putExtras(Bundle bundle) {
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putAll(bundle);
    }

    public Bundle getExtras() {
        return extras;
    }

    public byte[] asBytes() {
        return data;
    }

    public InputStream asInputStream() {
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /** Writes a received file packet to the file. */
    public void asFile(File file) {
        if (data == null || discarded) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            received = true;
        } catch (IOException e) {
            received = false;
        }
    }

    public boolean isReceived() {
        return received;
    }

    public void discard() {
        discarded = true;
        data = null;
    }

    /** Reads the content (stream or uri) once, so the packet can be sent. */
    byte[] content(Context context) throws IOException {
        if (data == null && (stream != null || uri != null)) {
            try (InputStream in = stream != null ? stream : context.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    throw new IOException("cannot open " + uri);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                data = out.toByteArray();
            }
        }
        return data == null ? new byte[0] : data;
    }

    public byte[] toWire(Context context) throws IOException {
        byte[] content = content(context);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(content.length + 64);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(packetType);
        out.writeUTF(tag == null ? "" : tag);
        out.writeUTF(filename == null ? "" : filename);
        out.writeInt(content.length);
        out.write(content);
        return bytes.toByteArray();
    }

    public static Packet fromWire(byte[] wire) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire));
        int type = in.readByte();
        String tag = in.readUTF();
        String name = in.readUTF();
        byte[] content = new byte[in.readInt()];
        in.readFully(content);
        Packet p = new Packet(type, tag.isEmpty() ? null : tag, name.isEmpty() ? null : name, content);
        p.received = type == TYPE_BYTES;
        return p;
    }

    @Override
    public String toString() {
        return "Packet{id=" + id + ", type=" + packetType + ", tag=" + tag + ", file=" + filename + "}";
    }
}
