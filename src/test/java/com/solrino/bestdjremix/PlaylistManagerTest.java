/*
 * Drives six playlist IntentServices, each found by name from a screen id, with intents, and
 * checks the local broadcasts they send back. setUp registers one receiver for five broadcast
 * actions under the screen's prefix and creates the service. send() starts a command, and await()
 * runs the main looper until a broadcast with the wanted action lands in received. Static members
 * are reached by reflection through call(), statusMethod() and named(), because their names differ
 * between screens. Tests clear received before a later wait, since await() also matches an older
 * broadcast with the same action.
 */
package com.solrino.bestdjremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each of the six playlist services, driven through its own intents and broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
  /**
   * Extra keys share this one prefix for every screen, unlike the actions, which carry the
   * screen's own prefix.
   */
  private static final String EXTRA = "com.solrino.bestdjremix.PlaylistManager.extra.";

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> screens()
  {
    // Each id completes the service class name, the action prefix and the names of the
    // string-array resources.
    return Arrays.asList(new Object[][] { { "1580747546_23ca5a219a" }, { "1580747546_f9e54bb7d2" },
        { "1580748546_73e3c15e8a" }, { "1580751529_05ed459f1d" }, { "1580889719_7389c65617" },
        { "1580892994_14edea6308" } });
  }

  private final String screen;
  /**
   * Action and broadcast names start with this, so a service only answers to and sends actions of
   * its own screen.
   */
  private final String prefix;
  private Class<? extends IntentService> serviceClass;
  private Context context;
  private ServiceController<? extends IntentService> service;
  /**
   * Increased before each command, so the ids passed to startCommand run 1, 2, 3 within a test.
   */
  private int startId;
  /**
   * Filled only on the test thread, while await() idles the main looper, which is where local
   * broadcasts are delivered.
   */
  private final List<Intent> received = new ArrayList<Intent>();
  private final BroadcastReceiver receiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      received.add(intent);
    }
  };

  public PlaylistManagerTest(String screen)
  {
    this.screen = screen;
    this.prefix = "com.solrino.bestdjremix.Audioplayer_" + screen + ".PlaylistManager.";
  }

  @Before
  @SuppressWarnings("unchecked")
  public void setUp() throws Exception
  {
    context = RuntimeEnvironment.getApplication();
    // The class is named Audioplayer_<screen>_PlaylistManager, while its action prefix uses a dot
    // before PlaylistManager.
    serviceClass = (Class<? extends IntentService>) Class.forName("com.solrino.bestdjremix.Audioplayer_" + screen + "_PlaylistManager");
    IntentFilter filter = new IntentFilter();
    // An intent with categories matches a filter only if the filter lists each of them, so adding
    // DEFAULT lets broadcasts carrying that category through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
      filter.addAction(prefix + "broadcast." + name);
    }
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    // Only created here; every command goes through send() so each test picks its own intents.
    service = Robolectric.buildService(serviceClass).create();
  }

  @After
  public void tearDown()
  {
    service.destroy();
    // Unregistered after the service is destroyed, so broadcasts sent while the service shuts down
    // can still reach the receiver.
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
  }

  @Test
  public void expandsSavesAndLoadsThePlaylist() throws Exception
  {
    // Starts from a playlist with no tracks; the expand request fills it from the screen's
    // resource arrays.
    call("setCurrentPlaylist", new Playlist("id-" + screen, "Screen " + screen));
    send(expandIntent("expanded.json"));
    assertEquals("id-" + screen, await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    await("PLAYLIST_SAVED");
    // The audio service plays the expanded playlist, not the empty one it came from.
    assertSame(call("getCurrentPlaylist"), AudioService.playlist);
    // The first broadcast received is the expand one, so saving reports after expanding.
    assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
    assertTrue(context.getFileStreamPath("expanded.json").exists());

    // The cast makes varargs pass a one-element array holding null; a bare null would become the
    // args array itself and fail on args.length.
    call("setCurrentPlaylist", (Playlist) null);
    // Cleared so await() cannot return an older broadcast.
    received.clear();
    send((Intent) call("createLoadIntent", context, "expanded.json"));
    assertEquals("id-" + screen, await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    Playlist loaded = (Playlist) call("getCurrentPlaylist");
    String[] files = array("files"), titles = array("titles");
    String[] descriptions = array("descriptions"), types = array("track_types");
    // Track count follows the files array; titles, descriptions and types may be shorter, and
    // entry() maps a missing value to "".
    assertEquals(files.length, loaded.tracks.size());
    for (int i = 0; i < files.length; i++)
    {
      AudioItem track = loaded.tracks.get(i);
      assertEquals(Arrays.asList(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)),
          Arrays.asList(track.location, track.title, track.description, track.trackType));
    }
  }

  @Test
  public void loadOfAMissingOrUnreadableFileIsNotLoaded() throws Exception
  {
    send((Intent) call("createLoadIntent", context, "missing.json"));
    // A file that does not exist gives status NOT_FOUND in the not-loaded broadcast.
    assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
    out.write("not a playlist".getBytes("UTF-8"));
    out.close();
    // Both waits look for PLAYLIST_NOT_LOADED, so the first one must go before the second wait.
    received.clear();
    send((Intent) call("createLoadIntent", context, "broken.json"));
    // A file that exists but is not a playlist gives ERROR_LOADING instead.
    assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void loadOfAFileOlderThanTheMaxAgeIsStale() throws Exception
  {
    call("setCurrentPlaylist", new Playlist("id-" + screen, "Screen " + screen));
    send(new Intent(prefix + "action.SAVE", null, context, serviceClass).putExtra(EXTRA + "FILENAME", "old.json"));
    await("PLAYLIST_SAVED");
    // The saved file is then at least 20 ms old when the load runs, older than the 5 ms limit, so
    // the load reports STALE.
    Thread.sleep(20);
    received.clear();
    send(new Intent(prefix + "action.LOAD", null, context, serviceClass).putExtra(EXTRA + "FILENAME", "old.json")
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
    assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void saveWithoutACurrentPlaylistIsAnError() throws Exception
  {
    call("setCurrentPlaylist", (Playlist) null);
    send(new Intent(prefix + "action.SAVE", null, context, serviceClass).putExtra(EXTRA + "FILENAME", "none.json"));
    // Saving with no current playlist reports ERROR_SAVING in an ERROR broadcast and must not
    // create the file.
    assertEquals("ERROR_SAVING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
    assertFalse(context.getFileStreamPath("none.json").exists());
  }

  @Test
  public void expandAfterCancelIsCancelled() throws Exception
  {
    Playlist original = new Playlist("id-" + screen, "Screen " + screen);
    call("setCurrentPlaylist", original);
    // The cancel comes first, so the two expand requests after it are the ones checked.
    send(new Intent(prefix + "action.CANCEL", null, context, serviceClass));
    send(expandIntent("cancelled.json"));
    send(expandIntent("cancelled.json"));
    // Each request ends in one ERROR broadcast: a second one with another status fails here.
    while (received.size() < 2) {
      // await() returns as soon as any ERROR broadcast is in the list, so the loop checks the
      // count again after each short sleep.
      await("ERROR");
      Thread.sleep(10);
    }
    for (Intent error : received) {
      assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }
    // The cancelled state is also stored, so the status query reads it afterwards.
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call(statusMethod().getName(), context));
    // The current playlist must still be the same object, and no file is written.
    assertSame(original, call("getCurrentPlaylist"));
    assertFalse(context.getFileStreamPath("cancelled.json").exists());
  }

  @Test
  public void statusChecksReadTheStoredStatus() throws Exception
  {
    String getStatus = statusMethod().getName();
    // With nothing stored the query gives UNKNOWN.
    assertEquals(PlaylistStatus.UNKNOWN, call(getStatus, context));
    for (PlaylistStatus stored : new PlaylistStatus[] { PlaylistStatus.EXPANDING, PlaylistStatus.LOADING, PlaylistStatus.SAVING })
    {
      // The preferences name is the prefix without its trailing dot, and commit() writes at once
      // so the next query reads the new value.
      context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", stored.name()).commit();
      assertEquals(stored, call(getStatus, context));
      if (screen.equals("1580748546_73e3c15e8a")) {
        // For this screen, getPrefsName must name the same preferences that hold the stored
        // status.
        assertEquals(stored.name(), context.getSharedPreferences((String) call("getPrefsName"), 0).getString("STATUS", null));
      }
      // Only EXPANDING makes isExpanding true; the loading query is false only for SAVING and the
      // saving query false only for LOADING. For LOADING that gives false, true and false.
      assertEquals(stored == PlaylistStatus.EXPANDING, call("isExpanding", context));
      assertEquals(stored != PlaylistStatus.SAVING, call(named("isLoading").getName(), context));
      assertEquals(stored != PlaylistStatus.LOADING, call(named("isSaving").getName(), context));
    }
  }

  private Intent expandIntent(String fileName)
  {
    // The four resource ids are looked up with the screen id as suffix, and SAVE_AFTER_EXPANDING
    // makes the service also write FILENAME.
    return new Intent(prefix + "action.EXPAND", null, context, serviceClass)
        .putExtra(EXTRA + "FILES_RES_ID", arrayId("files")).putExtra(EXTRA + "TITLES_RES_ID", arrayId("titles"))
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrayId("descriptions"))
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrayId("track_types"))
        .putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  private int arrayId(String kind)
  {
    // getIdentifier returns 0 for a missing resource, so the screen lacking one of its arrays
    // fails here with the full name, for example files_<screen>.
    int id = context.getResources().getIdentifier(kind + "_" + screen, "array", context.getPackageName());
    if (id == 0) {
      throw new Resources.NotFoundException(kind + "_" + screen);
    }
    return id;
  }

  private String[] array(String kind)
  {
    return context.getResources().getStringArray(arrayId(kind));
  }

  private static String entry(String[] values, int index)
  {
    // An index past the end stands for a value that is left out, read as "".
    return index < values.length ? values[index] : "";
  }

  private void send(Intent intent)
  {
    // Runs the command on the service created in setUp, with flags 0 and a fresh start id.
    service.withIntent(intent).startCommand(0, ++startId);
  }

  /** Waits for the broadcast, which the worker thread posts to the main looper. */
  private Intent await(String name) throws InterruptedException
  {
    // Up to 3000 rounds of about 10 ms, so roughly 30 seconds before giving up.
    for (int i = 0; i < 3000; i++)
    {
      // Idling delivers local broadcasts the worker thread has queued on the main looper, which
      // adds them to received.
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent intent : received) {
        if (intent.getAction().equals(prefix + "broadcast." + name)) {
          return intent;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no " + name + " broadcast, got " + received);
  }

  /** The static status query: getStatus, readStatus or loadStatus, by screen. */
  private Method statusMethod()
  {
    // Takes the first declared method whose return type is PlaylistStatus, whatever the screen
    // calls it.
    for (Method method : serviceClass.getDeclaredMethods()) {
      if (method.getReturnType() == PlaylistStatus.class) {
        return method;
      }
    }
    throw new AssertionError("no status query");
  }

  /** isLoading or isLoadingOrExpanding, isSaving or isSavingOrExpanding, by screen. */
  private Method named(String start)
  {
    for (Method method : serviceClass.getDeclaredMethods()) {
      // Matches on the name's start and a boolean result, so a longer name such as
      // isLoadingOrExpanding is found too.
      if (method.getName().startsWith(start) && method.getReturnType() == boolean.class) {
        return method;
      }
    }
    throw new AssertionError("no " + start);
  }

  private Object call(String name, Object... args) throws Exception
  {
    for (Method method : serviceClass.getDeclaredMethods()) {
      // Chooses by name and argument count only, not by parameter types.
      if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
        method.setAccessible(true);
        // A null receiver means only static methods can be called; setAccessible lets private ones
        // be reached.
        return method.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(name);
  }
}
