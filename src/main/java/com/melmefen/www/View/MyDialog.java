/*
 * A title-less dialog whose two buttons act according to a type: a forced or optional update
 * prompt, a confirmation of cancelling a forced update, a phone call, or a single-button info
 * display. Callers set texts, type and content URL before show(), because initView copies them
 * into the views once in onCreate. For the update types, the left button starts DownloadFileTask.
 * That task hides the buttons, shows the progress area and saves the file under the external
 * storage "download" folder. installAPK then checks that the file exists and is signed like the
 * installed app before it starts the installer. Declining a forced update opens a second dialog of
 * type FORCECANCELUPDATE, and declining that one ends the process.
 */
package com.melmefen.www.View;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melmefen.www.R;
import com.melmefen.www.utils.CommonUtils;
import com.melmefen.www.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class MyDialog extends Dialog implements View.OnClickListener {

    private final String TAG = "MyDialog";

    /**
     * Values for setDialogType; initView and onClick compare dialog_type_ against them.
     */
    public static final int FORCEUPDATE = 1;
    public static final int UNFORCEUPDATE = 0;
    public static final int FORCECANCELUPDATE = 2;
    public static final int CALLPHONENUM = 3;
    public static final int INFODISPLAY = 4;

    private String title_;
    private String subtitle_;
    private String text_btn_left_;
    private String text_btn_right_;

    private Context context_ = null;
    private TextView title_textview_;
    private TextView sub_title_textview_;
    private Button btn_left;
    private Button btn_right;
    private int dialog_type_;

    /**
     * For the update types this is the download URL; for CALLPHONENUM it is the number placed
     * after "tel:".
     */
    private String content_url_ = null;

    /**
     * Set when a download starts and read again by installAPK, so both point to the same folder.
     */
    private String package_save_path_;
    private Uri package_uri_;

    private ProgressBar progress_bar_;              //进度条
    private TextView progress_textview_;
    private LinearLayout progress_area_layout_;     //更新的进度区域

    private LinearLayout btns_layout_;              //按钮的区域

    public MyDialog(Context context) {
        super(context, R.style.CustomDialog);
        context_ = context;
    }

    public MyDialog(Context context, int theme) {
        super(context, theme);
        context_ = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);  //去掉标题栏
        setContentView(R.layout.view_my_dialog);
        // Not cancelable, so the user must pick a button, which the forced update flow depends on.
        setCancelable(false);

        initView();
    }

    private void initView() {
        title_textview_ = (TextView) findViewById(R.id.dialog_title);
        title_textview_.setText(title_);

        sub_title_textview_ = (TextView) findViewById(R.id.dialog_sub_title);
        sub_title_textview_.setText(subtitle_);

        btns_layout_ = (LinearLayout) findViewById(R.id.dialog_btns_layout);

        btn_left = (Button) findViewById(R.id.dialog_btn_left);
        btn_left.setText(text_btn_left_);

        btn_right = (Button) findViewById(R.id.dialog_btn_right);
        // INFODISPLAY shows one button, so the right button and its divider are hidden; other
        // types show the right button and leave the divider as the layout sets it.
        if(dialog_type_ == INFODISPLAY){
            btn_right.setVisibility(View.GONE);
            findViewById(R.id.line_between_buttons).setVisibility(View.GONE);
        }else{
            btn_right.setVisibility(View.VISIBLE);
        }
        btn_right.setText(text_btn_right_);

        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);


        /*****进度条区域***********/
        progress_textview_ = (TextView) findViewById(R.id.dialog_progress_text);

        progress_bar_ = (ProgressBar) findViewById(R.id.dialog_progress);

        // The drawable comes from the app-wide CommonUtils.context rather than the dialog's own
        // context.
        Drawable drawable = CommonUtils.context.getResources().getDrawable(R.drawable.progress_bar_states);
        progress_bar_.setProgressDrawable(drawable);

        progress_area_layout_ = (LinearLayout) findViewById(R.id.dialog_progress_area);
        // Hidden until DownloadFileTask.onPreExecute swaps it in for the buttons.
        progress_area_layout_.setVisibility(View.GONE);

    }

    /**
     * Call before show(): initView reads these fields only once, in onCreate. A null right text
     * becomes an empty string, while null title or left text is passed on unchanged.
     */
    public void setTexts(String title, String sub_title, String left, String right) {
        title_ = title;
        subtitle_ = sub_title;
        text_btn_left_ = left;
        if (right != null) {
            text_btn_right_ = right;
        } else {
            text_btn_right_ = "";
        }
    }

    public void setDialogType(int type) {
        dialog_type_ = type;
    }

    public void setContentUrl(String url) {
        content_url_ = url;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_btn_left:
                // For the update types with no URL set, a left click does nothing and the dialog
                // stays open.
                if (dialog_type_ == UNFORCEUPDATE || dialog_type_ == FORCEUPDATE || dialog_type_ == FORCECANCELUPDATE) {
                    if (content_url_ != null) {
                        String root = Environment.getExternalStorageDirectory() + "/";
                        package_save_path_ = root + "download";
                        // The argument order is URL, file name, folder; doInBackground reads
                        // params[0], [1] and [2] in that order, and installAPK looks for the same
                        // file name.
                        new DownloadFileTask().execute(content_url_, "app-release.apk", package_save_path_);
                    }
                } else if (dialog_type_ == CALLPHONENUM) {
                    // ACTION_CALL dials at once instead of opening the dialer, and needs the
                    // CALL_PHONE permission.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + content_url_));
                    context_.startActivity(callIntent);
                    dismiss();
                }else if(dialog_type_ == INFODISPLAY){
                    dismiss();
                }
                break;

            case R.id.dialog_btn_right:
                // Declining a forced update closes this dialog and opens a FORCECANCELUPDATE
                // confirmation that carries the same URL, so its left button can still download.
                if (dialog_type_ == FORCEUPDATE) {
                    dismiss();
                    MyDialog confirm_dialog = new MyDialog(context_);
                    confirm_dialog.setDialogType(MyDialog.FORCECANCELUPDATE);
                    confirm_dialog.setTexts("您确定么?", CommonUtils.context.getString(R.string.cancel_update_warning), "更新应用", "下次再说");
                    confirm_dialog.setContentUrl(content_url_);
                    confirm_dialog.show();
                } else if (dialog_type_ == UNFORCEUPDATE) {
                    dismiss();
                } else if (dialog_type_ == FORCECANCELUPDATE) {
                    // Declining on the confirmation dialog ends the whole process.
                    System.exit(0);
                } else {
                    dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the main thread after a successful download. package_uri_ is set only for a file
     * that exists and passes the signature check, and the dialog is dismissed in every case.
     */
    private void installAPK() {
        File apkfile = new File(package_save_path_, "app-release.apk");
        if (!apkfile.exists()) {
            LogUtils.e(TAG, "安装程序未找到!!");
            package_uri_ = null;
        } else if (!isSignedLikeInstalledApp(apkfile)) {
            LogUtils.e(TAG, "安装程序签名不一致!!");
            package_uri_ = null;
        } else {
            package_uri_ = Uri.parse("file://" + apkfile.toString());
        }

        if (package_uri_ != null) {
            // Any failure to start the installer is printed, and the dialog is still dismissed
            // below.
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setDataAndType(package_uri_, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context_.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dismiss();
    }

    /**
     * Passes only when the archive can be parsed with signatures and has the installed app's
     * package name. Its signature array must also equal the installed one element by element, in
     * the same order, as Arrays.equals requires. An unreadable archive, missing signatures or
     * NameNotFoundException give false.
     */
    private boolean isSignedLikeInstalledApp(File apk) {
        PackageManager pm = context_.getPackageManager();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context_.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null) {
                return false;
            }
            return installed.packageName.equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * onPreExecute, onProgressUpdate and onPostExecute run on the UI thread and doInBackground on
     * a worker thread. The result is the download time in seconds, or -1.0 after an IOException.
     */
    private class DownloadFileTask extends AsyncTask<String, Integer, Double> {
        @Override
        protected void onPreExecute() {
            LogUtils.i(TAG, "onPreExecute");
            btns_layout_.setVisibility(View.GONE);
            progress_area_layout_.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        protected Double doInBackground(String... params) {
            LogUtils.i(TAG, "doInBackground param：" + params[0] + "," + params[1] + "," + params[2]);
            File tempPath = new File(params[2]);
            // mkdir creates only the last folder. If the folder cannot be created, the
            // FileOutputStream below throws FileNotFoundException, an IOException, and the task
            // returns -1.0.
            if (!tempPath.exists()) {   //先判断文件夹是否存在
                tempPath.mkdir();
            }
            File temp = new File(tempPath, params[1]);
            try {
                URL url = new URL(params[0]);
                long start = System.currentTimeMillis();
                URLConnection conn = url.openConnection();
                //设置连接超时;
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                // getContentLength gives -1 when the server sends no length, which keeps the
                // percentage at 0 below.
                int file_size = conn.getContentLength();
                int downLoadFileSize = 0;
                int fileNumber = 0;
                InputStream inStream = conn.getInputStream();
                // An existing file with the same name is overwritten.
                FileOutputStream outStream = new FileOutputStream(temp);
                byte[] buffer = new byte[1024];
                int byte_count = 0;
                double timeCount = 0;
                try {
                    //用一个数组来做缓存
                    while ((byte_count = inStream.read(buffer)) != -1) {
                        outStream.write(buffer, 0, byte_count);
                        downLoadFileSize += byte_count;
                        // This is the percentage of the declared length. For example, 512 of 1024
                        // bytes gives 50. Without a declared length it stays 0.
                        fileNumber = file_size > 0 ? (int) (downLoadFileSize * 100L / file_size) : 0;
                        publishProgress(fileNumber);
                    }
                    outStream.flush();
                } finally {
                    outStream.close();
                    inStream.close();
                }
                // Milliseconds become seconds: 2500 ms gives 2.5. The log line below measures the
                // time again, so it can differ slightly.
                timeCount = (System.currentTimeMillis() - start) / 1000.0;
                LogUtils.i("文件下载成功", "耗时" + (System.currentTimeMillis() - start) + "毫秒");
                return timeCount;
            } catch (IOException e) {
                LogUtils.e(TAG, "文件下载出错,错误原因是:" + e);
                e.printStackTrace();
                return -1.0;
            }
        }

        // 接收线程publishProgress()方法传回的进度数据，数据直接来源于doInBackground()
        protected void onProgressUpdate(Integer... values) {
            LogUtils.i(TAG, "当前进度是" + values[0]);
            // Values run from 0 to 100, as computed by doInBackground.
            progress_bar_.setProgress(values[0]);
            progress_textview_.setText(values[0] + " %");
        }

        // 线程执行结束，接收doInBackground()返回的耗时（秒），出错时为-1
        protected void onPostExecute(Double result) {
            LogUtils.d(TAG, "onPostExecute result=" + result);
            // Any non-negative time, including 0.0, counts as a successful download.
            if (result >= 0) {
                installAPK();
            } else {
                dismiss();
                Toast.makeText(CommonUtils.context, "下载文件出错,请联系后台技术人员或稍后重试", Toast.LENGTH_LONG).show();
            }
        }


    }
}
