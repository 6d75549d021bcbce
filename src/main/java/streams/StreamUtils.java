/*
 * Static helpers that move bytes from an InputStream. copy pumps a stream into an OutputStream
 * through a buffer of bufferSize bytes, and readAllBytes collects that output into an array.
 * readFully and readFullyAt fill a range of an array, stopping early only at end of stream. None
 * of them closes either stream.
 */
package streams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamUtils {
    /**
     * Shared and mutable; copy reads it each time it allocates a buffer.
     */
    public static int bufferSize = 4 * 1024;

    public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int n = 0;
        // The loop ends only when read returns a negative count at end of stream.
        while ((n = inputStream.read(buffer, 0, buffer.length)) >= 0) {
            outputStream.write(buffer, 0, n);
        }
    }

    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        copy(inputStream, outputStream);
        return outputStream.toByteArray();
    }

    public static int readFully(InputStream in, byte[] buff) throws IOException {
        return readFullyAt(in, buff, 0, buff.length);
    }

    public static int readFullyAt(InputStream in, byte[] buff, int offset, int count) throws IOException {
        int totalRead = 0;
        int lastRead = -1;
        // Returns the number of bytes actually read. For example, count 10 with 6 bytes left in
        // the stream returns 6 and leaves the last four slots untouched.
        while (totalRead < count) {
            lastRead = in.read(buff, totalRead + offset, count - totalRead);
            if (lastRead < 0) {
                break;
            } else {
                totalRead += lastRead;
            }
        }
        return totalRead;
    }
}
