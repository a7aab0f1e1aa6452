/*
 * Runs the launch screen: it loads the stored app configuration, shows a splash image, and then
 * either shows a downloaded advertisement image or moves on to the login, guide or main page.
 * initViews starts two background downloads, one for the advertisement description and one for a
 * newer configuration. Their completions in DownloadFileTask and a once-a-second clock thread
 * coordinate through the shared flags adv_download_success, config_download_success and
 * if_config_processed. The clock thread never touches views itself; it posts numbered messages to
 * handler_, which updates the skip button, starts the advertisement or calls skipSplash on the UI
 * thread. The new configuration is passed to HandleConfigFile only once the advertisement image is
 * ready or the advertisement has been given up.
 */
package com.melmefen.www.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.melmefen.www.R;
import com.melmefen.www.mainpage.MainPageActivity;
import com.melmefen.www.myaccount.LoginActivity;
import com.melmefen.www.utils.CommonUtils;
import com.melmefen.www.utils.CommonVariables;
import com.melmefen.www.utils.ConstantValues;
import com.melmefen.www.utils.HandleConfigFile;
import com.melmefen.www.utils.LogUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for both the skip button and the advertisement image, and onClick
 * tells them apart by view id.
 */
public class SplashActivity extends Activity implements View.OnClickListener {
    private final static String TAG = "SplashActivity";
    /**
     * Seconds left in the countdown. The clock thread starts it at 5 and decrements it, and
     * startShowAdv on the UI thread resets it to the configured advertisement timeout, so two
     * threads write it.
     */
    private volatile int adv_timeout_;
    private Thread clock_thread_;
    private String adv_download_url;
    private String adv_url;
    private int open_type;
    private int adv_id;
    /**
     * Advertisement state: 0 while still pending, 1 when an image on disk is ready to show, and -1
     * when this launch gives up on the advertisement after a failed download, an incomplete
     * description, or the clock reaching 2 seconds first.
     */
    private int adv_download_success;
    private long time_start_;
    private Handler handler_;
    /**
     * Set when the new configuration has downloaded; read together with if_config_processed so
     * that the configuration is handled from whichever download finishes last.
     */
    private boolean config_download_success;
    private boolean adv_is_shown_;
    private Button skip_button_;
    private ImageButton splash_image_button_;
    /**
     * Set when the advertisement is tapped, so a message 1 still queued from the clock thread does
     * not also open the next page.
     */
    private boolean adv_is_clicked_;
    private boolean if_config_processed = false;
    /**
     * Holds the bitmap decoded from a file, if any, so onDestroy can recycle it; it stays null
     * while the built-in splash resource is shown.
     */
    private Bitmap image_bitmap;
    private volatile boolean is_running_ = true;//倒计时进程的控制标记，因为倒计时进程使用了sleep(1000)，有可能造成以下问题：启动后立刻按返回键，倒计时进程仍在，导致SPLASH页面消除后，倒计时完成后，仍然往HANDLER发送消息的问题，所以增加一个可控标记。

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ShareSDK.initSDK(this);
        time_start_ = System.currentTimeMillis();   //此处用于计算本次调用时间，用于处理广告图片未能在规定时间内下载成功的预案。
        config_download_success = false;
        adv_download_success = 0;   //用于检查广告文件是否下载是成功的，1，表示广告图片和配置文件都已经下载成功
        adv_is_shown_ = false;  //是否显示广告
        adv_is_clicked_ = false;

        // Later helpers read the context and application from these static fields, so they must be
        // set before the configuration is loaded or any download starts.
        CommonUtils.context = getApplicationContext();
        CommonUtils.application = getApplication();
        ((CommonVariables)CommonUtils.application).setIsActive(true);
        ((CommonVariables)CommonUtils.application).setCurrentPageState(-1);
        // A config.json already saved in the private configure directory takes priority; otherwise
        // the bundled base_config.json asset is parsed.
        File path = CommonUtils.context.getDir("configure", Context.MODE_PRIVATE);
        File main_config_file = new File(path, "config.json");
        if(main_config_file.exists()){
            //存在这个文件，就读取
            ((CommonVariables) getApplication()).setConfigJsonObject(CommonUtils.getLocalJsonFile(main_config_file));
        }else{
            //不存在就读取一个最基本的内部文件，并且提示需要重新从网站上下载配置文件,主要是提示开发人员
            try {
                JSONObject default_config = new JSONObject(CommonUtils.getAssetsFolderFile("base_config.json"));
                ((CommonVariables) getApplication()).setConfigJsonObject(default_config);
            }catch (Exception e){
                e.printStackTrace();
                LogUtils.e(TAG,"Assets目录中的配置文件仍然读取失败！！！");
                Toast.makeText(CommonUtils.context,"内部配置文件未设置，请联系技术支持人员",
                        Toast.LENGTH_SHORT).show();
                // Returning here skips initViews, handler_ and the clock thread, so the screen
                // stays on the bare layout.
                return;
            }
        }
        initViews();
        //加入进程处理各个逻辑：1，下载ADV配置文件； 2，下载ADV图片 3，下载config.json文件 4，5秒倒计时 5，5秒后跳转主页面
        handler_ = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        //秒数处理,事实上是每一秒都该显示图片计时。
                        skip_button_.setText((int) msg.obj + " 跳过 ");
                        break;
                    case 1:
                        //5秒后跳转,主要是在此方面做处理
                        if( !adv_is_clicked_ && ((CommonVariables)CommonUtils.application).getCurrentPageState() == -1) {
                            skipSplash();
                        }
                        break;
                    case 2:
                        //广告图片已下载成功，开始显示广告
                        startShowAdv();
                        break;
                    case 3:
                        //广告强制展示时间已过，显示跳过按钮
                        skip_button_.setText((int) msg.obj + " 跳过 ");
                        skip_button_.setVisibility(View.VISIBLE);
                        break;
                }
            }
        };
        //定时进程
        clock_thread_ = new Thread(new Runnable() {
            @Override
            public void run() {
                adv_timeout_ = 5;
                while (is_running_ ) {
                    Message msg = new Message();
                    msg.what = 0;
                    try {
                        Thread.currentThread().sleep(1000);
                        adv_timeout_--;
                        LogUtils.i(TAG,"子线程...."+adv_timeout_);
                        // Before an advertisement is shown, the 5-second budget is checked at
                        // fixed marks. At 3 seconds left a ready image is shown, at 2 seconds left
                        // an unfinished download is abandoned and the screen is left, and at 0 the
                        // screen is left.
                        if(!adv_is_shown_) {
                            if (adv_timeout_ == 0) {
                                is_running_ = false;
                                msg.what = 1;
                            }else if(adv_timeout_ == 2){
                                //还有2秒就到时间了，但是广告仍未下载成功，重新进入主页
                                if(adv_download_success == 0 || adv_download_success == -1){
                                    // Marking -1 also means that an adv.json arriving later starts
                                    // no image download, because DownloadFileTask skips
                                    // processAdvConfigFile for type 1 in that state.
                                    adv_download_success = -1;
                                    LogUtils.i(TAG,"广告文件下载超时");
                                    msg.what = 1;
                                }
                            }else if(adv_timeout_ == 3){
                                //还有3秒，但是下载成功了，直接显示图片
                                if(adv_download_success == 1){
                                    LogUtils.i(TAG,"广告已经下载成功，直接显示");
                                    msg.what = 2;
                                }
                            }
                        }else{
                            //已经显示广告了
                            //定时进程应当做的就是跳过按钮的文字显示, 以及最后的倒计时为零时跳转到正式PAGE页面
                            //在开始显示广告时，拿到一个config中的秒数值，SEC1，再拿到整个ADV存活的总秒数SEC2,后面显示在skip_button上的就是SEC2-SEC1秒
                            Object obj_force_time = CommonUtils.getConfigJsonItemToObject("options", "adv_time", null);
                            Object obj_time_out = CommonUtils.getConfigJsonItemToObject("options", "adv_timeout", null);
                            if(obj_force_time !=null && obj_time_out != null){
                                int force_time = (int)obj_force_time/1000;
                                int time_out = (int)obj_time_out/1000;
                                if(adv_timeout_ == 0){
                                    is_running_ = false;
                                    msg.what = 1;
                                }else if(adv_timeout_ == (time_out-force_time)){
                                    //此处并不是真的倒数SEC1秒了，而是达到了SEC2-SEC1秒后的某个时间，比如5秒超时，2秒展示，那么3秒时，复活跳过键。
                                    msg.what = 3;
                                }
                            }else{
                                // Without both values the advertisement countdown cannot be
                                // judged, so the loop stops and the screen is left at once.
                                LogUtils.e(TAG,"获取adv_time和adv_timeout出错");
                                is_running_ = false;
                                msg.what = 1;
                            }
                        }
                        // A message is posted on every tick; with no special case the code stays
                        // 0, so only the countdown text changes.
                        msg.obj = adv_timeout_;
                        handler_.sendMessage(msg);
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }
            }
        });
        clock_thread_.start();
    }

    /**
     * Shows the splash with the skip button hidden, then starts both downloads in parallel. Each
     * DownloadFileTask takes a type code, URL, file name and private directory name; code 1 is the
     * advertisement description, 0 the configuration and 2 the advertisement image.
     */
    private void initViews(){
        skip_button_ = (Button)findViewById(R.id.skip_button);
        skip_button_.setText("5秒跳过"); //加入配置项时，需要此处改
        skip_button_.setVisibility(View.GONE);
        skip_button_.setOnClickListener(this);
        updateSplashImage(0);
        //下载广告配置文件和config.json文件
        if(CommonUtils.getCommonVariables("debug_model_state").equals("1")){
            Toast.makeText(SplashActivity.this, "目前是DEBUG模式哦!", Toast.LENGTH_LONG).show();
            String temp_config_file = "https://app.company.example/adv.json";
            if(CommonUtils.getCommonVariables("adv_url").length()>1){
                temp_config_file = CommonUtils.getCommonVariables("adv_url");
            }
            new DownloadFileTask().execute("1", temp_config_file, "adv.json", "configure");
            temp_config_file = "https://app.company.example/config.json";
            if(CommonUtils.getCommonVariables("config_url").length()>1){
                temp_config_file = CommonUtils.getCommonVariables("config_url");
            }
            // The configuration is saved as latest.json next to config.json rather than over it.
            new DownloadFileTask().execute("0", temp_config_file, "latest.json", "configure");
        }else{
            new DownloadFileTask().execute("1", "https://app.company.example/adv.json", "adv.json", "configure");
            new DownloadFileTask().execute("0", "https://app.company.example/config.json", "latest.json", "configure");
        }
    }

    /**
     * Type 0 shows splash.png from the private resource directory if it exists, else the built-in
     * splash. Type 1 shows the downloaded adv.png and only then attaches the click listener, so
     * taps on the splash image do nothing.
     */
    private void updateSplashImage(int type){
        splash_image_button_ =  (ImageButton)findViewById(R.id.splash_image_button);
        switch (type){
            case 0:
                LogUtils.i(TAG,"显示SPLASH页面");
                File path_splash = CommonUtils.context.getDir("resource", Context.MODE_PRIVATE);
                File splash = new File(path_splash, "splash.png");
                if(splash.exists()){
                    image_bitmap = CommonUtils.getLocalBitmap(splash);
                    splash_image_button_.setImageBitmap(image_bitmap);
                }else{
                    splash_image_button_.setImageResource(R.mipmap.splash);
                }
                break;
            case 1:
                LogUtils.i(TAG,"显示广告页面");
                File path_adv = CommonUtils.context.getDir("adv", Context.MODE_PRIVATE);
                File adv = new File(path_adv, "adv.png");
                if(adv.exists()){
                    image_bitmap = CommonUtils.getLocalBitmap(adv);
                    splash_image_button_.setImageBitmap(image_bitmap);
                    splash_image_button_.setOnClickListener(this);
                }
                break;
        }
    }

    /**
     * Picks the next page. It opens login when if_force_login is 1 or missing. Otherwise it opens
     * the guide pages when guide_page_shown_number is below the current version name read as a
     * number, else the main page. For example, shown 1.2 with version 1.3 opens the guide, and
     * shown 1.3 opens the main page.
     */
    private void skipSplash(){
        // 进入登录页面、主页面或者Guide页面
        Intent intent = null;
        //先计算是否需要强制登陆，如果不需要，则看是否还要显示GUIDE
        Object obj_if_force_login = CommonUtils.getConfigJsonItemToObject("options", "if_force_login"
                , null);
        int if_force_login = 1;
        if(obj_if_force_login!=null){
            if_force_login = (int)obj_if_force_login;
        }else{
            LogUtils.e(TAG,"获取If_force_login参数出错");
        }
        if(if_force_login == 1){
            intent = new Intent(this, LoginActivity.class);
        }else{
            double latest_shown_number = Double.parseDouble(CommonUtils.getCommonVariables("guide_page_shown_number"));
            double current_version_number = Double.parseDouble(CommonUtils.getCurrentVersionName());
            if (latest_shown_number >= current_version_number) {
                intent = new Intent(this, MainPageActivity.class);
            } else {
                intent = new Intent(this, GuidePagesActivity.class);
            }
        }
        startActivity(intent);
        // Finishing takes the splash off the back stack and leads to onDestroy, which clears
        // is_running_ so the clock loop ends.
        finish(); // 结束当前的activity的生命周期
    }

    /**
     * Reads id, pic, url and open_type from the downloaded adv.json. An id above the stored
     * splash_version starts the image download; for example, stored 3 and id 4 downloads, while id
     * 3 reuses the adv.png already on disk. On reuse the state becomes 1 at once and any waiting
     * configuration is handled.
     */
    private void processAdvConfigFile(){
        File path = CommonUtils.context.getDir("configure", Context.MODE_PRIVATE);
        File adv_config_file = new File(path, "adv.json");
        JSONObject adv_config = CommonUtils.getLocalJsonFile(adv_config_file);
        try {
            adv_id = adv_config.getInt("id");
            adv_download_url = adv_config.getString("pic");
            LogUtils.i(TAG, "广告下载地址是：" + adv_download_url);
            adv_url = adv_config.getString("url");
            open_type = adv_config.getInt("open_type");
            if(adv_id > Integer.parseInt(CommonUtils.getCommonVariables("splash_version"))){
                //下载此图片
                LogUtils.i(TAG,"开始下载广告图片");
                new DownloadFileTask().execute("2", adv_download_url, "adv.png", "adv");
            }else{
                LogUtils.d(TAG,"广告已经最新了，不需要下载");
                adv_download_success = 1;
                if(config_download_success && !if_config_processed){
                    //配置文件先下载完成时，在此处理
                    if_config_processed = true;
                    HandleConfigFile.HandleConfigFile();
                }
                // If the minimum splash time has already passed, the advertisement starts now;
                // otherwise the clock thread starts it with message 2 at 3 seconds left.
                if(System.currentTimeMillis() - time_start_ > ConstantValues.SPLASH_TIME) {
                    startShowAdv();
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
            adv_download_success = -1;//广告配置文件不完整，本次不显示广告
            if(config_download_success && !if_config_processed) {
                if_config_processed = true;
                HandleConfigFile.HandleConfigFile();
            }
        }
    }

    /**
     * Restarts the countdown from the configured adv_timeout, converted from milliseconds to
     * seconds; if that option is missing, the current count keeps running. Setting adv_is_shown_
     * moves the clock thread to its advertisement branch, and storing adv_id as splash_version
     * means the same image is not downloaded again on the next launch.
     */
    private void startShowAdv(){
        LogUtils.i(TAG,"开始显示广告");
        //从配置项中获得广告超时时长adv_timeout
        Object obj_adv_timeout = CommonUtils.getConfigJsonItemToObject("options",
                "adv_timeout", null);
        if(obj_adv_timeout != null){
            adv_timeout_ = (int)obj_adv_timeout/1000;
        }else{
            LogUtils.e(TAG,"广告超时时间获取失败");
        }
        updateSplashImage(1);
        adv_is_shown_ = true;
        //广告显示后，修改splash_version的值
        CommonUtils.setCommonVariables("splash_version",""+adv_id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.splash_image_button:
                //广告被点击
                if(adv_is_shown_){
                    LogUtils.i(TAG,"跳转到广告页面");
                    Intent adv_webview_activity = new Intent(CommonUtils.context,AdvWebViewActivity.class);
                    adv_webview_activity.putExtra("url", adv_url);
                    adv_webview_activity.putExtra("open_type", open_type);
                    startActivity(adv_webview_activity);
                    // The flag is set before finish so that a message 1 still in the queue does
                    // not open a second page.
                    adv_is_clicked_ = true;
                    finish();
                }
                break;
            case R.id.skip_button:
                // Clears the flag first so the clock loop ends rather than keeps counting down
                // after the user has skipped.
                is_running_ = false;
                skipSplash();
                break;
        }
    }

    /**
     * Clears is_running_ so the clock loop ends after its current sleep, and drops the messages
     * already queued for this activity. It then recycles bitmaps decoded from files and clears the
     * image.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        //停止倒计时进程
        is_running_ = false;
        //清理Handler获取到的所有消息
        handler_.removeCallbacksAndMessages(null);//null表示删除所有
        if (image_bitmap != null) {
            image_bitmap.recycle();
        }
        Drawable toRecycle = splash_image_button_.getDrawable();
        if (toRecycle != null && toRecycle instanceof BitmapDrawable){
            //内置的splash图片由资源共享，不能回收，只回收从文件解码的图片
            if(((BitmapDrawable) splash_image_button_.getDrawable()).getBitmap() != null && image_bitmap != null){
                ((BitmapDrawable) splash_image_button_.getDrawable()).getBitmap().recycle();
            }
        }
        image_bitmap = null;
        splash_image_button_.setImageBitmap(null);
        System.gc();
    }

    /**
     * Downloads one file on a background thread and reacts on the UI thread. The result is the
     * value from CommonUtils.downloadFileFromURL, logged as the total time, and any negative value
     * counts as a failure. file_type_ is set from params[0] in doInBackground and read in
     * onPostExecute to choose the branch.
     */
    private class DownloadFileTask extends AsyncTask<String, Void, Double> {
        private int file_type_ = 0;
        @Override
        protected void onPreExecute() {
            LogUtils.i(TAG, "onPreExecute");
            super.onPreExecute();
        }
        @Override
        protected Double doInBackground(String... params) {
            LogUtils.i(TAG,"doInBackground param："+params[0]+","+params[1]+","+params[2]+","+params[3]);
            file_type_ = Integer.parseInt(params[0]);
            double time_interval = CommonUtils.downloadFileFromURL(params[1], params[2],params[3]);
            LogUtils.i(TAG,"下载总耗时"+time_interval);
            return time_interval;
        }
        @Override
        protected void onPostExecute(Double result) {
            Log.i(TAG, "onPostExecute result=" + result);
            if(result>=0) {
                switch (file_type_) {
                    case 0:
                        config_download_success = true;
                        // A state of 1 or -1 means the advertisement outcome is known, so the
                        // configuration is handled now; while the state is 0, the advertisement
                        // path handles it later.
                        if(adv_download_success != 0 &&!if_config_processed){
                            //广告下载已有结果且配置文件还未处理时，才处理配置文件
                            LogUtils.d(TAG, "config.json下载成功，广告图片已下载成功，开始处理配置文件");
                            HandleConfigFile.HandleConfigFile();
                            if_config_processed = true;
                        }else{
                            LogUtils.d(TAG, "config.json下载成功，但是因为广告图片未下载完，稍后处理");
                        }
                        break;
                    case 1:
                        if(adv_download_success != -1 ){
                            //广告未超时才处理广告配置文件
                            processAdvConfigFile();
                        }
                        break;
                    case 2:
                        LogUtils.i(TAG,"广告图片下载成功");
                        //同时检查config文件是否下载成功了
                        if(config_download_success && !if_config_processed){
                            LogUtils.d(TAG,"广告图片下载成功,且配置文件还未处理,开始处理配置文件");
                            if_config_processed = true;
                            //处理config.json文件
                            HandleConfigFile.HandleConfigFile();
                        }
                        adv_download_success = 1;
                        // The image is shown at once only between SPLASH_TIME and SPLASH_TIMEOUT
                        // after start. If it arrives earlier, the clock thread shows it at 3
                        // seconds left. If it arrives later, the id is still stored so the next
                        // launch shows the saved image without downloading it again.
                        if(System.currentTimeMillis() - time_start_ > ConstantValues.SPLASH_TIME && System.currentTimeMillis() - time_start_ < ConstantValues.SPLASH_TIMEOUT) {
                            startShowAdv();
                        }else if(System.currentTimeMillis() - time_start_ < ConstantValues.SPLASH_TIME){
                            LogUtils.i(TAG,"splash还未显示够2秒，等待显示2秒后再显示广告");
                        }else{
                            LogUtils.i(TAG,"splash已经超时了，但是图片下载成功，更新广告id");
                            CommonUtils.setCommonVariables("splash_version",""+adv_id);
                        }
                        break;
                }
            }else{
                // A failed configuration download only logs. Failures of types 1 and 2 give up the
                // advertisement for this launch and handle any configuration that is already
                // waiting.
                switch (file_type_){
                    case 0:
                        LogUtils.e(TAG,"Config文件下载失败");
                        break;
                    case 1:
                        LogUtils.d(TAG, "广告配置文件下载失败");
                        adv_download_success = -1;//配置文件下载失败，本次不会显示广告，不下载广告图片
                        if(config_download_success && !if_config_processed) {
                            HandleConfigFile.HandleConfigFile();
                        }
                        break;
                    case 2:
                        LogUtils.e(TAG,"广告图片下载失败");
                        adv_download_success = -1;//广告图片下载失败，本次不显示广告
                        if(config_download_success && !if_config_processed){
                            HandleConfigFile.HandleConfigFile();
                        }
                        break;
                }
            }
        }
    }
}
