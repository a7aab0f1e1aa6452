/*
 * Installs a process-wide handler for uncaught exceptions that writes the thread name and full
 * stack trace to the app log through LogUtils.e. It then passes the same exception on to the
 * default handler that was registered when init ran. getInstance creates the single instance
 * lazily under the class lock, and nothing is caught until init has been called.
 */
package com.melmefen.www.Exception;

import android.content.Context;

import com.melmefen.www.utils.LogUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 全局未捕获异常处理: 将异常信息记录到日志文件中, 再交给原来的处理者
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static CrashHandler instance_;
    private Thread.UncaughtExceptionHandler default_handler_;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance_ == null) {
            instance_ = new CrashHandler();
        }
        return instance_;
    }

    /**
     * @brief 注册为默认的未捕获异常处理者
     */
    public void init(Context context) {
        // The previous default is captured before this handler replaces it, so it can be called
        // after logging.
        default_handler_ = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter writer = new StringWriter();
        // printStackTrace into a StringWriter turns the whole trace, causes included, into one
        // string for a single log entry.
        ex.printStackTrace(new PrintWriter(writer));
        LogUtils.e(TAG, "线程 " + thread.getName() + " 崩溃: " + writer);
        if (default_handler_ != null) {
            default_handler_.uncaughtException(thread, ex);
        }
    }
}
