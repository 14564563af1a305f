/*
 * Checks the track-info dialog of five player screens against MP3 data built in memory. Each
 * parameter row pairs a screen class with an ID3v2 major version and a text-encoding byte, and
 * tag() encodes artist, album and genre frames to match. setUp serves those bytes from a local
 * HTTP server, opens the screen and runs the services it starts. Each test then points the first
 * track at a location through tap(), waits until the screen's fetcher field is null again, and
 * reads the dialog's text views or the latest toast.
 */
package com.solrino.bestdjremix;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The five screens with track info; each reads its tag in another ID3v2 version and text encoding. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerTrackInfoTest {
    private static final String ARTIST = "Zoë Nightshift";
    /**
     * In ISO-8859-1 this text is 158 bytes, so its frame size is 159: syncsafe writes 0,0,1,31 and
     * a plain int writes 0,0,0,0x9F, so here the two size forms really differ.
     */
    private static final String ALBUM = "Remixes " + "é".repeat(150); // a frame over 127 bytes
    private static final String GENRE = "House";
    /**
     * Indexed by the encoding byte written into each frame: 0 is ISO-8859-1, 1 is UTF-16 (Java
     * puts a big-endian byte order mark first) and 3 is UTF-8; no parameter row uses index 2.
     */
    private static final Charset[] CHARSETS = {ISO_8859_1, UTF_16, null, UTF_8};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0} v2.{1} encoding {2}")
    public static List<Object[]> screens() {
        // Each row is screen class, ID3v2 major version (3 or 4) and encoding byte, which also
        // indexes CHARSETS.
        return List.of(new Object[] {Audioplayer_1580747546_f9e54bb7d2.class, 3, 0},
                new Object[] {Audioplayer_1580748546_73e3c15e8a.class, 3, 1},
                new Object[] {Audioplayer_1580751529_05ed459f1d.class, 4, 3},
                new Object[] {Audioplayer_1580889719_7389c65617.class, 4, 1},
                new Object[] {Audioplayer_1580892994_14edea6308.class, 4, 0});
    }

    private final Class<? extends Audioplayer> screen;
    private final int version;
    private final int encoding;
    private HttpServer server;
    private ActivityController<? extends Audioplayer> controller;
    private Audioplayer activity;

    public AudioplayerTrackInfoTest(Class<? extends Audioplayer> screen, int version, int encoding) {
        this.screen = screen;
        this.version = version;
        this.encoding = encoding;
    }

    @Before
    public void setUp() throws Exception {
        // Built first because the request handler below closes over this array.
        byte[] tagged = tag();
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/tagged.mp3");
            // A length of -1 tells HttpServer there is no body, so every path other than
            // /tagged.mp3 gets an empty 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? tagged.length : -1);
            exchange.getResponseBody().write(found ? tagged : new byte[0]);
            exchange.close();
        });
        server.start();
        controller = Robolectric.buildActivity(screen).setup().visible();
        activity = controller.get();
        // Runs the services the screen started while opening, so its playlist exists before a test
        // taps a track.
        ShowScreens.runServices();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    /** An ID3v2 tag with artist, album and genre, then a little audio. */
    private byte[] tag() throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (String[] frame : new String[][] {{"TPE1", ARTIST}, {"TALB", ALBUM}, {"TCON", GENRE}}) {
            byte[] text = frame[1].getBytes(CHARSETS[encoding]);
            frames.write(frame[0].getBytes(ISO_8859_1));
            // v2.4 stores frame sizes syncsafe and v2.3 as a plain big-endian int; the size counts
            // the encoding byte plus the text, hence the + 1.
            frames.write(version == 4 ? syncsafe(text.length + 1) : ByteBuffer.allocate(4).putInt(text.length + 1).array());
            // Two zero flag bytes, then the encoding byte that tells the reader how to decode the
            // text.
            frames.write(new byte[] {0, 0, (byte) encoding});
            frames.write(text);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ID3, major version, revision 0 and flags 0; the tag size after it is syncsafe in both
        // versions and covers the frames only.
        out.write(new byte[] {'I', 'D', '3', (byte) version, 0, 0});
        out.write(syncsafe(frames.size()));
        frames.writeTo(out);
        // These 64 zero bytes stand for audio and lie outside the tag size.
        out.write(new byte[64]);
        return out.toByteArray();
    }

    private static byte[] syncsafe(int n) {
        // Splits n into four 7-bit groups, highest first, so no byte has its top bit set; 159
        // becomes 0,0,1,31 because 1 × 128 + 31 = 159.
        return new byte[] {(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)};
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Taps the first track, placed at the location, and waits for the screen's answer. */
    private AudioItem tap(String location) throws Exception {
        // The location is changed on the item already in the playlist, so the click picks it up.
        AudioItem item = activity.getCurrentPlaylist().tracks.get(0);
        item.location = location;
        activity.trackList.getChildAt(0).performClick();
        // The fetcher is null again after both a successful and a failed fetch, and waitFor also
        // runs main-looper tasks so the dialog or toast gets posted.
        ShowScreens.waitFor(() -> activity.trackFetcher == null);
        return item;
    }

    /** Dialog 2's title, artist, album, genre and location. */
    private static List<String> shownInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre, R.id.info_location}) {
            texts.add(((TextView) dialog.findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void taggedTrackShowsItsInfo() throws Exception {
        AudioItem item = tap(url("/tagged.mp3"));
        // The title comes from the playlist item, since the tag holds no title frame.
        assertEquals(List.of(item.title, ARTIST, ALBUM, GENRE, item.location), shownInfo());
    }

    @Test
    public void untaggedTrackShowsTitleAndLocationOnly() throws Exception {
        File file = new File(activity.getFilesDir(), "untagged.mp3");
        // Zero bytes with no ID3 header, so artist, album and genre come out as empty strings.
        Files.write(file.toPath(), new byte[64]);
        AudioItem item = tap(file.getPath());
        assertEquals(List.of(item.title, "", "", "", file.getPath()), shownInfo());
    }

    @Test
    public void unreadableTrackShowsToastAndNextRequestWorks() throws Exception {
        // Binding port 0 and closing the socket at once leaves a local port that nothing here
        // listens on, so the request fails to connect.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        String unreachable = "http://localhost:" + socket.getLocalPort() + "/track.mp3";
        tap(unreachable);
        assertNull(shadowOf(activity).getDialogById(3)); // removed (Robolectric does not dismiss it)
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // trackUrl keeps the location whose fetch failed.
        assertEquals(unreachable, activity.trackUrl);

        // Without the reset, the identical toast from the first request would let the next check
        // pass even if no new toast appeared.
        ShadowToast.reset();
        // The server answers 404 here, a second kind of failure, which shows the screen still
        // fetches after an earlier failure.
        tap(url("/missing.mp3"));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(url("/missing.mp3"), activity.trackUrl);
    }
}
