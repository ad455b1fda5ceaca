/*
 * Drives MainActivity under Robolectric against wifination and the event bus, checking views,
 * saved files, sounds, dialogs and MyApp's static flags. Each test gets an activity that is
 * already created, started and resumed. Tests that need the camera call open first, and time moves
 * only through run or explicit clock advances. EventBus.post only queues work on the main looper,
 * so the helpers idle that looper after each click or post before any assertion reads its effects.
 */
package com.fenbetix.fenbetix3;

import static android.media.MediaActionSound.FOCUS_COMPLETE;
import static android.media.MediaActionSound.SHUTTER_CLICK;
import static android.os.Environment.DIRECTORY_MOVIES;
import static android.os.Environment.DIRECTORY_PICTURES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrerix.wifination.wifination;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.simple.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The Robolectric runner gives shadowOf and the Shadow* classes, through which the tests read the
 * clock, dialogs, played sounds, scanned paths and started intents.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // bg's bar, across the top of the camera's picture
    private static final int BAR = 0xffffa000;
    /**
     * The resolution dialog paints the chosen row's text in this color and the other rows white,
     * as the last checks of resolutionDialogHighlightsSavesAndSetsTheSize show.
     */
    private static final int GREEN = Color.parseColor("#339966");
    /**
     * The controller is kept so that tests can pause, stop, restart and resume the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * setup() runs create, start and resume, so the activity's first resume has already happened
     * when a test begins.
     */
    @Before
    public void start() {
        // statics outlive a test here, as they would not outlive the app's process
        MyApp.bisRecording = MyApp.bIsConnect = false;
        // wifination keeps flip and zoom in statics, and a test that rotates or zooms would leave
        // them set, so they are reset to give an unflipped frame at 1x.
        wifination.naSetFlip(false);
        wifination.naSetScal(1);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void end() {
        // Tests such as backCloses and backgroundStopsTheStreamAndCloses may already have finished
        // the activity, so destroy runs only if it has not yet been destroyed.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
    }

    // Advances the clock in 10 ms steps, letting the main and the open thread run what falls due.
    private void run(int ms) {
        // For example, run(400) makes 40 steps, so a message delayed by 250 ms fires in the 25th
        // step, before later messages, rather than all messages falling due at once.
        for (int t = 0; t < ms; t += 10) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    // The open that the first resume starts, then the camera's first frames.
    private void open() throws InterruptedException {
        run(400);
        frames();
    }

    private void frames() throws InterruptedException {
        // The camera thread paces itself with a real Thread.sleep(40) and not the shadow clock, so
        // a real 150 ms lets it make about three frames, and idle then delivers their ReceiveBMP
        // posts.
        Thread.sleep(150);
        idle();
    }

    private void idle() {
        // This runs the messages already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        // The idle after performClick delivers any events that the click handler posted.
        activity.findViewById(id).performClick();
        idle();
    }

    private void post(Object event, String tag) {
        EventBus.getDefault().post(event, tag);
        idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private Bitmap picture() {
        // The cast assumes the view shows a BitmapDrawable, which holds once a frame has been
        // displayed.
        return ((BitmapDrawable) ((ImageView) view(R.id.DispImageView)).getDrawable()).getBitmap();
    }

    private File[] saved(String type) {
        // listFiles has no set order, so the tests index [0] only where the folder holds a single
        // file.
        return activity.getExternalFilesDir(type).listFiles();
    }

    private int newestPhotoWidth() throws IOException {
        File newest = null;
        for (File file : saved(DIRECTORY_PICTURES)) {
            // Names begin with yyyyMMdd_HHmmss_SSS, so the greatest name in string order is the
            // newest photo; with no photos, newest stays null and the next line throws.
            if (newest == null || file.getName().compareTo(newest.getName()) > 0) {
                newest = file;
            }
        }
        byte[] jpeg = Files.readAllBytes(newest.toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth();
    }

    private int recordIcon() {
        // This gives the resource the background was created from, which the tests compare with
        // R.mipmap.videoing and R.mipmap.video.
        return shadowOf(view(R.id.btn_record).getBackground()).getCreatedFromResId();
    }

    @Test
    public void startShowsTheCameraPictureOverWifi() throws Exception {
        assertTrue(activity.getApplication() instanceof MyApp);
        open();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // The process must be bound to a network, and that network must have Wi-Fi transport.
        assertTrue(cm.getNetworkCapabilities(cm.getBoundNetworkForProcess()).hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
        // turned by 90 degrees, the bar stands at the right
        assertEquals(48, picture().getWidth());
        // Row 32 is read at both edges: the bar color at x 47 and a transparent pixel at x 0 show
        // the turn.
        assertEquals(BAR, picture().getPixel(47, 32));
        assertEquals(0, picture().getPixel(0, 32));
    }

    @Test
    public void lostCameraAsksForWifiAndReopensOnReturn() throws Exception {
        open();
        // Ending the stream sets the status to 0, and the activity's watchdog shows the dialog
        // within the 1800 ms that follow.
        wifination.naStop();
        run(1800);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // While this flag is set, MyApp.onActivityStopped does not post Go2Background, so the stop
        // below leaves the activity running.
        assertTrue(MyApp.bGotsystemActivity);
        controller.pause().stop();
        idle();
        assertFalse(activity.isFinishing());
        // Restarting calls MyApp.onActivityStarted, which clears the flag, so the next stop posts
        // Go2Background and the activity finishes.
        controller.restart().resume();
        open();
        assertTrue(MyApp.bIsConnect);
        controller.pause().stop();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void watchdogTripsOnlyWithoutFramesAndCancelClosesItsDialog() throws Exception {
        open();
        // Twenty rounds of 50 ms real sleep and 100 ms of clock keep frames arriving across 2000
        // ms of clock, so no dialog opens.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            run(100);
        }
        assertNull(ShadowDialog.getLatestDialog());
        // With ReceiveBMP posts turned off, no dialog shows after 1400 ms without frames but one
        // shows by 1800 ms.
        wifination.naSetRevBmp(false);
        idle();
        run(1400);
        assertNull(ShadowDialog.getLatestDialog());
        run(400);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tapHidesAndShowsTheControls() {
        click(R.id.DispImageView);
        assertEquals(View.GONE, view(R.id.btn_photo).getVisibility());
        click(R.id.DispImageView);
        assertEquals(View.VISIBLE, view(R.id.btn_photo).getVisibility());
        // The record-time label stays hidden while nothing is recording, even when the controls
        // are shown again.
        assertEquals(View.INVISIBLE, view(R.id.tv_recordTime).getVisibility());
        // Status 2 has the recording bit set, so the next hide-and-show cycle shows the
        // record-time label as well.
        post(2, "SDStatus_Changed");
        click(R.id.DispImageView);
        click(R.id.DispImageView);
        assertEquals(View.VISIBLE, view(R.id.tv_recordTime).getVisibility());
    }

    @Test
    public void flipTurnsThePictureUpsideDownWithAClick() throws Exception {
        open();
        int clicks = ShadowMediaActionSound.getPlayCount(FOCUS_COMPLETE);
        click(R.id.btn_rotate);
        // The flip applies only to frames made after it, so new frames are waited for before the
        // bar is checked at x 0.
        frames();
        assertEquals(BAR, picture().getPixel(0, 32));
        assertEquals(0, picture().getPixel(47, 32));
        assertEquals(clicks + 1, ShadowMediaActionSound.getPlayCount(FOCUS_COMPLETE));
    }

    @Test
    public void photoFlashesAndGoesToTheGallery() throws Exception {
        open();
        int shutters = ShadowMediaActionSound.getPlayCount(SHUTTER_CLICK);
        click(R.id.btn_photo);
        assertEquals(View.VISIBLE, view(R.id.splashView).getVisibility());
        assertEquals(shutters + 1, ShadowMediaActionSound.getPlayCount(SHUTTER_CLICK));
        run(200);
        assertEquals(View.INVISIBLE, view(R.id.splashView).getVisibility());
        // 480 is the default resolution, matching row tv1, which the dialog highlights before any
        // choice is made.
        assertEquals(480, newestPhotoWidth());
        // The photo's SavePhotoOK event carries the prefix 00, and that leads to a scan as
        // image/jpeg.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved(DIRECTORY_PICTURES)[0].getPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("image/jpeg"));
    }

    @Test
    public void recordRunsTheTimerAndSavesTheVideo() throws Exception {
        open();
        click(R.id.btn_record);
        assertTrue(MyApp.bisRecording);
        assertEquals(R.mipmap.videoing, recordIcon());
        // wifination reports 125400 ms of recording, the idle fires the activity's timer update,
        // and 125 s shows as 02:05.
        ShadowSystemClock.advanceBy(Duration.ofMillis(125400));
        idle();
        assertEquals("02:05", text(R.id.tv_recordTime));
        // The camera thread writes frames into the open record file, so without this wait the
        // saved video could be empty.
        frames();
        click(R.id.btn_record);
        assertFalse(MyApp.bisRecording);
        assertEquals(R.mipmap.video, recordIcon());
        assertTrue(saved(DIRECTORY_MOVIES)[0].length() > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("video/mp4"));
    }

    @Test
    public void resolutionDialogHighlightsSavesAndSetsTheSize() throws Exception {
        open();
        click(R.id.btn_resolution);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(GREEN, ((TextView) dialog.findViewById(R.id.tv1)).getCurrentTextColor());
        int[] rows = {R.id.r1, R.id.r2, R.id.r3};
        int[] sizes = {480, 720, 1080};
        for (int i = 0; i < 3; i++) {
            // Rows r1, r2 and r3 give widths 480, 720 and 1080; each choice must set the width of
            // the next photo and be stored under "solution".
            dialog.findViewById(rows[i]).performClick();
            click(R.id.btn_photo);
            assertEquals(sizes[i], newestPhotoWidth());
            assertEquals(sizes[i], activity.sharedPreferences.getInt("solution", 0));
        }
        click(R.id.btn_resolution);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(GREEN, ((TextView) dialog.findViewById(R.id.tv3)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) dialog.findViewById(R.id.tv1)).getCurrentTextColor());
    }

    @Test
    public void galleryListsWhatWasSavedNewestFirst() throws Exception {
        assertEquals(0, gallery().getCount());
        open();
        click(R.id.btn_photo);
        // File names go down to the millisecond, so without this pause both photos could get the
        // same name, and the list would hold 2 entries instead of 3.
        Thread.sleep(2);
        click(R.id.btn_photo);
        click(R.id.btn_record);
        frames();
        click(R.id.btn_record);
        ListView list = gallery();
        assertEquals(3, list.getCount());
        // All names start with their time, so the video, saved last, sorts first in reverse order
        // whatever its extension.
        assertTrue(list.getItemAtPosition(0).toString().endsWith(".mp4"));
    }

    private ListView gallery() {
        click(R.id.btn_gallery);
        // Robolectric records the intent instead of starting the activity, so the helper builds
        // GalleryActivity from that intent itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GalleryActivity.class, intent).setup().get().findViewById(R.id.list);
    }

    @Test
    public void cameraKeysSnapRecordAndZoom() throws Exception {
        open();
        // Over OnGetGP_Status, key 1 takes a photo, key 2 toggles recording and key 4 zooms in by
        // 0.2.
        post(1, "OnGetGP_Status");
        assertEquals(1, saved(DIRECTORY_PICTURES).length);
        post(2, "OnGetGP_Status");
        assertTrue(MyApp.bisRecording);
        post(4, "OnGetGP_Status");
        assertEquals("X1.2", text(R.id.tv_scale));
        assertEquals(View.VISIBLE, view(R.id.tv_scale).getVisibility());
        run(500);
        // The zoom label hides itself within 500 ms of clock.
        assertEquals(View.GONE, view(R.id.tv_scale).getVisibility());
    }

    @Test
    public void keyTwoActsOnceUntilZeroAndZoomStaysWithinOneAndTwo() throws Exception {
        open();
        post(2, "OnGetGP_Status");
        // A second 2 before any 0 does nothing, and the 0 re-arms key 2, so the next 2 stops
        // recording.
        post(2, "OnGetGP_Status");
        assertTrue(MyApp.bisRecording);
        post(0, "OnGetGP_Status");
        post(2, "OnGetGP_Status");
        assertFalse(MyApp.bisRecording);
        // Key 5 zooms out, but not below 1.0.
        post(5, "OnGetGP_Status");
        assertEquals("X1.0", text(R.id.tv_scale));
        post(4, "OnGetGP_Status");
        post(4, "OnGetGP_Status");
        assertEquals("X1.4", text(R.id.tv_scale));
        // Starting from 1.4, four more steps would reach 2.2, but the zoom stops at 2.0.
        for (int i = 0; i < 4; i++) {
            post(4, "OnGetGP_Status");
        }
        assertEquals("X2.0", text(R.id.tv_scale));
    }

    @Test
    public void statusLowByteSetsConnectionAndRecordingOnChangesOnly() {
        // Only the low byte counts: 0x102 gives 0x02, which sets the recording bit but leaves the
        // connection bit 0x01 clear.
        post(0x102, "SDStatus_Changed");
        assertTrue(MyApp.bisRecording);
        assertFalse(MyApp.bIsConnect);
        click(R.id.DispImageView);
        // 0x03 sets the connection bit and keeps the recording bit, so recording does not change
        // and the record-time label stays hidden.
        post(0x03, "SDStatus_Changed");
        assertEquals(View.INVISIBLE, view(R.id.tv_recordTime).getVisibility());
        assertTrue(MyApp.bIsConnect);
    }

    @Test
    public void backCloses() {
        // A back key press alone, without its release, finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backgroundStopsTheStreamAndCloses() throws Exception {
        open();
        // With no started activities left and no settings visit, MyApp posts Go2Background; the
        // activity then finishes and the connection flag turns false.
        controller.pause().stop();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(MyApp.bIsConnect);
    }

    @Test
    public void wifiTypeFollowsTheSubnet() throws Exception {
        String[] subnets = {"175.16.10", "192.168.234", "192.168.25", "192.168.26", "192.168.30",
                "192.168.27", "192.168.28", "192.168.29", "192.168.123", "127.0.0"};
        // The subnet 127.0.0 matches no listed subnet and gives 7, the same type as 192.168.30.
        int[] types = {3, 0, 1, 4, 7, 5, 6, 8, 2, 7};
        for (int i = 0; i < subnets.length; i++) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getByName(subnets[i] + ".2"));
            shadowOf(activity.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(info);
            // The subnet is the failure message, so a failing case names its subnet.
            assertEquals(subnets[i], types[i], activity.F_GetWifiType());
        }
    }

    @Test
    public void guardsLeaveThingsAlone() {
        // Before open there is no connection, so photo and record save nothing and show no flash.
        click(R.id.btn_photo);
        click(R.id.btn_record);
        assertEquals(View.INVISIBLE, view(R.id.splashView).getVisibility());
        assertEquals(0, saved(DIRECTORY_PICTURES).length + saved(DIRECTORY_MOVIES).length);
        // A path that names no saved file leads to no media scan.
        post("00ab", "SavePhotoOK");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        post(2, "SDStatus_Changed");
        // With recording reported and no connection, the resolution button opens no dialog.
        click(R.id.btn_resolution);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
