/*
 * Opens the Audioplayer screen under Robolectric and checks which playlist service actions run,
 * which titles the track list shows and how many grid columns it uses. Each open records the short
 * names of the actions that ShowScreens.runServices returns, and destroys every opened screen
 * afterwards. Tests check loading on a first and a second open, the column count on a large
 * screen, and that a click shows no dialog.
 */
package com.solrino.bestdjremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private final List<String> actions = new ArrayList<>();
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.destroy();
        }
    }

    /** Opens the screen with no track info of its own and runs the playlist services it starts. */
    private Audioplayer open() throws Exception {
        // Audioplayer_1580747546_23ca5a219a is the screen built here; its titles come from the
        // resource array with the same suffix.
        ActivityController<? extends Audioplayer> controller =
                Robolectric.buildActivity(Audioplayer_1580747546_23ca5a219a.class).setup().visible();
        opened.add(controller);
        actions.clear();
        for (String action : ShowScreens.runServices()) {
            // Keeps the text after the last dot, so an action ending in ".LOAD" is recorded as
            // LOAD.
            actions.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return controller.get();
    }

    private static List<String> listed(Audioplayer activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.trackList.getChildCount(); i++) {
            // Each child of the list is expected to be a TextView that holds one title.
            titles.add(((TextView) activity.trackList.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static int columns(Audioplayer activity) {
        return ((GridLayoutManager) activity.trackList.getLayoutManager()).getSpanCount();
    }

    @Test
    public void firstRunExpandsThePlaylistAndTheNextLoadsIt() throws Exception {
        Audioplayer first = open();
        List<String> titles = Arrays.asList(first.getResources().getStringArray(R.array.titles_1580747546_23ca5a219a));
        // On a first run, LOAD is expected to be followed by EXPAND.
        assertEquals(List.of("LOAD", "EXPAND"), actions);
        assertEquals(titles, listed(first));
        assertEquals(Audioplayer.BASE_SPAN_COUNT, columns(first));

        Audioplayer next = open();
        // A second open in the same test is expected to run LOAD alone and still list every title.
        assertEquals(List.of("LOAD"), actions);
        assertEquals(titles, listed(next));
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenListsMoreColumns() throws Exception {
        // 480 px wide, base width 320 px for 2 columns: 3 columns of 160 px come closest.
        Audioplayer activity = open();
        assertEquals(3, columns(activity));
        // Detached and attached again, the list keeps the count that its base gives.
        activity.setContentView(new View(activity));
        activity.setContentView(activity.trackList);
        assertEquals(3, columns(activity));
    }

    @Test
    public void screenWithoutCallbacksOffersNoTrackInfo() throws Exception {
        open().trackList.getChildAt(0).performClick();
        // A click on the first row must open no dialog when the screen has no callbacks of its
        // own.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
