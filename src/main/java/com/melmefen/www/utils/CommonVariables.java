package com.melmefen.www.utils;

import android.app.Application;
import android.content.Context;

import com.melmefen.www.Exception.CrashHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 封装全局变量, 使用本类时 需要在 AndroidManifest文件中的application节点中添加android:name=".utils.CommonVariables"
 * */
public class CommonVariables extends Application {

   private final String TAG = "CommonVariables";
   private Boolean is_active_;                    // 当前的应用程序是否处于激活状态
   private JSONObject config_jsonobject_;         // 主配置文件解析出来的JSON对象
   private boolean allow_exit_;                   // 标志当前允许程序退出
   private int clock_service_intent_;             // 标志当前是否需要开启时钟服务
   private int current_page_state_;                // 标记当前程序运行的界面 -2 表示引导页面显示中, -1 表示还未进入到主程序中,默认情况下0：表示MainActivity显示中, 1：表示登录页的显示中, 2:弹出外部游览器的广告中, 3：弹出内页中
   private List<String> tab_bars_url_array_;      // tab bar中已加入的子页面url队列
   private int current_tab_index_;                // 标志当前需要弹出来的是第几个tab页
   private StringBuilder tab_index_order_str_;      // 标志当前是否按照正常的顺序排列进行的点击

   /**
    * The nine 'x' placeholders fill the click window with non-digits, so no match is possible
    * until nine real tab indices have been recorded. The URL list stays null until the first
    * addToTabsUrlArray call.
    */
   public CommonVariables() {
      tab_bars_url_array_ = null;
      current_tab_index_ = 0;
      tab_index_order_str_ = new StringBuilder("xxxxxxxxx");
   }

   /**
    * @brief 重写Application 的onCreate方法, 在本 application中初始化本程序中的全局公共变量
    * @param 空
    * @return 空
    */
   @Override
   public void onCreate() {
      super.onCreate();
      // An empty object is stored here, and setConfigJsonObject ignores null, so after onCreate
      // the field is never null again. The asset fallback in getConfigJsonObject can only run
      // before this point.
      setConfigJsonObject(new JSONObject());
      // This flag starts at 1 each time the process starts.
      setClockServiceIntent(1);

      CrashHandler crash_handler = CrashHandler.getInstance();
      // 注册crashHandler
      crash_handler.init(getApplicationContext());
   }

   /**
    * @brief 获取当前的应用程序是否是前台状态(即是否处于激活状态)
    * @param 空
    * @return true->前台状态; false->后台状态
    */
   public Boolean getIsActive() {
      // is_active_ is a nullable Boolean, so "never set" can be told apart from false. Callers
      // still get false in that case.
      if (null != is_active_) {
         return is_active_;
      } else {
         LogUtils.e(TAG + "： is_active", "还未被赋值");
         return false;
      }
   }

   /**
    * @brief 设置程序是否处于激活状态
    * @param is_active 程序是否处于激活状态
    * @return 空
    */
   public void setIsActive(boolean is_active) {
      if (is_active) {
         LogUtils.i(TAG,"设置is_active为TRUE");
      } else {
         LogUtils.d(TAG,"设置is_active为FALSE");
      }
      is_active_ = is_active;
   }

   /**
    * @brief 获取主配置文件的JsonObject对象
    * @param 空
    * @return 主配置文件的JSONObject对象, 如果对象还未赋值, 则去本地Assets目录下寻找默认配置文件
    */
   public JSONObject getConfigJsonObject() {
      if (null != config_jsonobject_) {
         return config_jsonobject_;
      } else {
         LogUtils.e(TAG, "config_jsonobject_还未被赋值, 采用程序默认的配置文件");
         try {
            // The fallback is parsed from the asset on every call and never stored, so changes
            // made to the returned object are lost. A read or parse failure yields null.
            return new JSONObject(CommonUtils.getAssetsFolderFile("base_config.json"));
         } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(TAG, "Assets目录中的配置文件仍然读取失败！！！");
            return null;
         }
      }
   }

   /**
    * @brief 设置主配置文件的JsonObject对象
    * @param object 传入的参数对象值
    * @return 空
    */
   public void setConfigJsonObject(JSONObject object) {
      // A null argument keeps the previous value rather than clearing it.
      if (null != object) {
         config_jsonobject_ = object;
      } else {
         LogUtils.e(TAG + ": config_jsonobject_", "赋值为空");
      }
   }

   /**
    * @brief 获取是否运行结束当前的程序
    * @param 空
    * @return true->允许退出,false->不允许退出
    */
   public boolean getAllowExitState() {
      return allow_exit_;
   }

   /**
    * @brief 设置是否允许退出程序
    * @param state 布尔值类型的变量
    * @return 空
    */
   public void setAllowExitState(boolean state) {
      allow_exit_ = state;
   }

   /**
    * @brief 获取是否已经启动了时钟服务
    * @param 空
    * @return 返回是否已经启动了时钟服务
    */
   public int getClockServiceIntent() {
      return clock_service_intent_;
   }

   /**
    * @brief 设置是否已经运行了时钟服务
    * @param state 时钟服务的状态值
    * @return 空
    */
   public void setClockServiceIntent(int state) {
      clock_service_intent_ = state;
   }

   /**
    * @brief 获取当前程序运行的界面
    * @param 空
    * @return -2：引导页面显示中; -1：还未进入到主程序中; 0：MainActivity显示中; 1：登录页的显示中; 2：外部浏览器显示广告中; 3：内页显示中
    */
   public int getCurrentPageState() {
      // The switch only logs. Any other value is returned unlogged. Before any set, the field
      // reads as 0.
      switch (current_page_state_) {
         case -2:
            LogUtils.i(TAG, "当前处于引导页面显示中");
            break;
         case -1:
            LogUtils.i(TAG, "当前还未进入到主程序中");
            break;
         case 0:
            LogUtils.i(TAG, "当前处于MainActivity显示中");
            break;
         case 1:
            LogUtils.i(TAG, "当前处于登录页面的显示中");
            break;
         case 2:
            LogUtils.i(TAG, "当前处于外部浏览器显示广告中");
            break;
         case 3:
            LogUtils.i(TAG, "当前处于内页显示中");
            break;
         default:break;
      }
      return current_page_state_;
   }

   /**
    * @brief 设置当前程序运行的界面
    * @param state int类型的变量, -2：引导页面中; -1：还未进入到主程序中; 0：MainActivity显示中; 1：登录页的显示中; 2：外部浏览器显示广告中; 3：内页显示中
    * @return 空
    */
   public void setCurrentPageState(int state) {
      // Any int is accepted and stored, including values outside -2 to 3.
      switch (state) {
         case -2:
            LogUtils.i(TAG, "设置程序处于引导页面中");
            break;
         case -1:
            LogUtils.i(TAG, "设置程序还未进入到主程序中");
            break;
         case 0:
            LogUtils.i(TAG, "设置程序处于MainActivity显示中");
            break;
         case 1:
            LogUtils.i(TAG, "设置程序处于登录页面的显示中");
            break;
         case 2:
            LogUtils.i(TAG, "设置程序处于外部浏览器显示广告中");
            break;
         case 3:
            LogUtils.i(TAG, "设置程序处于内页显示中");
            break;
         default:break;
      }
      current_page_state_ = state;
   }

   /**
    * @brief 将传入的tab url加入到全局变量中的tab url队列里面
    * @param url 要添加进去的tab url字符串
    * @return 空
    */
   public void addToTabsUrlArray(String url) {
      // The list is created even when url is null. Duplicates are kept, and insertion order
      // defines the tab index.
      if (null == tab_bars_url_array_) {
         tab_bars_url_array_ = new ArrayList<>();
      }
      if (null != url) {
         tab_bars_url_array_.add(url);
         LogUtils.i(TAG, "要添加到队列中的url是:" + url + "; 添加成功之后的队列是: " + tab_bars_url_array_.toString());
      }
   }

   /**
    * @brief 将当前要显示的tab在tabs队列中的index记录下来
    * @param index 从0开始的index整型值
    * @return 空
    */
   public void setCurrentTabIndex(int index) {
      // No range check is done here. getCurrentTabUrl returns null when the index is at or beyond
      // the list size.
      this.current_tab_index_ = index;
   }

   /**
    * @brief 获取tabs bar队列中存储的的Url数组对象
    * @param 空
    * @return 存储的tab子页面地址列表, 队列还未创建时返回null
    */
   public List<String> getTabsUrlArray() {
      if (null != tab_bars_url_array_) {
         // This returns the stored list itself, so callers that modify it change the queue.
         return tab_bars_url_array_;
      } else {
         LogUtils.e(TAG, "当前队列里面为空");
         return null;
      }
   }

   /**
    * @brief 获取当前要查看的tab的页面值
    * @param 空
    * @return String 类型的字符串值
    */
   public String getCurrentTabUrl() {
      if (null == tab_bars_url_array_ || tab_bars_url_array_.size() <= current_tab_index_) {
         LogUtils.e(TAG, "当前队列为空,或者队列长度小于要查看的tab页的index");
         return null;
      }
      return tab_bars_url_array_.get(current_tab_index_);
   }

   /**
    * @brief 记录最近9次点击的tab index, 判断是否与调试密码 000111000 匹配, 匹配时删除本地的主配置文件和广告配置文件
    * @param index 本次点击的tab index值
    * @return 匹配返回1；不匹配返回0
    */
   public int ifTabsOrderMatchDebugWithIndex(int index) {
      // This is a sliding window: drop the oldest character, then append the newest. Clicks
      // 0,0,0,1,1,1,0,0,0 produce "000111000". The window stays nine characters only while index
      // is a single digit.
      tab_index_order_str_.delete(0, 1);
      tab_index_order_str_.append(index);
      LogUtils.i(TAG, "当前tabs队列中是:" + tab_index_order_str_);

      if (tab_index_order_str_.toString().equals(ConstantValues.DEBUG_MODEL_PASS)) {
         // Resetting first means a further match needs nine fresh clicks.
         resetDebugModelPassString();
         // 删除本地的主配置文件
         File file = CommonUtils.context.getDir(ConstantValues.LOCAL_PATH_CONFIGURE, Context.MODE_PRIVATE);
         File config_file = new File(file, ConstantValues.MAIN_CONFIG_FILE_NAME);
         if (config_file.exists()) {
            boolean is_delete_suc = config_file.delete();
            if (!is_delete_suc) {
               LogUtils.e(TAG, "删除本地的主配置文件失败");
            }else {
               LogUtils.i(TAG, "删除本地的主配置文件成功");
            }
         }
         // 删除本地的广告配置信息
         file = CommonUtils.context.getDir(ConstantValues.LOCAL_PATH_CONFIGURE, Context.MODE_PRIVATE);
         File adv_file = new File(file, ConstantValues.ADV_CONFIG_FILE_NAME);
         if (adv_file.exists()) {
            boolean is_delete_suc = adv_file.delete();
            if (!is_delete_suc) {
               LogUtils.e(TAG, "删除本地的广告配置文件失败");
            }else {
               LogUtils.i(TAG, "删除本地的广告配置文件成功");
            }
         }
         // Returns 1 on a match whether or not either file existed or was deleted.
         return 1;
      } else {
         return 0;
      }
   }

   /**
    * @brief 重置判断tabs bar队列是否和调试密码相等的字符串
    */
   public void resetDebugModelPassString() {
      // This restores the same nine-placeholder state the constructor sets.
      tab_index_order_str_.setLength(0);
      tab_index_order_str_.append("xxxxxxxxx");
   }

}
