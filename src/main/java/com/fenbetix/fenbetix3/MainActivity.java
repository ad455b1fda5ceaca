/*
 * Drives a live Wi-Fi camera preview screen. It opens the stream through the wifination native
 * wrapper, shows each Bitmap delivered on the "ReceiveBMP" EventBus tag, and offers flip, photo,
 * record, resolution and gallery controls. Opening is staged on a background HandlerThread
 * (F_OpenStream, then openRunnable), after which a main-thread watchdog (checkRunnable) counts
 * ticks that ReceiveBMP keeps resetting; if frames stop, the stream is stopped and a Wi-Fi
 * settings dialog appears. Device status events update the shared MyApp flags bIsConnect and
 * bisRecording, and the record button and timer follow those flags rather than the button press.
 */
package com.fenbetix.fenbetix3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrerix.wifination.wifination;
import com.fenbetix.fenbetix3.view.CustomDialog;

import java.util.Locale;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class MainActivity extends Activity {

    private ImageView DispImageView;
    private boolean bFlip=false;
    private Button btn_rotate,btn_record,btn_photo,btn_resolution,btn_gallery;
    private TextView tv_resolution, tv_rotate,tv_scale,tv_video,tv_files,tv_recordTime;
    /**
     * Last capture mode passed to paiORlu: 0 takes a photo, and any other value toggles recording.
     */
    private int paiORlu=0;
    /**
     * Zoom factor sent to naSetScal; getkey steps it by 0.2 and clamps it to the range 1.0 to 2.0.
     */
    private float scal=1.0f;
    /**
     * Whether the control overlay is shown; each tap on the preview flips it.
     */
    private boolean isShow=true;
    private int RecTime = 0;
    private Handler checkHandler;
    private HandlerThread hThread;
    private Handler openHandler,openHandlerA;
    private String filename;
    private String recFilename;
    public SharedPreferences.Editor editor;
    public SharedPreferences sharedPreferences;
    /**
     * Created during field initialisation, which runs on the main thread for an Activity, so the
     * timer runnable updates tv_recordTime on the UI thread.
     */
    private final Handler RecHandler =new Handler();
    /**
     * Polls the recorded time every 250 ms while recording; the value from naGetRecordTime divided
     * by 1000 is shown as minutes and seconds, e.g. 125000 gives 125, shown as "02:05".
     */
    private final Runnable RecTimeRunable = new Runnable() {
        public  void run() {
            RecTime =wifination.naGetRecordTime()/1000;
            int minitu = RecTime/60;
            int miao = RecTime%60;
            CharSequence text = String.format(Locale.getDefault(),"%02d:%02d",minitu,miao);
            tv_recordTime.setText(text);
            RecHandler.postDelayed(RecTimeRunable, 250);
        }
    };

    private View splashView;
    /**
     * Watchdog tick every 100 ms on the main looper. ReceiveBMP resets nFrame on each frame, so
     * only a run of 16 ticks with no frame (about 1.6 s after the first 300 ms delay) stops the
     * stream and asks the user to check Wi-Fi. After firing it does not reschedule itself, so
     * checking resumes only when F_StartCheck runs again.
     */
    private  Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
                nFrame ++;
                if (nFrame > 15) {
                    nFrame = 0;
                    wifination.naStop();
                    wifiDialog();
                } else {
                    checkHandler.postDelayed(this,100);
                }
             }
    };

    /**
     * Restarts the watchdog from zero; clearing checkHandler first keeps a single chain of
     * checkRunnable posts alive.
     */
    private void F_StartCheck() {
        nFrame = 0;
        checkHandler.removeCallbacksAndMessages(null);
        checkHandler.postDelayed(checkRunnable,300);
    }

    boolean bCanSnap=true;
    int nFrame =0;

    /**
     * Latch for the record key: status 2 toggles recording only once until a status of 0 clears
     * it, so a held key does not start and stop recording repeatedly.
     */
    boolean bKey = false;

    /**
     * True means the next onResume must open the stream; it starts true for the first resume and
     * is set again when the user leaves for Wi-Fi settings.
     */
    private boolean  bNeedOpen = true;

    /**
     * Runs on the HandlerThread: it configures the native side, initialises the stream, then
     * starts the frame watchdog and applies the stored record size.
     */
    Runnable openRunnable = ()->{
        wifination.naSetRevBmp(true);
        wifination.naSetCameraDataRota(90);
        wifination.naInit("");
        F_StartCheck();
        F_SetResolution();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before F_AdjBackGround and any stream call below, so the wrapper's static context is
        // available to them.
        wifination.appContext = getApplicationContext();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main2);

        // The watchdog runs on the main looper so checkRunnable can open wifiDialog directly.
        checkHandler = new Handler(getMainLooper());

        getWindow().setNavigationBarColor(Color.parseColor("#000000"));
        Window window = getWindow();
//clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
// finally change the color
        window.setStatusBarColor(Color.parseColor("#000000"));
        wifination.F_AdjBackGround(getApplicationContext(),R.mipmap.bg);

        splashView = findViewById(R.id.splashView);
        sharedPreferences = getSharedPreferences("fenbetix",MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // One background thread serves both open handlers; they share a looper, but
        // removeCallbacksAndMessages on one handler does not remove messages posted through the
        // other.
        hThread = new HandlerThread("MyHandlerThread");
        hThread.start();
        openHandler = new Handler(hThread.getLooper());
        openHandlerA = new Handler(hThread.getLooper());
        initView();
        // Registration makes the @Subscriber methods below receive events; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    private void initView(){
        tv_resolution = findViewById(R.id.tv_resolution);
        tv_rotate = findViewById(R.id.tv_rotate);
        tv_video = findViewById(R.id.tv_video);
        tv_files = findViewById(R.id.tv_files);

        DispImageView= findViewById(R.id.DispImageView);
        DispImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The assignment inside the condition flips isShow first, then shows the controls if it is
        // now true and hides them otherwise.
        DispImageView.setOnClickListener(view -> {
            if(isShow=!isShow){
                showView();
            }else{
                hideView();
            }
        });

        btn_rotate = findViewById(R.id.btn_rotate);
        btn_rotate.setOnClickListener(view->{
            bFlip = !bFlip;
            wifination.naSetFlip(bFlip);
            MyApp.PlayBtnVoice();
        });

        btn_resolution = findViewById(R.id.btn_resolution);
        btn_resolution.setOnClickListener(view->{
            MyApp.PlayBtnVoice();
            // The resolution dialog is not opened while recording.
            if(MyApp.bisRecording)
                return;
            solutionDialog();
        });

        btn_gallery = findViewById(R.id.btn_gallery);
        btn_gallery.setOnClickListener(view->{
            MyApp.PlayBtnVoice();
            Intent intent = new Intent(MainActivity.this,GalleryActivity.class);
            startActivity(intent);
            overridePendingTransition(0,0);
        });
        tv_scale = findViewById(R.id.tv_scale);
        tv_scale.setVisibility(View.GONE);
        tv_recordTime = findViewById(R.id.tv_recordTime);
        tv_recordTime.setVisibility(View.INVISIBLE);

        btn_photo = findViewById(R.id.btn_photo);
        // Photo and record both go through paiORlu, as do the device key statuses handled in
        // getkey.
        btn_photo.setOnClickListener(view-> paiORlu(0));
        btn_record= findViewById(R.id.btn_record);
        btn_record.setOnClickListener(view->paiORlu(1));
    }

    private void showView(){
        btn_rotate.setVisibility(View.VISIBLE);
        btn_record.setVisibility(View.VISIBLE);
        btn_photo.setVisibility(View.VISIBLE);
        btn_resolution.setVisibility(View.VISIBLE);
        btn_gallery.setVisibility(View.VISIBLE);
        btn_resolution.setVisibility(View.VISIBLE);
        tv_resolution.setVisibility(View.VISIBLE);
        tv_rotate.setVisibility(View.VISIBLE);
        tv_video.setVisibility(View.VISIBLE);
        tv_files.setVisibility(View.VISIBLE);
        if(MyApp.bisRecording){
            tv_recordTime.setVisibility(View.VISIBLE);
        }else{
            tv_recordTime.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Buttons and labels become GONE while tv_recordTime only becomes INVISIBLE, matching how
     * showView restores it.
     */
    private void hideView(){
        btn_rotate.setVisibility(View.GONE);
        btn_record.setVisibility(View.GONE);
        btn_photo.setVisibility(View.GONE);
        btn_resolution.setVisibility(View.GONE);
        btn_gallery.setVisibility(View.GONE);
        btn_resolution.setVisibility(View.GONE);
        tv_resolution.setVisibility(View.GONE);
        tv_rotate.setVisibility(View.GONE);
        tv_video.setVisibility(View.GONE);
        tv_files.setVisibility(View.GONE);
        tv_recordTime.setVisibility(View.INVISIBLE);
    }

    /**
     * Offered by the watchdog when frames stop. OK stops the stream, sets bNeedOpen so onResume
     * reopens it on return, and opens the system Wi-Fi settings; Cancel only closes the dialog and
     * leaves the stream stopped.
     */
    public void wifiDialog(){
        final CustomDialog dialog = new CustomDialog(this, R.style.customDialog, R.layout.wifi_connect_dialog_layout);
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.0f;
        window.setAttributes(params);

        TextView public_cancel = dialog.findViewById(R.id.cancel);
        TextView public_ok = dialog.findViewById(R.id.ok);
        public_ok.setOnClickListener(view->{
            dialog.dismiss();
            wifination.naStop();
            MyApp.bGotsystemActivity = true;
            bNeedOpen = true;
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
            overridePendingTransition(0,0);
        });
        public_cancel.setOnClickListener(view->{
            dialog.dismiss();
        });
    }

    /**
     * Acts only when MyApp.bIsConnect is set. Mode 0 names a file from the date, requests a
     * snapshot and flashes splashView for 200 ms. Otherwise it sends start or stop depending on
     * MyApp.bisRecording; the flag itself and the record button change only when SDStatus_Changed
     * reports the new state.
     */
    private void paiORlu(int i){
        paiORlu = i;
        if(paiORlu==0) {
            if (MyApp.bIsConnect) {
                splashView.setVisibility(View.VISIBLE);
                MyApp.PlayPhotoMusic();
                filename = MyApp.getFileNameFromDate(false, true);
                wifination.naSnapPhoto(filename, 0);
                Handler handler = new Handler(getMainLooper());
                handler.postDelayed(()->{
                    splashView.setVisibility(View.INVISIBLE);
                }, 200);
            }
        }else{
            if (MyApp.bIsConnect) {
                if (MyApp.bisRecording) {
                    wifination.naStopRecord_All();
                } else {
                    recFilename = MyApp.getFileNameFromDate(true, true);
                    wifination.naStartRecord(recFilename, 0);
                }
            }
        }
    }

    /**
     * Each frame resets the watchdog counter, which keeps checkRunnable from reporting a lost
     * stream.
     */
    @Subscriber(tag = "ReceiveBMP")
    private void ReceiveBMP(Bitmap bmp)
    {
        nFrame = 0;
        DispImageView.setImageBitmap(bmp);
    }

    /**
     * Bit 0x02 of the low byte reports recording and bit 0x01 reports connection; e.g. m = 3 means
     * connected and recording. The UI changes only when bisRecording changes: starting shows the
     * timer and starts polling, while stopping cancels all RecHandler callbacks and resets
     * RecTime.
     */
    @Subscriber(tag = "SDStatus_Changed")
    private void SDStatus_Changed(int m)
    {
        byte b = (byte) m;
        boolean bSD = (b & 0x02) != 0;
        if (bSD) {
            if (!MyApp.bisRecording) {
                MyApp.bisRecording =true;
                tv_recordTime.setVisibility(View.VISIBLE);
                RecHandler.post(RecTimeRunable);
                btn_record.setBackgroundResource(R.mipmap.videoing);
                RecHandler.post(RecTimeRunable);
            }
        } else {
            if (MyApp.bisRecording ) {
                MyApp.bisRecording =false;
                tv_recordTime.setVisibility(View.INVISIBLE);
                RecHandler.removeCallbacksAndMessages(null);
                RecTime =0;
                btn_record.setBackgroundResource(R.mipmap.video);
            }
        }
        // Updated after the recording branch, so paiORlu calls made before the next status event
        // act on this value.
        MyApp.bIsConnect = (b & 0x01)!=0;

    }
    /**
     * Maps device key statuses: 1 takes a photo, 2 toggles recording once per press, 4 zooms in
     * and 5 zooms out by 0.2, and 0 releases the record latch; other values are ignored.
     */
    @Subscriber(tag = "OnGetGP_Status")
    private void getkey(int i)
    {
        byte b = (byte)i;
        if(b==1)
        {
            paiORlu(0);
        }
        else if(b==2)
        {
            if(!bKey)
            {
                bKey = true;
                paiORlu(1);
            }
        }
        else if(b==5 )
        {
            scal -= 0.2f;
            if(scal<1)
                scal =1.0f;
            if(scal>2)
                scal=2.0f;
           wifination.naSetScal(scal);
            // Rounds to two decimals for display, e.g. 1.2f times 100 rounds to 120, which divided
            // by 100 shows "X1.2".
            showScale("X" + (Math.round(scal*100.0f)/100.0f));
        }
        else if(b==4)
        {
            scal += 0.2f;
            if(scal< 1)
                scal =1.0f;
            if(scal>2)
                scal =2.0f;
            wifination.naSetScal(scal);
            showScale("X" + (Math.round(scal*100.0f)/100.0f));
        }
        if(b==0)
        {
            bKey = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens only when flagged, so ordinary pause and resume cycles keep the current stream;
        // naStop ends any running session before F_OpenStream starts a new one.
        if(bNeedOpen) {
            bNeedOpen = false;
            wifination.naStop();
            F_OpenStream();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops further events and timers first and ends the background thread, then stops any
     * recording and the stream before the Activity is torn down.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        RecHandler.removeCallbacksAndMessages(null);
        openHandler.removeCallbacksAndMessages(null);
        checkHandler.removeCallbacksAndMessages(null);
        hThread.quit();
        wifination.naStopRecord_All();
        wifination.naStop();
        super.onDestroy();
    }

    /**
     * Highlights the stored choice (default 480). Each row tap saves 480, 720 or 1080 with commit,
     * which writes synchronously, then applies it through F_SetResolution; the listeners do not
     * dismiss the dialog.
     */
    public void solutionDialog(){
        final CustomDialog dialog = new CustomDialog(this, R.style.customDialog, R.layout.solution_dialog_layout);
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.0f;
        window.setAttributes(params);
        TextView tv1 = dialog.findViewById(R.id.tv1);
        TextView tv2 = dialog.findViewById(R.id.tv2);
        TextView tv3 = dialog.findViewById(R.id.tv3);
        RelativeLayout r1 = dialog.findViewById(R.id.r1);
        RelativeLayout r2 = dialog.findViewById(R.id.r2);
        RelativeLayout r3 = dialog.findViewById(R.id.r3);

        int mSolution = sharedPreferences.getInt("solution", 480);
        if(mSolution==480){
            tv1.setTextColor(Color.parseColor("#339966"));
            tv2.setTextColor(Color.parseColor("#ffffff"));
            tv3.setTextColor(Color.parseColor("#ffffff"));
        }else if(mSolution==720){
            tv2.setTextColor(Color.parseColor("#339966"));
            tv1.setTextColor(Color.parseColor("#ffffff"));
            tv3.setTextColor(Color.parseColor("#ffffff"));
        }else if(mSolution==1080){
            tv3.setTextColor(Color.parseColor("#339966"));
            tv2.setTextColor(Color.parseColor("#ffffff"));
            tv1.setTextColor(Color.parseColor("#ffffff"));
        }
        r1.setOnClickListener( view->{
            MyApp.PlayBtnVoice();
            tv1.setTextColor(Color.parseColor("#339966"));
            tv2.setTextColor(Color.parseColor("#ffffff"));
            tv3.setTextColor(Color.parseColor("#ffffff"));
            editor.putInt("solution", 480);
            editor.commit();
            F_SetResolution();
        });
        r2.setOnClickListener( view->{
            MyApp.PlayBtnVoice();
            tv2.setTextColor(Color.parseColor("#339966"));
            tv1.setTextColor(Color.parseColor("#ffffff"));
            tv3.setTextColor(Color.parseColor("#ffffff"));
            editor.putInt("solution", 720);
            editor.commit();
            F_SetResolution();
        });
        r3.setOnClickListener( view->{
            MyApp.PlayBtnVoice();
            tv3.setTextColor(Color.parseColor("#339966"));
            tv2.setTextColor(Color.parseColor("#ffffff"));
            tv1.setTextColor(Color.parseColor("#ffffff"));
            editor.putInt("solution", 1080);
            editor.commit();
            F_SetResolution();
        });

    }

    /**
     * Clears pending open and watchdog work and calls forceSendRequestByWifiData(false). On the
     * background thread, after 150 ms it calls it with true, and after a further 200 ms it runs
     * openRunnable, so the stream opens about 350 ms after the call. openHandler is cleared again
     * inside the delayed step so only the latest openRunnable stays queued.
     */
    private void F_OpenStream(){
        MyApp.forceSendRequestByWifiData(false);
        openHandler.removeCallbacksAndMessages(null);
        checkHandler.removeCallbacksAndMessages(null);
        openHandlerA.postDelayed(()->{
            MyApp.forceSendRequestByWifiData(true);
            openHandler.removeCallbacksAndMessages(null);
            openHandler.postDelayed(openRunnable, 200);

        }, 150);
    }

    /**
     * Maps the stored height to a record size for naSetRecordWH, e.g. 720 sends 720 and 1280; any
     * other stored value sends nothing.
     */
    private void F_SetResolution(){
        int mSolution = sharedPreferences.getInt("solution", 480);
        if(mSolution==480){
            wifination.naSetRecordWH(480, 640);
        }else if(mSolution==720){
            wifination.naSetRecordWH(720, 1280);
        }else if(mSolution==1080){
            wifination.naSetRecordWH(1080, 1920);
        }
    }

    boolean lianjie = false;
    /**
     * Returns a device type from the first three octets of the phone's IP address, so the result
     * depends only on that address. For example, 192.168.25.x gives 1 and 192.168.123.x gives 2,
     * and unlisted subnets give 7. lianjie is set only for the listed subnets.
     */
    public int F_GetWifiType()
    {
        int type = 7;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String SIIDStr = info != null ? info.getSSID() : null;
        if (SIIDStr != null) {
            SIIDStr = SIIDStr.replace("\"", "");
            if (SIIDStr.length() > 4) {
                SIIDStr.substring(SIIDStr.length() - 4);
            }
        }
        int addr = info.getIpAddress();
        SIIDStr = intToIp(addr);

        // the device type is decided by the subnet the phone is on
        SIIDStr = SIIDStr.substring(0, SIIDStr.lastIndexOf("."));
        if (SIIDStr.equalsIgnoreCase("175.16.10")) {
            type = 3;
            lianjie = true;
        } else if (SIIDStr.equalsIgnoreCase("192.168.234")) {

            type = 0;
            lianjie = true;
        } else if (SIIDStr.equalsIgnoreCase("192.168.25")) {
            type = 1;
            lianjie = true;
        } else if (SIIDStr.equalsIgnoreCase("192.168.26")) {
            type = 4;
            lianjie = true;
        } else if (SIIDStr.equalsIgnoreCase("192.168.30")) {
            type = 7;
            lianjie = true;
        } else if (SIIDStr.equalsIgnoreCase("192.168.27")) {
            type = 5;
            lianjie = true;
        } else if (SIIDStr.equalsIgnoreCase("192.168.28")) {
            type = 6;
            lianjie =true;
        } else if (SIIDStr.equalsIgnoreCase("192.168.29")) {
            type = 8;
            lianjie = true;
        } else if (SIIDStr.equalsIgnoreCase("192.168.123")) {
            type = 2;
            lianjie = true;
        }
        else {
            type = 7;
        }
        return type;

    }
    private String intToIp(int i) {

        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);

    }

    /**
     * Shows the zoom label for 500 ms. The Handler is created on the calling thread's looper, so
     * the method must be called from a thread that has one, such as the main thread.
     */
    void showScale(String scal){
        tv_scale.setText(scal);
        tv_scale.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tv_scale.setVisibility(View.GONE);
            }
        },500);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first down event of a Back press finishes the Activity; repeats and the up
        // event get the default handling.
        if(event.getKeyCode()== KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0){
            Exit();
            return true;
        }else{
            return super.dispatchKeyEvent(event);
        }
    }

    private void Exit(){

        finish();
    }
    /**
     * The name carries a two-digit numeric prefix, and the rest is passed on; prefix 0 selects the
     * true variant of F_Save2ToGallery. For example, "00abc.jpg" passes "abc.jpg" with true. Names
     * shorter than 5 characters are ignored, and a non-numeric prefix makes Integer.parseInt throw
     * NumberFormatException.
     */
    @Subscriber(tag = "SavePhotoOK")
    private void SavePhotoOK(String name)
    {
        if(name.length()<5)
            return;
        String s1 = name.substring(0,2);
        String s2 = name.substring( 2,name.length());
        if (Integer.parseInt(s1) == 0) {
               MyApp.F_Save2ToGallery(s2, true);
        }
        else {
              MyApp.F_Save2ToGallery(s2, false);
        }
    }

    /**
     * Stops the stream and closes the screen; onDestroy then runs its own cleanup.
     */
    @Subscriber(tag = "Go2Background")
    private void Go2Background(String m) {
        wifination.naStop();
        finish();
    }

}
