/*
 * Merges a newly fetched configuration into the app's saved one at startup, downloads the resource
 * files and tab icons the new version needs, and saves the merged result only after every download
 * has reported back. HandleConfigFile reads the asset defaults, the saved config.json and
 * latest.json, and keeps two versions of the saved config. main_config_ takes new options and
 * interfaces at once but new resource entries and tabs only after their files arrive. temp_config_
 * takes every new value and is rolled back entry by entry when a download fails. DownloadFileTask
 * results flow through DownloadResourceComplete, DownloadCarouselProcess and UpdateTabBarIcon,
 * which share the static counters and flags; finishHandleConfigFile runs once both the resource
 * count and the tab flag show completion, saves temp_config_ as config.json and deletes the
 * working files.
 */
package com.melmefen.www.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class HandleConfigFile {
	/**
	 * main_config_ is the saved config, changed in place and handed to the application as the live
	 * config; temp_config_ is read back from temp.json so it can diverge from main during the
	 * merge; default_config_ supplies values that latest.json lacks.
	 */
	private static JSONObject main_config_, temp_config_, default_config_;
	/**
	 * Checked in doInBackground so queued tab or carousel tasks skip their download once that
	 * group has ended; download_tabs_complete_ is also one of the two conditions for calling
	 * finishHandleConfigFile.
	 */
	private static boolean download_tabs_complete_ = false, download_carousel_complete_ = false;
    /**
     * Prefix for every resource, carousel and tab icon URL that is not used as given, built during
     * the options merge from base_url followed by resource_dir_url.
     */
    private static String base_url_, resource_base_url_;
    /**
     * resource_number_ counts resources queued by DownloadResourceProcess and
     * resource_complete_cnt_ their reports; each icon counter is compared with the total set when
     * its batch is launched.
     */
    private static int resource_number_ = 0, resource_complete_cnt_ = 0, carousel_icon_complete_cnt_ = 0, tab_icon_complete_cnt_ = 0, carousel_icon_number_, tab_icon_number_;
    private final static String TAG = "HandleConfigFile";

    /**
     * Must run before any download step, since those read temp_config_, main_config_ and
     * resource_base_url_ set here. Returns early without starting any download when the asset
     * defaults, latest.json or any merge step fails.
     */
    public static void HandleConfigFile(){
        //各种初始化工作
        LogUtils.i(TAG, "开始处理配置文件");
        // Reset so a new run (the splash shows again after a long background) waits for the tab
        // icons again and counts its own downloads, unless the tab step later marks itself as not
        // needed.
        download_tabs_complete_ = download_carousel_complete_ = false;
        resource_number_ = resource_complete_cnt_ = carousel_icon_complete_cnt_ = tab_icon_complete_cnt_ = 0;
        //加载默认配置文档
        try {
            // Without the asset defaults no missing key could be filled, so the run stops here.
            default_config_ = new JSONObject(CommonUtils.getAssetsFolderFile("base_config.json"));
        }catch(Exception e){
            e.printStackTrace();
            LogUtils.e(TAG, "Assets目录中的配置文件仍然读取失败！！！");
            return;
        }
        //读取本地保存的配置文件
        boolean update_tab_is_needed = false;
        // getDir gives the app-private configure directory, creating it if needed; config.json,
        // temp.json and latest.json all live there.
        File path = CommonUtils.context.getDir("configure", Context.MODE_PRIVATE);
        File main_config_file = new File(path, "config.json");
        main_config_ = CommonUtils.getLocalJsonFile(main_config_file);
        //如果配置文件不存在或者读取出错，使用默认的配置文件
        if(main_config_==null){
            CommonUtils.SaveJsonObjectToFile(default_config_, path, "config.json");
            //修改读取的配置文件
            main_config_ = CommonUtils.getLocalJsonFile(main_config_file);
        }
        //维护一个当前程序运行期间活动配置文件
        ((CommonVariables)CommonUtils.application).setConfigJsonObject(main_config_);
        // Saving main_config_ and parsing temp.json back gives temp_config_ the same content as a
        // separate object, so values can go into temp without reaching main.
        CommonUtils.SaveJsonObjectToFile(main_config_, path, "temp.json");
        //将main_config_的配置信息保存在temp_config文件中，最后根据此配置信息综合更新配置文档
        temp_config_ = CommonUtils.getLocalJsonFile(new File(path, "temp.json"));
        //最新的配置文件数据，包含综合更新配置文档的参数
        JSONObject latest_config_json_object = CommonUtils.getLocalJsonFile(new File(path,"latest.json"));
        // Without latest.json there is nothing to merge; the saved config stays active and no
        // download starts.
        if(latest_config_json_object == null){
            LogUtils.e(TAG, "解析最新下载的Json文件出错");
            Toast.makeText(CommonUtils.context, "解析配置文件出错,最新配置未能加载成功,请联系技术人员", Toast.LENGTH_LONG).show();
            return;
        }
        //对options对象进行分析处理
        try{
            LogUtils.i(TAG, "开始处理options对象");
            //获取配置文件中的 options &resources对象，并进行循环处理
            JSONObject temp_options = temp_config_.getJSONObject("options");//用于保存更新版本的json对象
            JSONObject main_options = main_config_.getJSONObject("options");//用于保存原始版本的json对象
            JSONObject latest_options = latest_config_json_object.getJSONObject("options");//用于保存最新版本的配置文档对象
            JSONObject default_options = default_config_.getJSONObject("options");//用于保存默认的配置文档对象
            //处理options数据，将设置更新到temp_options中
            Iterator<String> keysItr = temp_options.keys();
            // Only keys already in the saved options are merged, so keys found only in latest.json
            // are ignored. The latest value wins; when latest lacks a key the default goes into
            // both copies, and a key missing from the defaults too makes get throw and ends the
            // run.
            while(keysItr.hasNext()) {
                String key = keysItr.next();
                // opt returns null only for an absent key, so a latest value of JSON null still
                // counts as present.
                if(latest_options.opt(key) != null){
                    //更新temp_options的key键值对
                    temp_options.put(key, latest_options.get(key));
                    //tab文件的处理需要单独进行，此处记录是否需要重新下载tabs文件
                    if(key.equals("tabs_ver")){
                        // tabs_ver goes only into temp here; main keeps its old number until
                        // UpdateTabBarIcon confirms the new icons, so a failed icon download
                        // leaves the older version saved. Example: saved 1.0 against latest 1.2
                        // sets update_tab_is_needed, while 1.2 against 1.2 leaves the tabs alone.
                        if(latest_options.getDouble(key)>main_options.getDouble(key)){
                            update_tab_is_needed = true;
                        }
                    }else{
                        //修改Main中的options的key键值对
                        main_options.put(key, latest_options.get(key));
                    }
                }else{
                    temp_options.put(key, default_options.get(key));
                    main_options.put(key, default_options.get(key));
                }
                //将base_url与resource_url进行拼合处理
                if(key.equals("base_url"))
                    base_url_ = temp_options.getString("base_url");
                //更新resources的base URL
                if(key.equals("resource_dir_url")) {
                    // When base_url_ is still null the base is read from temp_options instead.
                    // Example: base "a/" and resource_dir_url "b/" give "a/b/".
                    if(base_url_ != null)
                        resource_base_url_ = base_url_ + temp_options.getString("resource_dir_url");
                    else
                        resource_base_url_ = temp_options.getString("base_url") + temp_options.getString("resource_dir_url");
                }
            }

            //对resource对象进行分析处理并保存在temp_config_中
            LogUtils.i(TAG, "开始处理resource对象");
            // Resources go from latest into temp only, adding new entries and replacing existing
            // ones; main keeps its old entries so DownloadResourceProcess can compare versions
            // against them.
            temp_options = temp_config_.optJSONObject("resources");
            latest_options = latest_config_json_object.optJSONObject("resources");
            keysItr = latest_options.keys();
            while(keysItr.hasNext()) {
                String key = keysItr.next();
                temp_options.put(key, latest_options.get(key));
            }

            //对interface对象进行分析处理并保存在temp_config_中
            LogUtils.i(TAG, "开始处理interface对象");
            temp_options = temp_config_.getJSONObject("interfaces");
            main_options = main_config_.getJSONObject("interfaces");
            default_options = default_config_.getJSONObject("interfaces");
            latest_options = latest_config_json_object.getJSONObject("interfaces");
            keysItr = temp_options.keys();
            while(keysItr.hasNext()){
                String key = keysItr.next();
                // Each interface already in the saved config takes the latest string, else the
                // default; a key missing from both makes getString throw and ends the run.
                String newvalue = latest_options.optString(key, null);
                if(newvalue == null){
                    newvalue = default_options.getString(key);
                }
                temp_options.put(key, newvalue);
                main_options.put(key, newvalue);
            }
            //tabs对象的处理放在最后,因为处理时需要使用option中的数据
            if(update_tab_is_needed){
                LogUtils.i(TAG, "开始处理tabs对象");
                // The whole tabs array is replaced rather than merged, and main keeps its old tabs
                // until the icons have downloaded.
                temp_config_.put("tabs", latest_config_json_object.getJSONArray("tabs"));
                JSONArray temp_tabs_json_array = temp_config_.getJSONArray("tabs");

                // Each tab that lacks one of these five display settings gets the merged option
                // value, so every tab in temp carries all five keys; a setting missing from
                // options too makes get throw and ends the run.
                String list[] = {"if_show_title", "if_show_tabs_inside", "if_hide_title_inside", "title_back_color", "title_font_color"};
                int size_tabs = temp_tabs_json_array.length();
                int size_list = list.length;
                for(int i=0; i<size_tabs; i++){
                    JSONObject item = temp_tabs_json_array.getJSONObject(i);
                    for(int j=0;j<size_list;j++){
                        if(item.opt(list[j]) == null){
                            item.putOpt(list[j],temp_config_.getJSONObject("options").get(list[j]));
                            LogUtils.i(TAG, "从options中取值填充到tab中" + list[j]);
                        }
                    }
                }
            }
            //配置文件中的数据分析完成之后开始下载其资源文件
        }catch (Exception e){
            LogUtils.e(TAG, "处理配置文件时出错! 错误信息为:" + e);
            return;
        }
        //下载tabs与resources中需要更新的资源
        if(update_tab_is_needed){
            LogUtils.d(TAG, "开始更新tabs资源文件");
            DownloadTabBarIconsProcess();
        }else{
            LogUtils.d(TAG, "不需要更新tabs资源文件");
            // With the tab side marked done here, the resource side alone decides when
            // finishHandleConfigFile runs.
            download_tabs_complete_ = true;
        }
        // Resources are processed whether or not tab icons are downloading; whichever side
        // completes last calls finishHandleConfigFile.
        DownloadResourceProcess();
    }

    /**
     * Starts one download per new or newer resource and counts it in resource_number_, so
     * DownloadResourceComplete knows when every one has reported. Android and carousel entries are
     * fetched as .json (type 2), the rest as .png (type 0), each named after its key in the
     * resource directory.
     */
    private static void DownloadResourceProcess(){
        try{
            LogUtils.i(TAG, "开始下载resource中的资源");
            JSONObject temp_object = temp_config_.getJSONObject("resources");
            JSONObject main_object = main_config_.getJSONObject("resources");
            Iterator<String> keysItr = temp_object.keys();
            while(keysItr.hasNext()) {
                String key = keysItr.next();
                //iOS平台直接跳过
                if("ios".equals(key))
                    continue;
                JSONObject key_temp = temp_object.optJSONObject(key);
                JSONObject key_main = main_object.optJSONObject(key);
                // If either ver is absent, optDouble gives NaN and the comparison is false, so
                // that entry is not downloaded. An entry new to the saved config is downloaded.
                if(key_main == null || key_temp.optDouble("ver") > key_main.optDouble("ver")){
                    resource_number_++;
                    String url = key_temp.optString("url");
                    // A URL containing "**" is used as given; any other URL is taken as relative
                    // to resource_base_url_.
                    if(!url.contains("**"))
                        url = resource_base_url_ + url;
                    LogUtils.d(TAG, "resource中的 " + key + " 需要更新，开始更新");
                    //carousel和Android暂时使用json文件，需要进行单独处理
                    if(key.equals("android") || key.equals("carousel"))
                        new DownloadFileTask().execute("2", url, key, "resource");
                    else
                        new DownloadFileTask().execute("0", url, key, "resource");
                }
            }
            // With nothing queued no DownloadResourceComplete call will come, so the completion
            // check has to be made here.
            if(resource_number_ == 0) {//没有资源需要进行更新，直接进行后期处理
                LogUtils.d(TAG, "resource不需要更新,检查tabs是否下载完成");
                if(download_tabs_complete_){
                    LogUtils.d(TAG, "tabs资源更新完成或不需要更新,直接进入后期处理");
                    finishHandleConfigFile();
                }else
                    LogUtils.d(TAG, "tabs资源还在更新中,继续等待...");
            }
        }catch(Exception e){
            LogUtils.e(TAG, "下载Resources资源时,解析JSON对象出错!");
            e.printStackTrace();
        }
    }
    /**
     * Handles the end of one resource download, of the carousel description file, or of the whole
     * carousel image set reported as "Carousel_complete". Success copies the entry from temp to
     * main; failure copies it back from main to temp. Either way the report is counted, and the
     * last one calls finishHandleConfigFile if tabs are done.
     */
    private static void DownloadResourceComplete(String resource_name, boolean result){
        try {
            JSONObject temp_object = temp_config_.getJSONObject("resources");
            JSONObject main_object = main_config_.getJSONObject("resources");
            if(result == true){
                if(resource_name.equals("carousel")) {
                    resource_complete_cnt_--;//抵消下面的加1,当carousel所有的图片全部下完之后再加1.
                    DownloadCarouselProcess();
                }
                // A page state of -1 means the main screen has not been reached; after that
                // main_config_ is left alone, while temp_config_ still holds the new entry and is
                // saved at the end.
                if(((CommonVariables) CommonUtils.application).getCurrentPageState() == -1){ //程序还未进入主界面，更新配置文件
                    LogUtils.d(TAG, "资源文件" + resource_name + "下载完成,程序还未进入主界面,更新配置文件");
                    // The carousel entry is copied once all its images have arrived
                    // ("Carousel_complete"), so a failed image can still roll it back.
                    if(resource_name.equals("Carousel_complete"))
                        main_object.put("carousel", temp_object.get("carousel"));
                    else if(!resource_name.equals("carousel"))
                        main_object.put(resource_name, temp_object.get(resource_name));
                }
            } else{
                LogUtils.d(TAG, "资源文件" + resource_name + "下载失败,还原配置文件");
                // Restoring temp from main means the failed resource keeps its old version when
                // temp_config_ is saved as config.json; a resource new to main is dropped.
                if(resource_name.equals("Carousel_complete"))
                    temp_object.put("carousel", main_object.opt("carousel"));
                else
                    temp_object.put(resource_name, main_object.opt(resource_name));
            }

            resource_complete_cnt_++;
            // Worked count: with android and carousel queued, resource_number_ is 2; android
            // brings the count to 1, the carousel file leaves it at 1 because of the decrement
            // above, and Carousel_complete makes it 2, which completes the resource side.
            if(resource_complete_cnt_ == resource_number_){ //resource文件已经处理完成,查看tabs与resources是否都处理完成
                LogUtils.d(TAG, "resouces资源处理完成,判断是否整个配置文件处理完成");
                if(download_tabs_complete_){
                    LogUtils.d(TAG, "配置文件处理完成,进入后期处理");
                    finishHandleConfigFile();
                }else
                    LogUtils.d(TAG, "tabs文件还未处理完,继续等待tabs处理");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "下载资源文件时处理Json文件出错");
            e.printStackTrace();
        }
    }
    /**
     * Reads the carousel description saved in the resource directory and starts one type 3
     * download per entry, named carousel_0, carousel_1 and so on. carousel_icon_number_ is set
     * before any task starts, since onPostExecute compares its count with it. An unreadable file
     * or a parse error reports the carousel as failed, which restores temp's carousel entry.
     */
    private static void DownloadCarouselProcess(){
        //解析carousel对象,获取其中的数据
        try{
            File path = CommonUtils.context.getDir("resource", Context.MODE_PRIVATE);
            File carousel_file = new File(path, "carousel.json");
            JSONObject carousel_config = CommonUtils.getLocalJsonFile(carousel_file);
            if(carousel_config!=null){
                JSONArray carousel_array = carousel_config.getJSONArray("carousel");
                carousel_icon_number_ = carousel_array.length();
                ArrayList<String> url_list = new ArrayList<>(carousel_icon_number_);//保存所有需要下载的文件链接URL
                for(int i=0; i<carousel_icon_number_; i++){
                    String url = carousel_array.getJSONObject(i).getString("url");
                    // Carousel image URLs are always prefixed with resource_base_url_, with no
                    // check for "**".
                    url_list.add(i, resource_base_url_ + url);
                }
                for(int i=0; i<carousel_icon_number_; i++){
                    new DownloadFileTask().execute("3", url_list.get(i), "carousel_" + i, "resource");
                }
                //没有图片需要下载,carousel直接完成
                if(carousel_icon_number_ == 0)
                    DownloadResourceComplete("Carousel_complete", true);
            }else
                DownloadResourceComplete("Carousel_complete", false);
        }catch (Exception e){
            LogUtils.e(TAG, "JSON处理时错误,代码是:" + e);
            DownloadResourceComplete("Carousel_complete", false);
        }
    }
    /**
     * Builds a list with two URLs per tab, the normal icon at 2i and the active icon at 2i+1, and
     * starts one type 1 download for each into the tab directory. Example: three tabs give six
     * tasks named tmp.0, tmp.0_active through tmp.2_active, and tab_icon_number_ becomes 6.
     */
    private static void DownloadTabBarIconsProcess(){
		/*
         * 	下载tab标签中的ICON图片资源文件
         *	使用DownloadFileTask进行下载,输入为url,名称,存储目录
         *  因为后续需要使用文件的前缀进行文件的修改,所以将图片保存为临时文件tmp.x.png与tmp.x_active.png
		 */
        try{
            JSONArray temp_arr = temp_config_.getJSONArray("tabs");
            int length = temp_arr.length();
            ArrayList<String> url_list = new ArrayList<String>(length*2);//保存所有需要下载的文件链接URL
            for(int i=0; i <length;i++){
                try {
                    JSONObject temp = temp_arr.getJSONObject(i);
                    //保存正常状态下的icon连接
                    String url = temp.getString("icon");
                    if(url.contains("**"))
                        url_list.add(i*2, url);
                    else
                        url_list.add(i*2, resource_base_url_ + url);
                    //保存选中状态下的icon连接
                    url = temp.getString("icon_active");
                    if(url.contains("**"))
                        url_list.add(i*2+1, url);
                    else
                        url_list.add(i*2+1, resource_base_url_ + url);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A missing icon keeps its place, so later icons keep their tab numbers; its
                    // empty URL fails to download and the tabs are rolled back.
                    while(url_list.size() < i*2+2)
                        url_list.add("");
                }
            }
            LogUtils.i(TAG + "tab资源下载数组中的url", url_list.toString());
            // The padding keeps the list at twice the tab count, and the total is set before any
            // task starts so onPostExecute can compare against it.
            tab_icon_number_ = url_list.size();
            for(int i=0; i < tab_icon_number_; i++){
                //任务所需的4个参数依次为: param1 文件类型,0为resources资源,1为tab图片,2为Json文件,3为carousel图片 param2:下载url param3:文件名  param4:文件存储目录
                if(i%2 == 0) {
                    // i/2 maps each pair of list entries back to its tab number.
                    new DownloadFileTask().execute("1", url_list.get(i), "tmp." + i/2, "tab");
                } else {
                    new DownloadFileTask().execute("1", url_list.get(i), "tmp." + i/2 +"_active", "tab");
                }
            }
        }catch(Exception e){
            LogUtils.e(TAG, "下载Tab中图片资源时解析Json文件出错");
        }
    }

    //TABS图像更新完成之后
    private static void UpdateTabBarIcon(boolean result) {
        // Acts only on the first report, because download_tabs_complete_ is set at the end; later
        // reports from queued or skipped tasks then do nothing. On success the tmp files go to
        // ModifyFileSuffix and main takes the new tabs and tabs_ver only before the main screen is
        // shown; on failure temp gets back main's tabs and tabs_ver, so the saved config keeps the
        // old set.
        try{
            if(!download_tabs_complete_){
                File tab_file_dir = CommonUtils.context.getDir("tab", Context.MODE_PRIVATE);
                if(result == true){
                    //修改下载的文件资源的后缀,并删除旧的资源
                    File[] file_lists = tab_file_dir.listFiles();
                    int size = file_lists.length;
                    for(int i = 0; i < size; i++){
                        if(file_lists[i].getName().contains("tmp"))	{
                            CommonUtils.ModifyFileSuffix(tab_file_dir, file_lists[i].getName());
                        }
                    }
                    if(((CommonVariables)CommonUtils.application).getCurrentPageState() == -1){ //程序还未进入主界面，更新配置文件
                    	/* 需要将temp_config_中的tabs_ver以及tabs保存到main_config中
                    	 *   更新main_config_中的tabs对象和options对象中的tabs_ver对象
                    	 */
                        try {
                            main_config_.getJSONObject("options").put("tabs_ver",temp_config_.getJSONObject("options").get("tabs_ver"));
                            main_config_.put("tabs", temp_config_.get("tabs"));
                            LogUtils.d(TAG, "tabs下载完成程序还未进入主界面,更新tabs资源");
                        } catch (Exception e) {
                            LogUtils.e(TAG, "更新main_config时出错");
                        }
                    } else {
                        LogUtils.d(TAG, "tabs资源下载并处理完成,但是已经进入主界面,下次程序启动时将显示最新内容");
                    }
                } else {
                    //还原temp_config中的tabs
                    try {
                        temp_config_.getJSONObject("options").put("tabs_ver",main_config_.getJSONObject("options").get("tabs_ver"));
                        temp_config_.put("tabs", main_config_.get("tabs"));
                        LogUtils.d(TAG, "tabs更新失败了,还原temp_config中的tabs资源");
                    } catch (Exception e) {
                        LogUtils.e(TAG, "更新temp_config时出错:" + e);
                    }
                }
                //删除临时文件
                CommonUtils.DeleteFileWithSuffix(tab_file_dir, "tmp");
                //TABS文件处理完成
                download_tabs_complete_ = true;
                // When no resources were queued both values are zero, so the tab side completes
                // the whole run.
                if(resource_complete_cnt_ == resource_number_){//tabs与resources都已处理完成
                    LogUtils.d(TAG, "tabs下载完,判断resources也已经处理完,进入后期处理");
                    finishHandleConfigFile();
                } else {
                    LogUtils.d(TAG, "tabs下载完,判断resources还未处理完,继续等待");
                }
            }
        }catch(Exception e){
            LogUtils.e(TAG, "tabs更新完成之后处理时出错,错误为:" + e);
        }
    }
    /**
     * Called when both the tab and resource sides are done. temp_config_ becomes config.json even
     * when the main screen is already showing, so the merged values take effect on a later start;
     * latest.json and temp.json are deleted, so the next HandleConfigFile run stops at its
     * latest.json check unless a new one has been saved.
     */
    private static void finishHandleConfigFile() {
        try{
            File config_path = CommonUtils.context.getDir("configure", Context.MODE_PRIVATE);
            LogUtils.d(TAG, "配置文件处理完成,保存temp_config到json文件中");
            CommonUtils.SaveJsonObjectToFile(temp_config_, config_path, "config.json");
            if(((CommonVariables)CommonUtils.application).getCurrentPageState() == -1){ //程序还未进入主界面
                LogUtils.d(TAG, "程序还未进入主界面,刷新一下本次使用的配置内容");
                ((CommonVariables)CommonUtils.application).setConfigJsonObject(temp_config_);//更新一下本次使用的配置文件
            } else {
                LogUtils.d(TAG, "程序已经进入主界面,最新配置将会在程序下载启动时被启用");
            }
            File latest_file = new File(config_path, "latest.json");
            latest_file.delete();
            File temp_file = new File(config_path, "temp.json");
            temp_file.delete();
            temp_config_ = null;//这个对象将不会再使用,消除引用
            default_config_ = null;//这个对象也不会使用
        }catch(Exception e){
            LogUtils.e(TAG, "后期处理时出错,错误原因为:" + e);
        }
    }

    //下载完成类
    private static class DownloadFileTask extends AsyncTask<String, Void, Double> {
        /**
         * Set in doInBackground from the task parameters and read in onPostExecute to route the
         * result; AsyncTask makes values written in the background step visible to onPostExecute.
         */
        private int file_type_;
        private String file_name_;

        @Override
        protected void onPreExecute() {
            LogUtils.i(TAG, "onPreExecute");
            super.onPreExecute();
        }
        /**
         * Parameters are file type, URL, file name without suffix and target directory. The time
         * returned by downloadFileFromURL is passed on, and onPostExecute treats zero or more as
         * success and any negative value as failure.
         */
        @Override
        protected Double doInBackground(String... param) {
            LogUtils.i(TAG, "doInBackground param：" + param[0] + "," + param[1] + "," + param[2] + "," + param[3]);
            file_type_ = Integer.parseInt(param[0]);
            file_name_ = param[2];
            //tabs或carousel已经结束处理(如其中某个文件下载失败)时,不再下载剩余文件
            if(file_type_ == 1 && download_tabs_complete_ == true || file_type_ == 3 && download_carousel_complete_==true)
                return -1.0;
            // Type 2 downloads are JSON descriptions; every other type is saved as a PNG image.
            String suffix = ".png";
            if(file_type_ == 2)
                suffix = ".json";
            double time_interval = CommonUtils.downloadFileFromURL(param[1], param[2]+suffix,param[3]);
            LogUtils.i(TAG, param[2] + ",下载总耗时" + time_interval);
            return time_interval;
        }
        /**
         * Runs on the UI thread after each download, so the counter updates made here all happen
         * on that thread.
         */
        @Override
        protected void onPostExecute(Double result) {
            Log.d(TAG, "onPostExecute" + " result=" + result);
            if(result >= 0){
                switch(file_type_){
                    case 0://处理resources中的资源文件
                    case 2:
                        DownloadResourceComplete(file_name_, true);
                        break;
                    case 1:
                        // Tab icons succeed as a group: UpdateTabBarIcon(true) runs only when all
                        // tab_icon_number_ tasks have succeeded, while a single failure below ends
                        // the group at once.
                        tab_icon_complete_cnt_++;
                        if(tab_icon_complete_cnt_ ==  tab_icon_number_){
                            LogUtils.d(TAG, "tabs资源全部下载完成,总下载文件数:" + tab_icon_complete_cnt_);
                            UpdateTabBarIcon(true);
                        }
                        break;
                    case 3:
                        // Example: with four carousel images, the fourth success reports
                        // Carousel_complete to the resource counter.
                        carousel_icon_complete_cnt_++;
                        if(carousel_icon_complete_cnt_ == carousel_icon_number_)
                            DownloadResourceComplete("Carousel_complete", true);
                        break;
                }
            }else{
                LogUtils.i(TAG, "文件下载失败");
                // Resource failures are reported one at a time, while any tab icon failure rolls
                // back the whole tab set.
                switch(file_type_) {
                    case 0:
                    case 2:
                        DownloadResourceComplete(file_name_, false);
                        break;
                    case 1:
                        LogUtils.e(TAG, "tabs资源下载失败");
                        UpdateTabBarIcon(false);
                        break;
                    case 3://只要有一张carousel图片下载失败,默认所有Carousel图片下载失败,还原原始的资源描述文件
                        // Set before reporting so the carousel tasks still queued skip their
                        // downloads; those skipped tasks report nothing again.
                        if(download_carousel_complete_)
                            break;
                        download_carousel_complete_ = true;
                        DownloadResourceComplete("Carousel_complete", false);
                        break;
                }
            }
        }
    }
	
}
