package com.solrino.bestdjremix;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v2 tag (version 3 or 4) at a track's location, an http URL or a file path, on a
 * thread of its own. A tag gives onLoaded with its text frames; no tag gives onError(location, -2)
 * then onLoaded with an empty result; a location that cannot be read gives onError(location, -1),
 * an HTTP error answer onError(location, -3), then onLoaded(null).
 */
public class TrackFetcher extends Thread {
    public interface LoadCallback {
        void onLoaded(MetadataResult result);

        void onError(String location, int code);
    }

    private final String location;
    private final LoadCallback callback;

    public TrackFetcher(String location, LoadCallback callback) {
        super("TrackFetcher");
        this.location = location;
        this.callback = callback;
    }

    @Override
    public void run() {
        MetadataResult result;
        try {
            result = read();
        } catch (IOException e) {
            callback.onError(location, -1);
            result = null;
        }
        callback.onLoaded(result);
    }

    private MetadataResult read() throws IOException {
        if (location.startsWith("http://") || location.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            try {
                if (connection.getResponseCode() >= 400) {
                    callback.onError(location, -3);
                    return null;
                }
                return readTag(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }
        try (InputStream in = new FileInputStream(location)) {
            return readTag(in);
        }
    }

    private MetadataResult readTag(InputStream in) throws IOException {
        MetadataResult result = new MetadataResult();
        byte[] header = new byte[10];
        int length = 0;
        int n;
        while (length < header.length && (n = in.read(header, length, header.length - length)) > 0) {
            length += n;
        }
        int version = header[3];
        if (length < header.length || header[0] != 'I' || header[1] != 'D' || header[2] != '3'
                || (version != 3 && version != 4)) {
            callback.onError(location, -2);
            return result;
        }
        byte[] tag = new byte[syncsafe(header, 6)];
        new DataInputStream(in).readFully(tag);
        int pos = 0;
        if ((header[5] & 0x40) != 0) {
            // Extended header: its size counts itself in version 4, not in version 3.
            pos = version == 4 ? syncsafe(tag, 0) : 4 + int32(tag, 0);
        }
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            int size = version == 4 ? syncsafe(tag, pos + 4) : int32(tag, pos + 4);
            pos += 10;
            if (size < 0 || size > tag.length - pos) {
                break;
            }
            if (id.charAt(0) == 'T' && size > 1) {
                result.frames.put(id, text(tag, pos, size));
            }
            pos += size;
        }
        return result;
    }

    /** A text frame: an encoding byte, then the text, maybe ended by a NUL. */
    private static String text(byte[] tag, int offset, int size) {
        Charset charset;
        switch (tag[offset]) {
            case 1:
                charset = StandardCharsets.UTF_16; // with a byte order mark
                break;
            case 2:
                charset = StandardCharsets.UTF_16BE;
                break;
            case 3:
                charset = StandardCharsets.UTF_8;
                break;
            default:
                charset = StandardCharsets.ISO_8859_1;
        }
        String text = new String(tag, offset + 1, size - 1, charset);
        int end = text.indexOf('\0');
        return end < 0 ? text : text.substring(0, end);
    }

    private static int syncsafe(byte[] b, int offset) {
        return (b[offset] & 0x7f) << 21 | (b[offset + 1] & 0x7f) << 14 | (b[offset + 2] & 0x7f) << 7 | (b[offset + 3] & 0x7f);
    }

    private static int int32(byte[] b, int offset) {
        return (b[offset] & 0xff) << 24 | (b[offset + 1] & 0xff) << 16 | (b[offset + 2] & 0xff) << 8 | (b[offset + 3] & 0xff);
    }
}
