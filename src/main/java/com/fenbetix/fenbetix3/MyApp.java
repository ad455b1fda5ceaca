package com.fenbetix.fenbetix3;

import android.app.Activity;
import android.app.Application;
import android.media.MediaActionSound;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Environment;

import org.simple.eventbus.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyApp extends Application implements Application.ActivityLifecycleCallbacks {

    public static boolean bisRecording = false;
    public static boolean bIsConnect = false;
    /** Set while the user is in Wi-Fi settings, so that leaving for them is not going to the background. */
    public static boolean bGotsystemActivity = false;
    private static MyApp app;
    private static final MediaActionSound sound = new MediaActionSound();
    private int nStarted = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        registerActivityLifecycleCallbacks(this);
    }

    public static void PlayBtnVoice() {
        sound.play(MediaActionSound.FOCUS_COMPLETE);
    }

    public static void PlayPhotoMusic() {
        sound.play(MediaActionSound.SHUTTER_CLICK);
    }

    /**
     * A new file named from the date and time to the millisecond: .mp4 in the app's video folder, or
     * .jpg in its photo folder. bFullPath gives it with its folder, else the name alone.
     */
    public static String getFileNameFromDate(boolean bVideo, boolean bFullPath) {
        File dir = app.getExternalFilesDir(bVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + (bVideo ? ".mp4" : ".jpg");
        return bFullPath ? new File(dir, name).getPath() : name;
    }

    /**
     * The camera's Wi-Fi has no internet, so Android would send requests over mobile data: true binds
     * the app's traffic to the Wi-Fi network, false unbinds it.
     */
    public static void forceSendRequestByWifiData(boolean bWifi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(CONNECTIVITY_SERVICE);
        Network wifi = null;
        if (bWifi) {
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    wifi = network;
                }
            }
        }
        cm.bindProcessToNetwork(wifi);
    }

    public static void F_Save2ToGallery(String path, boolean bPhoto) {
        MediaScannerConnection.scanFile(app, new String[]{path}, new String[]{bPhoto ? "image/jpeg" : "video/mp4"}, null);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        nStarted++;
        bGotsystemActivity = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--nStarted == 0 && !bGotsystemActivity) {
            EventBus.getDefault().post("Go2Background", "Go2Background");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
