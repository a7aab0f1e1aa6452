/*
 * Collects static helpers used across the app: launching activities, foreground and network
 * checks, file download and local file I/O, JSON reading, writing and conversion,
 * preference-backed settings, a version check against a remote config, logging to external
 * storage, sharing and cookie clearing. Many helpers read the static context or application
 * fields, which must be assigned before those helpers run. getConfigJsonItemToObject and
 * getMainPageTabIndexFromUrl also cast application to CommonVariables. judgeIfFullScreen reads
 * back values stored through setCommonVariables. checkUpdateValidState combines
 * getCurrentVersionName with a value fetched by getConfigJsonItemToObject, and toMap and toList
 * call each other to convert nested JSON.
 */
package com.melmefen.www.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.melmefen.www.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：常用其他功能的基础类,将一些在项目中通用的方法单独写成此库
 */
public class CommonUtils {

    //Application
    public static Application application = null;
    //Context
    public static Context context = null;

    /**
     * Log tag used by several logging calls in this class; the other calls pass their own literal
     * tags.
     */
    private static String TAG = "通用工具";

    /**
     * 启动Activity
     *
     * @param context
     * @param clazz
     */
    public static void LaunchActivity(Context context, Class<?> clazz) {
        Intent intent = new Intent(context, clazz);
        // FLAG_ACTIVITY_NO_ANIMATION suppresses the transition animation for the launched
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 判断当前程序是否位于前台运行
     *
     * @param context
     * @return
     */
    public static boolean isAppOnForeground(Context context) {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // An app's default process is named after its package, so only that process is matched;
        // processes started under another name are not counted.
        String packageName = context.getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // getRunningAppProcesses may return null, and that case is treated as not in the
        // foreground.
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                LogUtils.i("当前程序", "前台运行中");
                return true;
            }
        }
        LogUtils.i("当前程序", "切换到后台");
        return false;
    }

    /**
     * 判断当前URL是否是显示全屏图片的
     *
     * @param url
     * @return
     */
    public static boolean judgeIfFullScreen(String url) {
        // The stored value is either one URL or a comma-separated list. When nothing was stored,
        // the preference default "0" comes back, which matches only the literal URL "0".
        String urls_string = getCommonVariables("splash.png");
        if (urls_string.contains(",")) {
            // Example: stored "/a,/b" with url "/b" splits into ["/a", "/b"], and the second
            // element matches, giving true. Matching is exact, including case and any query
            // string.
            String[] url_array = urls_string.split(",");
            for (String url_ : url_array) {
                if (url_.equals(url)) {
                    return true;
                }
            }
            return false;
        } else if (urls_string.equals(url)) {
            return true;
        }
        return false;
    }

    /**
     * 注意此操作需要单独开辟线程,否则会出现异常
     *
     * @param url_address 要下载的URL
     * @param filename    缓存下来的文件名
     * @param local_path  缓存位置
     * @return 返回下载文件所用时间(秒),出错时返回-1
     */
    public static double downloadFileFromURL(String url_address, String filename, String local_path) {
        // getDir returns a private app directory for local_path, creating it if needed. The static
        // context must already be set or this line throws NullPointerException.
        File file_dir = context.getDir(local_path,Context.MODE_PRIVATE);

        File file = new File(file_dir, filename);
        try {
            URL url = new URL(url_address);
            // Timing starts before connecting, so the returned seconds cover connection setup, the
            // download and the file write.
            long start_time = System.currentTimeMillis();
            URLConnection url_conn = url.openConnection();
            // Both timeouts are 5000 ms. The read timeout limits each blocking read, not the whole
            // transfer, so a slow but steady download is not cut off.
            url_conn.setReadTimeout(5000);
            url_conn.setConnectTimeout(5000);
            InputStream input_stream = url_conn.getInputStream();
            BufferedInputStream buffer_input_stream = new BufferedInputStream(input_stream);
            // The whole body is held in memory before anything is written. The buffer starts at 1
            // MiB and grows when the body is larger.
            ByteArrayBuffer byte_array_buff = new ByteArrayBuffer(1024 * 1024);
            int current;
            try {
                // Bytes are read one per call through the buffered stream until end of stream.
                while ((current = buffer_input_stream.read()) != -1) {
                    byte_array_buff.append((byte) current);
                }
            } finally {
                buffer_input_stream.close();
            }
            // The target file is created or truncated only after the full body has arrived, so a
            // failed download leaves any earlier file in place.
            FileOutputStream file_output_stream = new FileOutputStream(file);
            try {
                file_output_stream.write(byte_array_buff.toByteArray());
                file_output_stream.flush();
            } finally {
                file_output_stream.close();
            }
            // Dividing by 1000.0 keeps the fraction: 2350 ms gives 2.35.
            return (System.currentTimeMillis() - start_time) / 1000.0;
        } catch (IOException e) {
            e.printStackTrace();
            // Malformed URLs (MalformedURLException is an IOException) and connection, read and
            // write errors all end here with -1.
            return -1;
        }
    }


    /**
     * 获取当前的时间
     *
     * @return 返回String 类型格式化后的时间
     */
    public static String getCurrentDate() {
        long current_time = System.currentTimeMillis();
        // The pattern gives the abbreviated month, day and year, then 24-hour time with
        // milliseconds. Month names follow the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss.SSS");
        Date result_date = new Date(current_time);
        return sdf.format(result_date);
    }


    /**
     * 读取本地bitmap资源
     *
     * @return
     */
    public static Bitmap getLocalBitmap(File logofile) {
        try {
            FileInputStream fis = new FileInputStream(logofile);
            // decodeStream returns null when the bytes are not a decodable image, so callers can
            // get null without any exception.
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            return bitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            LogUtils.e("CommonUtils", "获取图片BitMap时Out Of Memory！！！！！");
            return null;
        }
    }

    /**
     * 读取本地JSON对象
     *
     * @param file
     * @return 读取或解析出错时返回null
     */
    public static JSONObject getLocalJsonFile(File file) {

        String json_str = "";
        try {
            @SuppressWarnings("resource")
            FileInputStream file_input_stream = new FileInputStream(file);
            try {
                FileChannel file_channel = file_input_stream.getChannel();
                // The whole file is memory-mapped read-only and decoded in one step with the
                // platform default charset, which is UTF-8 on Android.
                MappedByteBuffer byte_buffer = file_channel.map(FileChannel.MapMode.READ_ONLY,
                        0, file_channel.size());
                json_str = Charset.defaultCharset().decode(byte_buffer).toString();
            } finally {
                file_input_stream.close();
            }
            // An empty or malformed file makes the JSONObject constructor throw JSONException. The
            // catch below turns that into null, as it does for a missing file.
            return new JSONObject(json_str);
        } catch (Exception e) {
            //解析JSON对象出错
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 存取设置的参数
     */
    public static void setCommonVariables(String name, String content) {
        // Every setting lives in this one private preferences file, which getCommonVariables also
        // reads.
        SharedPreferences sp = context.getSharedPreferences("tzqu", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(name, content);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getCommonVariables already sees the new value.
        editor.apply();
    }

    /**
     * 获取设置的参数,默认值为"0"
     */
    public static String getCommonVariables(String name) {
        SharedPreferences sp = context.getSharedPreferences("tzqu", Context.MODE_PRIVATE);
        return sp.getString(name, "0");
    }

    /**
     * 读取asset文件夹中的文件
     *
     * @param filename
     * @return
     */
    public static String getAssetsFolderFile(String filename) {
        AssetManager assetManager = context.getAssets();
        BufferedReader reader = null;
        String contents = "";
        try {
            // The reader decodes the asset bytes with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(assetManager.open(filename)));
            // do reading, usually loop until end of file reading
            String mLine = reader.readLine();
            // The first line is taken without a leading newline. For an empty asset readLine gives
            // null, so the method returns null rather than an empty string.
            contents = mLine;
            while ((mLine = reader.readLine()) != null) {
                // Lines are joined with "\n", so the original line endings and any trailing
                // newline are not kept.
                contents += "\n" + mLine;
            }
        } catch (IOException e) {
            // log the exception
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    //log the exception
                }
            }
        }
        // If opening or reading fails, the text gathered so far is returned; a missing asset gives
        // "".
        return contents;
    }

    /**
     * 保存JsonObject到本地文件
     *
     * @param object
     */
    public static void SaveJsonObjectToFile(JSONObject object, File path, String name) {
        // A null object throws NullPointerException here, before the file is touched.
        String json_str = object.toString();
        File file = new File(path, name);
        try {
            // FileWriter without append truncates any existing file and writes in the platform
            // default charset.
            Writer output = new BufferedWriter(new FileWriter(file));
            try {
                output.write(json_str);
            } finally {
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 复制一个JSONObject对象出来
     *
     * @param json_object
     * @return
     */
    public static JSONObject DeepCopyJSONObject(JSONObject json_object) {
        // Only the top level is copied. Nested JSONObject and JSONArray values are put by
        // reference, so changing them through the copy also changes the original.
        if (json_object != null) {
            JSONObject object = new JSONObject();
            Iterator<String> keysItr = json_object.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                try {
                    Object value = json_object.get(key);
                    // JSONObject.get throws instead of returning null for a missing key, so every
                    // key from keys() yields a value here.
                    if (value != null)
                        object.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return object;
        }
        return null;
    }

    /**
     * 将JSONObject对象转化为Map对象
     *
     * @param json
     * @return
     * @throws JSONException
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();
        // Only the JSONObject.NULL sentinel is screened out, giving an empty map; any other
        // argument goes straight to toMap.
        if (json != JSONObject.NULL) {
            retMap = CommonUtils.toMap(json);
        }
        return retMap;
    }

    /**
     * 将JSONObject对象转化为Map对象
     *
     * @param object
     * @return
     * @throws JSONException
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            // Example: {"a":[1,{"b":2}]} becomes {a=[1, {b=2}]}, with a List for the array and a
            // nested Map for the inner object.
            Object value = object.get(key);

            // Strings, numbers, booleans and JSONObject.NULL values are put into the map
            // unchanged.
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * 将JSONArray对象转化为List对象
     *
     * @param array
     * @return
     * @throws JSONException
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        // Elements keep their array order, and nested arrays and objects are converted through
        // toList and toMap.
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }


    /**
     * 去掉文件名的前4个字符,以此重命名文件
     *
     * @param directory
     * @param file_name
     */
    public static void ModifyFileSuffix(File directory, String file_name) {
        File file = new File(directory, file_name);
        // Nothing happens when the file does not exist.
        if (file.exists()) {
            // Example: "tmp_logo.png" becomes "logo.png". A name shorter than four characters
            // makes substring throw StringIndexOutOfBoundsException.
            String new_name = file_name.substring(4, file_name.length());
            LogUtils.i("修改的名字为", new_name);
            File new_file = new File(directory, new_name);
            // renameTo reports failure by returning false rather than by throwing.
            if (file.renameTo(new_file)) {
                LogUtils.i("重命名文件", "成功");
            } else {
                LogUtils.i("重命名文件", "失败");
            }
        }
    }

    /**
     * 删除指定目录下所有文件名包含相应后缀名的文件
     *
     * @param directory
     * @param suffix
     */
    public static void DeleteFileWithSuffix(File directory, String suffix) {
        if (directory != null && suffix != null) {
            // listFiles returns null when directory is not a directory or cannot be read. It lists
            // only direct children, so subfolders are not searched.
            File[] file_lists = directory.listFiles();
            if (file_lists == null) {
                return;
            }
            int size = file_lists.length;
            for (int i = 0; i < size; i++) {
                // contains matches the text anywhere in the name, not only at the end: with suffix
                // ".tmp", both "a.tmp" and "a.tmp.png" are deleted.
                if (file_lists[i].getName().contains(suffix)) {
                    // delete also returns false for a matching subdirectory that is not empty.
                    if (file_lists[i].delete()) {
                        LogUtils.i(TAG, "文件" + file_lists[i].getName() + "删除成功");
                    } else {
                        LogUtils.e(TAG, "文件" + file_lists[i].getName() + "删除失败");
                    }
                }
            }
        } else {
            LogUtils.e(TAG, "传入参数为空!!");
        }
    }

    /**
     * 获取JsonObject中的元素
     *
     * @param other 此参数存在时,将item_name当做有下级元素的Object，other为位于item_name下的Item元素
     * @return 获取到的元素
     */
    public static Object getConfigJsonItemToObject(String obj_name, String item_name, String other) {
        Object item = null;
        // application must be a CommonVariables instance; otherwise the cast throws
        // ClassCastException.
        JSONObject config = ((CommonVariables) application).getConfigJsonObject();
        try {
            // Example: ("resources", "android", "ver") reads
            // config["resources"]["android"]["ver"]. With other null, the value read is
            // config[obj_name][item_name].
            JSONObject items = config.getJSONObject(obj_name);
            if (other == null) {
                item = items.get(item_name);
            } else {
                JSONObject others = items.getJSONObject(item_name);
                item = others.get(other);
            }
        } catch (JSONException e) {
            // A missing key or a value of the wrong type lands here and leaves item null.
            e.printStackTrace();
        }
        return item;
    }

    /**
     * 检查当前程序版本号是否小于配置文件中的版本号
     *
     * @return
     */
    public static boolean checkUpdateValidState() {
        LogUtils.i(TAG, "检查当前程序版本号是否小于配置文件中版本号");
        String version_name = getCurrentVersionName();
        if (version_name != null) {
            // Versions are compared as decimal numbers: "1.2" against "1.3" gives 1.2 < 1.3 and
            // returns true. A name with two dots, such as "1.2.0", makes parseDouble throw
            // NumberFormatException, which is not caught here.
            double versioncode = Double.parseDouble(version_name);
            Object remote_version_obj = getConfigJsonItemToObject("resources", "android", "ver");
            if (remote_version_obj != null) {
                // toString lets the remote version be stored in the config either as a JSON number
                // or as a string.
                double remote_versioncode = Double.parseDouble(remote_version_obj.toString());
                if (versioncode < remote_versioncode) {
                    LogUtils.d(TAG, "设置有新版本更新," + "当前版本号: " + version_name + "服务器最新版本号:" + remote_versioncode);
                    return true;
                } else {
                    LogUtils.d(TAG, "设置没有新版本更新," + "当前版本号:" + version_name + "服务器最新版本号:" + remote_versioncode);
                    return false;
                }
            } else {
                LogUtils.e(TAG, "获取配置文件中android最新版本号时,获取到NULL");
            }
        } else {
            LogUtils.e(TAG, "获取当前程序版本号时出错!!");
        }
        return false;
    }


    /**
     * 获取当前程序版本号
     *
     * @return 当前程序版本号,出错时返回"0"
     */
    public static String getCurrentVersionName() {

        String versionName = "0";
        try {
            // Any failure here, including a package-lookup error or an unset static context, is
            // caught, and the "0" default is kept.
            versionName = (context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            LogUtils.e(TAG, "获取当前程序的版本号时出错:" + e);
        }
        return versionName;
    }

    /**
     * 向内置sd卡中的log.txt中追加日志
     *
     * @param logtext
     */
    public static void appendLog(String logtext) {
        String sd_path = Environment.getExternalStorageDirectory() + "/tzquLogs";
        File logPath = new File(sd_path);
        if (!logPath.exists()) {
            // mkdir creates only the last folder level. If it fails, opening the FileWriter throws
            // and the catch below logs the error.
            logPath.mkdir();
        }
        File logFile = new File(logPath, "log.txt");

        try {
            // Opening in append mode keeps earlier entries. Each call adds one line prefixed by
            // getCurrentDate and " : ".
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(getCurrentDate() + " : " + logtext);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            LogUtils.e(TAG, "写入log文件时出错!!");
        }
    }

    /**
     * 是否有网络连接
     *
     * @return [true是有网络连接，false是无网络连接]
     */
    public static boolean haveInternet() {
        // Returns false while the static context has not been set.
        if (context == null) {
            return false;
        } else {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // Roaming and non-roaming connections both give true; only a missing or unconnected
            // active network gives false.
            if (info != null && info.isConnected()) {
                if (info.isRoaming()) {
                    return true;
                    // 当前所连接的网络可用
                } else {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 判断当前网络状态
     *
     * @return 0 表示手机网络连接正常 1表示WIFI网络连接正常 -1表示网络未连接
     */
    public static int getNetworkState() {
        ConnectivityManager connMan = (ConnectivityManager) CommonUtils.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // 手机网络
        NetworkInfo mobile_info = connMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // getNetworkInfo returns null for a network type the device lacks, and a null state
        // matches neither check below.
        NetworkInfo.State mobile = mobile_info == null ? null : mobile_info.getState();

        // Wifi
        NetworkInfo wifi_info = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifi = wifi_info == null ? null : wifi_info.getState();

        // Mobile is checked first, so with both mobile and Wi-Fi up the result is 0. CONNECTING
        // counts as up for both types.
        if (mobile == NetworkInfo.State.CONNECTED
                || mobile == NetworkInfo.State.CONNECTING) {
            return 0;
        }
        if (wifi == NetworkInfo.State.CONNECTED
                || wifi == NetworkInfo.State.CONNECTING) {
            return 1;
        }
        return -1;
    }


    /**
     * 获取URL在主Tabs中的位置
     *
     * @param url 传入的URL
     * @return 返回主Tabs中的位置，不属于主Tabs URL 返回 -1
     */
    public static int getMainPageTabIndexFromUrl(String url) {
        List<String> root_url_list = ((CommonVariables) application).getTabsUrlArray();
        if (root_url_list == null) {
            return -1;
        }
        // Matching is exact through List.indexOf, so a URL that differs only in its query string
        // gives -1, unlike in indexFromURLArray.
        return root_url_list.indexOf(url);
    }

    /**
     * 将InputStream转化为String
     *
     * @param inputStream
     * @return
     */
    public static String convertToString(InputStream inputStream) {
        StringBuffer string = new StringBuffer();
        // The stream is read with the platform default charset and is not closed here, so the
        // caller still owns it and must close it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, ends with "\n", whatever line endings the input
                // used.
                string.append(line + "\n");
            }
        } catch (IOException e) {
        }
        // A read error ends reading without notice, and the text read so far is returned.
        return string.toString();
    }

    /**
     * 遍历数组找出指定元素在数组中的位置
     *
     * @param array
     * @param url
     * @return 返回指定元素在数组中的位置,如果为-1那么没有找到
     */
    public static int indexFromURLArray(List<String> array, String url) {
        if ((array == null) || (url == null)) {
            return -1;
        }
        // The exact match is tried first, so an element equal to url wins even if an earlier
        // element would match only after stripping the query.
        int index = array.indexOf(url);
        if (index != -1) {
            return index;
        }
        // 忽略查询参数后再比较
        String temp_url = url;
        if (url.contains("?")) {
            // Everything from the first "?" onward is dropped on both sides. Example: array
            // ["/a?x=1"] with url "/a?y=2" misses the exact check, then both reduce to "/a" and 0
            // is returned.
            temp_url = url.substring(0, url.indexOf("?"));
        }
        for (int i = 0; i < array.size(); i++) {
            String temp_element = array.get(i);
            if (array.get(i).contains("?")) {
                temp_element = array.get(i).substring(0, array.get(i).indexOf("?"));
            }
            if (temp_element.equals(temp_url)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * 显示分享界面
     *
     * @param context
     */
    public static void showOneKeyShare(Context context,String content) {
        if (content != null) {
            if (!content.equals("")) {
                String object_str = "";
                // The share data is taken as the text after the ConstantValues.SPECIAL_URL_SHARE
                // marker and is expected to be a JSON object.
                int index = content.indexOf(ConstantValues.SPECIAL_URL_SHARE);
                object_str = content.substring(index + ConstantValues.SPECIAL_URL_SHARE.length());
                LogUtils.i(TAG, "截取到的分享的对象的String：" + object_str);


                //首先获取js分享对象
                JSONObject object = new JSONObject();
                try {
                    // If parsing fails, the empty object stays in place, so every field below
                    // falls back to its string resource.
                    object = new JSONObject(object_str);
                } catch (Exception e) {
                    LogUtils.e(TAG, "获取分享Object对象出错,采用默认配置: " + e);
                }

                // ShareSDK.initSDK runs on every call, before the OnekeyShare dialog is built.
                ShareSDK.initSDK(context);
                OnekeyShare oks = new OnekeyShare();
                //关闭sso授权
                oks.disableSSOWhenAuthorize();

                // title标题
                String title = object.optString("title");
                // optString returns "" for a missing key, so a missing field and an empty field
                // both take the default.
                if (title.equals("")) {
                    title = context.getString(R.string.share_title);
                }
                oks.setTitle(title);
                // text是分享文本
                String message = object.optString("message");
                if (message.equals("")) {
                    message = context.getString(R.string.share_message);
                }
                oks.setText(message);

                //分享网络图片
                String image_url = object.optString("image_url");
                if (image_url.equals("")) {
                    image_url = context.getString(R.string.share_image_url);
                }
                oks.setImageUrl(image_url);

                // url
                String url = object.optString("url");
                if (url.equals("")) {
                    url = context.getString(R.string.share_url);
                }
                // The same url is used both as the share link and as the title link.
                oks.setUrl(url);

                // titleUrl是标题的网络链接
                oks.setTitleUrl(url);
                // 启动分享GUI
                oks.show(context);
            } else {
                LogUtils.e(TAG, "分享失败!分享界面的内容为空");
            }
        } else {
            LogUtils.e(TAG, "分享失败!分享界面的内容为空");
        }
    }


    /**
     * 删除所有Cookies
     */

    public static void removeCookie() {

        // CookieSyncManager.getInstance throws IllegalStateException unless createInstance has run
        // first, so this call must stay before the sync below.
        CookieSyncManager.createInstance(context);

        CookieManager cookieManager = CookieManager.getInstance();

        // removeAllCookie clears both session and persistent cookies, and sync then pushes the
        // cleared state to storage.
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }
}
