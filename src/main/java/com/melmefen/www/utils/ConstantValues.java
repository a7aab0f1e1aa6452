/*
 * Holds the app's shared node names, file and directory names, special URL markers, millisecond
 * time limits and request codes as compile-time constants. CommonVariables reads
 * LOCAL_PATH_CONFIGURE, MAIN_CONFIG_FILE_NAME, ADV_CONFIG_FILE_NAME and DEBUG_MODEL_PASS. Each tab
 * click drops the oldest character of its nine-character window and appends the clicked index.
 * Starting from "xxxxxxxxx", clicks on tabs 0,0,0,1,1,1,0,0,0 turn the window into "000111000".
 * That string equals the password, so both config files are deleted and the window is reset.
 */
package com.melmefen.www.utils;

public class ConstantValues {
   /**
    * Measured in milliseconds, so 3000 is three seconds; SPLASH_TIME below uses the same unit.
    */
   public static final long SPLASH_TIMEOUT = 3000;                                          //3秒超时
   public static final String UPDATE_CONFIG_NAME = "android.json";                          //检查更新文件名称
   public static final String CONFIG_OPTION = "options";                                    //配置文件中option数组节点名称
   public static final String CONFIG_RESOURCE = "resources";                                //配置文件中resource数组节点名称
   public static final String CONFIG_INTERFACE = "interfaces";                              //配置文件中interface数组节点名称
   public static final String CONFIG_TAB = "tabs";                                          //配置文件中tab数组节点名称
   /**
    * CommonVariables resolves this name inside the LOCAL_PATH_CONFIGURE directory and deletes the
    * file when the debug password matches; a failed delete is only logged.
    */
   public static final String MAIN_CONFIG_FILE_NAME = "config.json";                        //保存本地主配置文件的名称
   /**
    * Lives in the same configure directory as config.json, and is deleted in the same
    * debug-password step.
    */
   public static final String ADV_CONFIG_FILE_NAME = "adv.json";                            //保存本地广告页配置信息的文件名称
   public static final String TEMP_CONFIG_FILE_NAME = "temp.json";                            //保存临时下载的配置文件
   public static final String LATEST_CONFIG_FILE_NAME = "latest.json";                            //保存最新的配置文件
   public static final String SPLASH_IMAGE_NAME = "splash.png";                             //开机图片名称
   public static final long SPLASH_TIME = 2000;                                             //开机图片停留时间
   /**
    * Each of these special URL markers begins with "**".
    */
   public static final String SPECIAL_URL_CALL = "**tel://";                                //拨打电话的特殊url
   public static final String SPECIAL_URL_UPDATE = "**update";                              //弹出检查更新页面
   public static final String SPECIAL_URL_SHARE = "**share://";                             //弹出分享对话框
   public static final String SPECIAL_URL_CPTOCLIPBOARD = "**copy_to_clipboard://";         //分享文本复制到剪切板
   public static final String ADV_URL = "http://app.example/adv.json";                      //默认的广告页下载地址
   public static final String CONFIG_URL = "http://app.example/config.json";                //默认的config.json配置文件地址
   public static final String ADV_IMAGE_FILE = "adv.png";                                   //广告页的图片
   public static final String ADV_VERSION = "splash_version";                               //广告页配置的版本号字段
   public static final String CAROUSEL_CONFIG_NAME = "carousel.json";                       //保存轮播图图片和超链接的文件名称
   public static final String CAROUSEL_TOTAL_NUM = "carousel_total_num";                    //记录主页中轮播图的个数的配置文件信息字段
   /**
    * These two request codes need to stay different so that results coming back from the login
    * page and from the inner page can be told apart.
    */
   public static final int REQUESTCODE_LOGINPAGE = 0;                                       //登录页面的requestCode
   public static final int REQUESTCODE_INSIDEPAGE = 1;                                      //内页的requestCode
   /**
    * Passed to Context.getDir with MODE_PRIVATE, which Android maps to an app-private folder named
    * with an "app_" prefix, here "app_configure".
    */
   public static final String LOCAL_PATH_CONFIGURE = "configure";                           //保存本地下载的配置文件的目录
   public static final String LOCAL_PATH_ADV = "adv";                                       //保存本地下载的广告配置文件的目录
   public static final String LOCAL_PATH_TABBAR = "tab";                                    //保存本地下载的tab bar页面内容
   public static final String LOCAL_PATH_RESOURCE = "resource";                             //保存本地资源文件的目录
   public static final String PAGE_CONFIG_PULLDOWN = "pulldown";                            //内页的下拉刷新配置url节点
   public static final String PAGE_CONFIG_BACKURL = "back_url";                             //内页的返回键URL配置url节点
   public static final String PAGE_CONFIG_PROPERTIES = "properties";                        //内也配置文件中载入的额外属性字段
   public static final String PAGE_CONFIG_PROPERTIES_NORECORD = "no_record";                //内页配置中的不记录url
   /**
    * 18000 ms works out to 18 seconds in the background.
    */
   public static final long TIMEOUT_THRESHOLD = 18000;                                      //程序退入后台的时长的阈值
   public static final String GUIDE_PAGE_SHOWN_NUMBER = "guide_page_shown_number";          //当前引导页被展示的次数
   /**
    * CommonVariables compares this with its click window, so it has nine characters.
    */
   public static final String DEBUG_MODEL_PASS = "000111000";                               //当前调试模式的密码,显示专用配置信息
   public static final String DEBUG_MODEL_STATE = "debug_model_state";                      //标志当前是否处于调试模式中
   public static final String DEBUG_CONFIG_URL = "config_url";                      //调试模式下的配置文件地址字段
   public static final String DEBUG_ADV_URL = "adv_url";                      //调试模式下的广告配置地址字段
}
