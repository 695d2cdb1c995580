package de.mirorix.actions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Readers for downloaded and imported files: UTF-8, with a UTF-8 or UTF-16 byte order mark
 * honoured and skipped.
 */
public class ReaderUtils {

    private ReaderUtils() {
    }

    public static Reader createReader(InputStream in) {
        // The pushback capacity of 3 matches the longest mark, so unread never exceeds the buffer.
        PushbackInputStream stream = new PushbackInputStream(in, 3);
        byte[] bom = new byte[3];
        String charset = "UTF-8";
        try {
            int read = stream.read(bom, 0, 3);
            int skip = 0;
            // Bytes are signed in Java and are masked with 0xFF before being compared with 0xEF
            // and the others.
            if (read >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
                skip = 3;
            } else if (read >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
                charset = "UTF-16BE";
                skip = 2;
            } else if (read >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
                charset = "UTF-16LE";
                skip = 2;
            }
            // Bytes after the mark are pushed back for the reader, e.g. 3 read with a UTF-16 mark
            // returns 1 byte. On an empty stream, read is -1 and nothing is pushed back.
            if (read > skip) {
                stream.unread(bom, skip, read - skip);
            }
        } catch (IOException e) {
            // Read as UTF-8 without a mark; a broken stream fails again on the reader's first read.
            charset = "UTF-8";
        }
        return new InputStreamReader(stream, Charset.forName(charset));
    }

    /** The whole stream's bytes; the stream is closed afterwards. */
    public static byte[] readAll(InputStream in) throws IOException {
        // The stream is closed even when a read fails.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static Reader toReader(InputStream in) throws IOException {
        // A null stream fails here as an IOException, so callers handle it with their other read
        // errors.
        if (in == null) {
            throw new IOException("no input");
        }
        return createReader(in);
    }
}
