/*
 * Drives visual creatives through a Robolectric activity. Each test parses the shared feed, shows
 * a creative, finds the dialog fragment by Creative.TAG and clicks its buttons. Assertions cover
 * which views are visible, whether video playback starts and which intent a positive click starts.
 * They also cover how viewCount changes when a showing finishes, is aborted or outlives activity
 * recreation.
 */
package com.obvilor.noodlenews.promotion;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.VideoView;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VisualCreativeTest {

    private ActivityController<Activity> controller;
    private Activity activity;
    private Creative image;
    private Creative video;

    @Before
    public void setUp() throws Exception {
        // setup moves the activity through create, start and resume so fragments can be shown on
        // it.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // A fresh feed gives new Creative objects, so every test's viewCount starts at 0.
        List<Campaign> campaigns = NoodleNewsClient.setFeed(NoodleNewsClientTest.FEED);
        image = campaigns.get(0).getCreativeById(11);
        video = campaigns.get(0).getCreativeById(12);
    }

    /**
     * Showing a fragment is committed through queued main-looper work. Idling runs that work so
     * the dialog, and the results of a click, exist before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private VisualCreative.VisualFragment show(Creative creative) {
        creative.show(activity);
        idle();
        return shown();
    }

    private VisualCreative.VisualFragment shown() {
        return (VisualCreative.VisualFragment) activity.getFragmentManager().findFragmentByTag(Creative.TAG);
    }

    private static int visibility(VisualCreative.VisualFragment fragment, int id) {
        return fragment.getView().findViewById(id).getVisibility();
    }

    /**
     * Image 11 is branded and its negative_text is the text null. So the top bar shows, the
     * negative button is hidden, and there is no close button.
     */
    @Test
    public void imageCreativeIsShownBranded() {
        VisualCreative.VisualFragment fragment = show(image);
        assertEquals(VISIBLE, visibility(fragment, R.id.news_image));
        assertEquals(GONE, visibility(fragment, R.id.news_video));
        assertEquals(GONE, visibility(fragment, R.id.close_button));
        assertEquals(VISIBLE, visibility(fragment, R.id.branded_top_bar));
        assertEquals(GONE, visibility(fragment, R.id.negative_button));
        assertEquals("Open", ((Button) fragment.getView().findViewById(R.id.positive_button)).getText().toString());
    }

    /**
     * Video 12 is unbranded, so both bars are hidden and the close button shows; the VideoView
     * gets the feed url and is started.
     */
    @Test
    public void videoCreativeIsShownUnbrandedAndPlays() {
        VisualCreative.VisualFragment fragment = show(video);
        assertEquals(GONE, visibility(fragment, R.id.news_image));
        assertEquals(GONE, visibility(fragment, R.id.branded_top_bar));
        assertEquals(GONE, visibility(fragment, R.id.branded_bottom_bar));
        assertEquals(VISIBLE, visibility(fragment, R.id.close_button));
        VideoView view = fragment.getView().findViewById(R.id.news_video);
        assertEquals(VISIBLE, view.getVisibility());
        assertEquals("file:///sdcard/offer.mp4", shadowOf(view).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
    }

    @Test
    public void positiveClickOpensTheActionAndCountsOnce() {
        show(image).getView().findViewById(R.id.positive_button).performClick();
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/offer", started.getDataString());
        assertEquals(1, image.viewCount);

        // The second showing runs with Robolectric checking that started intents resolve to an
        // activity, and it is counted again, raising viewCount to 2.
        shadowOf(activity.getApplication()).checkActivities(true);
        show(image).getView().findViewById(R.id.positive_button).performClick();
        idle();
        assertEquals(2, image.viewCount);
    }

    @Test
    public void closeAndNegativeAreCounted() {
        // Close and negative both finish the showing, so each adds one view.
        show(video).getView().findViewById(R.id.close_button).performClick();
        idle();
        assertEquals(1, video.viewCount);
        show(video).getView().findViewById(R.id.negative_button).performClick();
        idle();
        assertEquals(2, video.viewCount);
    }

    @Test
    public void unplayableVideoAbortsTheShowing() {
        VisualCreative.VisualFragment fragment = show(video);
        VideoView view = fragment.getView().findViewById(R.id.news_video);
        // Fires the playback error by hand. The fragment aborts the showing and dismisses its
        // dialog, and a later negative click adds nothing, leaving 0.
        shadowOf(view).getOnErrorListener().onError(null, 0, 0);
        assertFalse(fragment.getDialog().isShowing());
        fragment.getView().findViewById(R.id.negative_button).performClick();
        idle();
        assertEquals(0, video.viewCount);
    }

    @Test
    public void showingSurvivesRecreation() {
        show(video);
        // After recreation the restored fragment still knows creative 12 of campaign 1. Its
        // negative click counts on the same Creative object held by NoodleNewsClient.
        controller.recreate();
        activity = controller.get();
        idle();
        VisualCreative.VisualFragment fragment = shown();
        assertEquals(12, fragment.creativeId);
        assertEquals(1, fragment.campaignId);
        fragment.getView().findViewById(R.id.negative_button).performClick();
        idle();
        assertEquals(1, video.viewCount);
    }
}
