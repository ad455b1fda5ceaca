/*
 * Stand-in for the Wi-Fi camera and its native SDK, which can't be had here. Its camera sees the
 * picture given to F_AdjBackGround: from naInit until naStop a thread of its own makes a frame of it
 * about every 40 ms, turned, flipped and zoomed as set, and reports on the event bus as the SDK does.
 */
package com.obrerix.wifination;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.SystemClock;

import org.simple.eventbus.EventBus;

import java.io.FileOutputStream;
import java.io.IOException;

public class wifination {
    public static Context appContext;
    private static Bitmap picture;
    private static boolean bRevBmp, bFlip;
    private static int rota, recW = 720, recH = 1280, status;
    private static float scal = 1;
    private static Thread camera;
    private static FileOutputStream record;
    private static String recordPath;
    private static long recordStart;

    public static void F_AdjBackGround(Context context, int resId) {
        picture = BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static synchronized void naInit(String s) {
        camera = new Thread(() -> {
            try {
                while (tick()) {
                    Thread.sleep(40);
                }
            } catch (InterruptedException ignored) {
            }
        });
        camera.start();
        setStatus(status | 0x01);
    }

    // One frame; false once naStop has ended this thread's stream.
    private static synchronized boolean tick() {
        if (camera != Thread.currentThread()) {
            return false;
        }
        Bitmap frame = frame();
        if (record != null) {
            sized(frame).compress(Bitmap.CompressFormat.JPEG, 90, record);
        }
        if (bRevBmp) {
            EventBus.getDefault().post(frame, "ReceiveBMP");
        }
        return true;
    }

    // The picture flipped upside down when set, turned by rota, and zoomed about its centre.
    private static Bitmap frame() {
        Matrix matrix = new Matrix();
        matrix.setScale(1, bFlip ? -1 : 1);
        matrix.postRotate(rota);
        Bitmap turned = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
        int w = turned.getWidth(), h = turned.getHeight();
        int cw = Math.round(w / scal), ch = Math.round(h / scal);
        return Bitmap.createScaledBitmap(Bitmap.createBitmap(turned, (w - cw) / 2, (h - ch) / 2, cw, ch), w, h, true);
    }

    private static Bitmap sized(Bitmap frame) {
        return Bitmap.createScaledBitmap(frame, recW, recH, true);
    }

    private static void setStatus(int s) {
        if (s != status) {
            status = s;
            EventBus.getDefault().post(s, "SDStatus_Changed");
        }
    }

    public static synchronized void naSetRevBmp(boolean b) {
        bRevBmp = b;
    }

    public static synchronized void naSetCameraDataRota(int degrees) {
        rota = degrees;
    }

    public static synchronized void naSetFlip(boolean b) {
        bFlip = b;
    }

    public static synchronized void naSetScal(float s) {
        scal = s;
    }

    public static synchronized void naSetRecordWH(int w, int h) {
        recW = w;
        recH = h;
    }

    public static synchronized void naSnapPhoto(String path, int n) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            sized(frame()).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return;
        }
        EventBus.getDefault().post("00" + path, "SavePhotoOK");
    }

    public static synchronized void naStartRecord(String path, int n) {
        try {
            record = new FileOutputStream(path);
        } catch (IOException e) {
            return;
        }
        recordPath = path;
        recordStart = SystemClock.uptimeMillis();
        setStatus(status | 0x02);
    }

    public static synchronized int naGetRecordTime() {
        return record == null ? 0 : (int) (SystemClock.uptimeMillis() - recordStart);
    }

    public static synchronized void naStopRecord_All() {
        if (record == null) {
            return;
        }
        try {
            record.close();
        } catch (IOException ignored) {
        }
        record = null;
        setStatus(status & ~0x02);
        EventBus.getDefault().post("01" + recordPath, "SavePhotoOK");
    }

    public static synchronized void naStop() {
        naStopRecord_All();
        camera = null;
        setStatus(0);
    }
}
