/*
 * Tests the track info dialog that item 2 of a row's menu opens. Each test launches the app fresh,
 * and registers shadow metadata or exceptions for a source before choosing it. A ProgressDialog
 * shows while the lookup runs. After settle, the latest alert has the track title and Artist,
 * Album, Year, Comment and Location lines, and activity.searchQuery holds the title for some
 * sources.
 */
package com.lanmerix.Olgamp3.Bouzova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The source of row 0, as its Location line shows; shadow metadata is keyed by this exact
     * string.
     */
    private static final String MORNING = "http://localhost:8088/morning.mp3";

    private AppRunner runner;
    private Audio519660 activity;

    @Before
    public void launch() throws Exception {
        runner = new AppRunner();
        activity = runner.launch();
    }

    // Dialog 2's title and text.
    private static String trackInfo() {
        // Fails if the latest alert is no longer showing, so a dialog that was dismissed earlier
        // is never read.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Joining title and message with "|" lets one assertEquals check both.
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    @Test
    public void trackInfoShowsTheTagsOfTheTracksSource() {
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Anna Berg");
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Early Hours");
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        runner.choose(0, 2);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        runner.settle();
        // Comment was never registered, so its line ends empty after the label.
        assertEquals("Morning Song|Artist: Anna Berg\nAlbum: Early Hours\nYear: 2019\nComment: \nLocation: " + MORNING,
                trackInfo());
        assertEquals("Morning Song", activity.searchQuery);
    }

    @Test
    public void untaggedUnfetchableAndUnreadableSources() {
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Anna Berg");
        runner.choose(0, 2);
        runner.settle();
        // A second track without tags shows none of the first one's.
        runner.choose(1, 2);
        runner.settle();
        // None of Anna Berg from row 0 appears, because each lookup starts again from the new
        // source.
        assertEquals("River Dance|Artist: \nAlbum: \nYear: \nComment: \nLocation: http://localhost:8088/river.mp3",
                trackInfo());

        AudioItem radio = new AudioItem("Radio", "content://radio/1", "", "audio/mpeg");
        activity.searchQuery = null;
        TrackSearch.search(radio, new ItemSearchListener(activity, radio));
        runner.settle();
        assertEquals("Radio|Artist: \nAlbum: \nYear: \nComment: \nLocation: content://radio/1", trackInfo());
        assertNull(activity.searchQuery);

        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/local.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        AudioItem local = new AudioItem("Local", "/sdcard/Music/local.mp3", "", "audio/mpeg");
        TrackSearch.search(local, new ItemSearchListener(activity, local));
        runner.settle();
        // For this local path the Artist and Album lines read "null" where an http source showed
        // empty, while Comment stays empty.
        assertEquals("Local|Artist: null\nAlbum: null\nYear: 2001\nComment: \nLocation: /sdcard/Music/local.mp3", trackInfo());
        assertEquals("Local", activity.searchQuery);

        // The exception makes the lookup for row 2 fail, so a toast with unable_to_get_track_info
        // appears instead of an alert.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8088/evening.mp3"),
                new IllegalArgumentException("unreadable"));
        runner.choose(2, 2);
        runner.settle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets dialog 3 without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
