/*
 * Checks MusicPlayerActivity against a real GMixService running under Robolectric. setUp creates
 * the service and registers its binder as the answer to any bindService for that component. It
 * also lists the service as the only running one, then builds the activity and drains the main
 * looper. The service has to be registered before the activity is built, because the activity
 * binds during setup. Tests compare the views with what the service reports through its AIDL
 * interface, and drive the side panels with synthetic taps and the back key.
 */
package com.dradania.gmixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradania.gmixapp.host.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityTest {
    /**
     * Kept so that tearDown can destroy the service that setUp created, giving each test a fresh
     * one.
     */
    private ServiceController<GMixService> mServiceController;
    private IGMixService mService;
    private MusicPlayerActivity mActivity;

    @Before
    public void setUp() throws Exception {
        MediaStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, GMixService.class);
        // The real service, bound by the activity and listed as running so that nothing waits.
        mServiceController = Robolectric.buildService(GMixService.class).create();
        // In the same process asInterface hands back the service's own stub, so the test's calls
        // reach the very object the activity binds to.
        mService = IGMixService.Stub.asInterface(
                mServiceController.get().onBind(new Intent(app, GMixService.class)));
        // Any bindService for this component name now receives this binder, so the activity and
        // the test share one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(name, mService.asBinder());
        // A running-services list holding only this component.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));

        // setup() takes the activity through create, start, resume and visible in one go.
        mActivity = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        // Lets posted work, such as the bind callback and its view updates, run before any test
        // reads the screen.
        idle();
    }

    @After
    public void tearDown() {
        mServiceController.destroy();
    }

    @Test
    public void launchShowsTheServicesCurrentSong() throws Exception {
        // The title is asserted to be non-empty so that the equality below cannot pass with two
        // empty strings.
        String title = mService.getCurrentSong().mTitle;
        assertFalse(title.isEmpty());
        assertEquals(title, text(R.id.text_music_player_songtitle));
        // The index label reads position over list size, starting at 1. With a six-song list it
        // reads "1 / 6".
        assertEquals("1 / " + mService.getSongCountInList(), text(R.id.text_music_player_index));
        // With no panel open the transport controls accept input. This is the contrast for the
        // disabled state checked once a panel is open.
        assertTrue(mActivity.findViewById(R.id.image_music_player_next).isEnabled());
    }

    @Test
    public void backFromAnOpenPanelReturnsToThePlayer() {
        View root = mActivity.findViewById(R.id.layout_music_player_root);
        View menu = mActivity.findViewById(R.id.layout_music_player_menu);
        View menuHandle = mActivity.findViewById(R.id.slider_music_player_menu);
        View next = mActivity.findViewById(R.id.image_music_player_next);

        // (5, 5) is near the handle's top-left corner and is given in the handle's own
        // coordinates.
        tap(menuHandle, 5, 5);
        idle();
        // An open panel sits at x 0. A closed one sits at the root's width, just past the right
        // edge, as checked after back.
        assertEquals(0f, menu.getX(), 0f);
        assertFalse(next.isEnabled());

        // Back closes the open panel rather than the screen, so the activity is still not
        // finishing afterwards.
        mActivity.onBackPressed();
        idle();
        assertEquals(root.getWidth(), menu.getX(), 0f);
        assertTrue(next.isEnabled());
        assertFalse(mActivity.isFinishing());
    }

    /** Each handle's arrow lies where the handle takes touches, so a tap on it opens the panel. */
    @Test
    public void aTapOnEachHandlesArrowOpensItsPanel() {
        // Each row pairs a handle's view id with the id of the panel it opens.
        int[][] handles = {
                {R.id.slider_music_player_menu, R.id.layout_music_player_menu},
                {R.id.slider_music_player_equalizer, R.id.layout_music_player_equalizer}};
        for (int[] handle : handles) {
            ImageView tab = (ImageView) mActivity.findViewById(handle[0]);
            // The drawable's bounds are mapped through the image matrix and then shifted by the
            // padding, which gives the arrow's rectangle in view coordinates. For example, bounds
            // 0..20 under a scale of 2 become 0..40, and a left padding of 8 moves them to 8..48,
            // centre 28.
            RectF arrow = new RectF(tab.getDrawable().getBounds());
            tab.getImageMatrix().mapRect(arrow);
            arrow.offset(tab.getPaddingLeft(), tab.getPaddingTop());
            tap(tab, arrow.centerX(), arrow.centerY());
            idle();
            // The panel belonging to this handle must now be open at x 0.
            assertEquals(0f, mActivity.findViewById(handle[1]).getX(), 0f);
            // Closing it again means the next handle is tried from the plain player.
            mActivity.onBackPressed();
            idle();
        }
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * A down and an up at the same point and time, with no move between, dispatched straight to
     * the view so that x and y are view-relative.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void idle() {
        // Advances the paused main looper by one second and runs whatever falls due in it, so
        // delayed UI work settles before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
