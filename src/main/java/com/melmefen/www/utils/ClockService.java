/*
 * Runs a repeating one-second tick on a Handler created with the service. On each tick, while the
 * application's clock flag is 1, it broadcasts the milliseconds elapsed since the latest start
 * under "interval". Each start resets the start time, and onDestroy removes the pending tick.
 */
package com.melmefen.www.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

/**
 * 程序在后台时的计时服务: 每秒广播一次自启动以来经过的毫秒数("interval")
 */
public class ClockService extends Service {

    public static final String ACTION = "com.touziqu.sealily.newinvestmentgo.MainPage.MainPageActivity";
    private final Handler handler_ = new Handler();
    private long start_time_;

    private final Runnable tick_ = new Runnable() {
        @Override
        public void run() {
            // 只有在需要开启时钟服务的标志为1时才计时
            if (((CommonVariables) getApplication()).getClockServiceIntent() == 1) {
                Intent intent = new Intent(ACTION);
                // elapsedRealtime keeps counting through deep sleep, so a tick five seconds after
                // start sends about 5000.
                intent.putExtra("interval", SystemClock.elapsedRealtime() - start_time_);
                sendBroadcast(intent);
            }
            // The tick is rescheduled whether or not the flag is set, so the loop keeps running
            // and resumes broadcasting once the flag becomes 1.
            handler_.postDelayed(this, 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the pending tick first stops a repeated start from running two tick chains at
        // once.
        handler_.removeCallbacks(tick_);
        start_time_ = SystemClock.elapsedRealtime();
        handler_.postDelayed(tick_, 1000);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler_.removeCallbacks(tick_);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
