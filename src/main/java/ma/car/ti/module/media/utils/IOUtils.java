/*
 * Static stream helpers. copy pumps all of an input into an output and counts the bytes;
 * closeQuietly closes a stream and drops any IOException.
 */
package ma.car.ti.module.media.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    /**
     * Copies the whole input to the output and returns the byte count; neither stream is closed.
     */
    public static long copy(InputStream input, OutputStream output) throws IOException {
        // A read may fill only part of the 8192-byte buffer, so each round writes just the first n
        // bytes.
        byte[] buffer = new byte[8192];
        long count = 0;
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            count += n;
        }
        // The single flush at the end leaves buffered outputs holding every byte on return; an
        // empty input still flushes and returns 0.
        output.flush();
        return count;
    }

    /**
     * Closes the stream if there is one, ignoring a failure to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
