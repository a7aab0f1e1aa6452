/*
 * Hosts a tab bar over a set of web-view fragments built from the application's config "tabs"
 * array, showing one fragment at a time and styling the title bar for each tab. onCreate resolves
 * every tab URL and registers it with the application, then initView selects tab 0; fragments are
 * created lazily on first selection and kept in fragments_array_, indexed like tab_arr, with
 * tab_index_ marking the visible one. When the whole app goes to the background, onStop starts
 * ClockService and registers a receiver that records the elapsed time. On return, onResume
 * compares that time with a threshold to relaunch the splash screen, then unregisters the receiver
 * and stops the service. The application object holds the shared flags: page state (0 foreground,
 * -1 background), the active flag and the exit-permission flag.
 */
package com.melmefen.www.mainpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.melmefen.www.R;
import com.melmefen.www.View.MyDebugModeDialog;
import com.melmefen.www.View.MyDialog;
import com.melmefen.www.View.MyTabWidget;
import com.melmefen.www.splash.SplashActivity;
import com.melmefen.www.utils.BaseFragment;
import com.melmefen.www.utils.ClockService;
import com.melmefen.www.utils.CommonUtils;
import com.melmefen.www.utils.CommonVariables;
import com.melmefen.www.utils.ConstantValues;
import com.melmefen.www.utils.LogUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 主界面Activity
 * 
 */
public class MainPageActivity extends FragmentActivity implements
		View.OnClickListener, MyTabWidget.OnTabSelectedListener {
	private static final String TAG = "MainPageActivity";

	private JSONArray tab_arr;

	private FragmentManager fragment_manager_;

	/**
	 * One slot per tab, null until that tab is first selected.
	 */
	private BaseFragment[] fragments_array_;

	/**
	 * Starts at -1 so the first onTabSelected(0) differs from it and builds the first fragment.
	 */
	private int				tab_index_	= -1;
	private MyTabWidget		tab_widget_;

	/**
	 * Last value of the "interval" extra broadcast by ClockService while the app is in the
	 * background.
	 */
	private long			time_interval_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// 设置布局
		setContentView(R.layout.activity_main);

		((CommonVariables) CommonUtils.application).setCurrentPageState(0);

		tab_arr = ((CommonVariables) getApplication()).getConfigJsonObject()
				.optJSONArray("tabs");
		int fragment_num = tab_arr.length();
		fragments_array_ = new BaseFragment[fragment_num];
		String root_url = (String) (CommonUtils.getConfigJsonItemToObject(
				"options", "base_url", null));
		for (int i = 0; i < fragment_num; i++) {
			// Fragments are left empty here and created in onTabSelected.
			fragments_array_[i] = null;
			String tab_url = ((JSONObject) tab_arr.opt(i)).optString("url");
			if (tab_url.contains("**")) {
				tab_url = tab_url.substring(2);
			} else {
				tab_url = root_url + tab_url;
			}
			((CommonVariables) getApplication()).addToTabsUrlArray(tab_url);
		}

		// initView selects tab 0, so that tab's fragment exists before onStart runs.
		initView();
		// 检查本地的版本号，通过则显示提示框
		if (CommonUtils.checkUpdateValidState()) {
			showUpdateDialog();
		}

	}

	@Override
	protected void onStart() {
		LogUtils.i(TAG, "onStart");
		super.onStart();
		// 选择当前tab
		onTabSelected(tab_index_);
		tab_widget_.SetTabsDisplay(this, tab_index_);
		tab_widget_.SetIndicateDisplay(this, 0, false);

	}

	@Override
	protected void onResume() {
		LogUtils.i(TAG, "onResume");
		// Cookies are synced before the web views resume.
		CookieSyncManager.createInstance(this).sync();
		super.onResume();

		// State -1 with the active flag cleared is exactly what onStop sets when the app leaves
		// the foreground, so this block undoes that setup.
		if (((CommonVariables) this.getApplication()).getCurrentPageState() == -1
				&& !((CommonVariables) this.getApplication()).getIsActive()) {
			// 从后台回到前台
			((CommonVariables) this.getApplication()).setIsActive(true);
			// time_interval_ is set by broadcasts from ClockService while the app is in the
			// background, and starts again from 0 for the next stay. Past the threshold the splash
			// screen is shown again.
			if (time_interval_ > ConstantValues.TIMEOUT_THRESHOLD) {
				LogUtils.i("显示Splash", "因为超过了阈值");
				CommonUtils.LaunchActivity(MainPageActivity.this,
						SplashActivity.class);
			}
			// Reset so the next background stay is measured from zero.
			time_interval_ = 0;
			// Paired with the registration in onStop; both depend on the same two flags.
			unregisterReceiver(broadcastReceiver);// 注销广播
			// 结束后台计时服务
			stopService(new Intent(this, ClockService.class));

		}

		((CommonVariables) this.getApplication())
				.setCurrentPageState(0);
	}

	/**
	 * @ 弹出更新的对话框
	 */
	private void showUpdateDialog() {
		// Reads "android.json" from the app's private "resource" directory. A missing "info",
		// "url" or "if_force" key raises JSONException and no dialog is shown.
		File path = CommonUtils.context
				.getDir("resource", MainPageActivity.MODE_PRIVATE);// 获取路径
		File update_config_file = new File(path, "android.json");
		JSONObject update_config = CommonUtils
				.getLocalJsonFile(update_config_file);
		if (update_config != null) {
			try {
				String info = update_config.getString("info");
				String download_url = update_config.getString("url");
				int if_force = update_config.getInt("if_force");
				LogUtils.i(TAG, "配置文件读取内容中if_fores = " + if_force + "; url = "
						+ download_url);
				MyDialog dialog = new MyDialog(this);
				// The if_force value from the file selects the dialog type.
				dialog.setDialogType(if_force);
				dialog.setTexts("发现新版本,是否升级?", info, "立即升级", "下次再说");
				dialog.setContentUrl(download_url);
				dialog.show();
			} catch (JSONException e) {
				LogUtils.e(TAG, "处理json文件出错,错误为:" + e);
			}
		} else {
			LogUtils.e(TAG, "更新文件的配置文件出错!!");
			return;
		}

	}

	/**
	 * 初始化View
	 */
	private void initView() {

		ImageView back_image_view = (ImageView) (this
				.findViewById(R.id.back_img)); // 返回按钮，设为隐藏状态
		back_image_view.setOnClickListener(this);
		Button title_right_button = (Button) findViewById(R.id.title_pulldown_button); // 下拉按钮
		title_right_button.setOnClickListener(this);
		fragment_manager_ = getSupportFragmentManager();
		tab_widget_ = ((MyTabWidget) findViewById(R.id.main_tab_widget));
		tab_widget_.SetOnTabSelectedListener(this);
		tab_widget_.setVisibility(View.VISIBLE);
		// The back button is hidden on the main page.
		back_image_view.setVisibility(View.GONE);

		// 设置 bar_line 的颜色
		ImageView tab_bar_line = (ImageView) this.findViewById(R.id.bars_line);
		ImageView title_line = (ImageView) this.findViewById(R.id.title_line);
		// Any failure here, such as a missing key or an unparseable color, is logged, and both
		// lines keep their layout colors.
		try {
			String line_color = ((CommonVariables) CommonUtils.application)
					.getConfigJsonObject()
					.getJSONObject("options")
					.getString("tabs_line_color");
			LogUtils.i(TAG, "line_color是" + line_color);
			tab_bar_line.setBackgroundColor(Color.parseColor(line_color));
			title_line.setBackgroundColor(Color.WHITE);

		} catch (Exception e) {
			LogUtils.e(TAG, "获取bar上面line的颜色时出错");
		}

		// 加载默认的页面
		onTabSelected(0);
		tab_widget_.SetTabsDisplay(this, 0);
	}

	/**
	 * 用户点击Tab回调
	 */
	@Override
	public void onTabSelected(int index) {
		// Reselecting the current tab skips the fragment transaction, but the debug-mode check
		// below still runs.
		if (tab_index_ != index) { // 与当前Tab不同才进行切换
			FragmentTransaction transaction = fragment_manager_
					.beginTransaction(); // 启动fragment事务管理器
			// Every existing fragment is hidden first, so only the selected one is shown after
			// commit.
			hideFragments(transaction);// 隐藏已经显示的fragment
			if (index < fragments_array_.length) {
				if (fragments_array_[index] != null) {
					transaction.show(fragments_array_[index]);
				} else {
					WebViewFragment webFragment = new WebViewFragment();
					try {
						// If the tab's JSON cannot be read, the fragment gets null attributes
						// instead.
						webFragment.SetAttributes(tab_arr.getJSONObject(index));
					} catch (JSONException e) {
						webFragment.SetAttributes(null);
						e.printStackTrace();
					}
					fragments_array_[index] = webFragment;
					// The fragment is told its own tab position.
					webFragment.current_fragment_index_ = index;
					transaction.add(R.id.center_layout,
							fragments_array_[index]);
				}
				// Without network access, the tab shows its load-error page instead of content.
				if (!CommonUtils.haveInternet()) {
					((WebViewFragment) (fragments_array_[index]))
							.showLoadErrPage();
				}

			}

			tab_index_ = index;
			((CommonVariables) this.getApplication())
					.setCurrentTabIndex(tab_index_);
			setTitleAttrs(tab_arr.optJSONObject(index));
			((WebViewFragment) (fragments_array_[index])).RefreshURL();
			transaction.commit();
		}
		// Opens the debug dialog whenever the application reports 1 for this tab index, whether or
		// not the tab changed.
		if(((CommonVariables) this.getApplication()).ifTabsOrderMatchDebugWithIndex(index)==1){
			MyDebugModeDialog dialog = new MyDebugModeDialog(this);
			dialog.show();
		}

	}

	/**
	 * 设置标题栏属性
	 * 
	 * @param jsonObject
	 */
	private void setTitleAttrs(JSONObject jsonObject) {
		// Global "options" values act as defaults for the per-tab values read below.
		JSONObject option_obj = ((CommonVariables) CommonUtils.application)
				.getConfigJsonObject().optJSONObject(
						"options");

		int if_show_title;
		try {
			// getInt throws when the tab lacks the key, which triggers the fallback to options. A
			// value of 0 hides the title bar and any other value shows it.
			if_show_title = jsonObject
					.getInt("if_show_title");
		} catch (Exception e) {
			LogUtils.e(TAG, "Catch exception when get if_show_title: " + e);
			if_show_title = option_obj
					.optInt("if_show_title");
		}
		if (if_show_title == 0) {
			findViewById(R.id.title_bar).setVisibility(View.GONE);
		} else {
			findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
		}

		String title_text;
		try {
			title_text = jsonObject.getString("title");
		} catch (Exception e) {
			LogUtils.e(TAG, "Catch exception when get title: " + e);
			// A missing title becomes a single space rather than falling back to options.
			title_text = " ";
		}
		((TextView) findViewById(R.id.title_tv)).setText(title_text);

		String title_back_color;
		try {
			title_back_color = jsonObject
					.getString("title_back_color");
		} catch (Exception e) {
			LogUtils.e(TAG,
					"Catch exception when get title_back_color: " + e);
			title_back_color = option_obj
					.optString("title_back_color");
		}
		// Per-tab colors override options; the value must be a string that Color.parseColor
		// accepts.
		findViewById(R.id.title_bar).setBackgroundColor(
				Color.parseColor(title_back_color));

		String title_font_color;
		try {
			title_font_color = jsonObject
					.getString("title_font_color");
		} catch (Exception e) {
			LogUtils.e(TAG,
					"Catch exception when get title_font_color: " + e);
			title_font_color = option_obj
					.optString("title_font_color");
		}
		((TextView) findViewById(R.id.title_tv)).setTextColor(Color
				.parseColor(title_font_color));

	}

	/**
	 * 按钮点击事件
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_pulldown_button: // 下拉按钮
			((WebViewFragment) (fragments_array_[tab_index_])).showPopupMenu();
			break;
		default:// 其余啥事不做
			break;
		}
	}

	/**
	 * 跳转到指定的tab
	 * 
	 * @param index
	 *            tab编号
	 */
	public void jumpToSpecialTab(int index) {
		// Unlike a direct onTabSelected call, this also moves the tab bar highlight.
		if (tab_index_ != index) {
			LogUtils.i(TAG, "Jump to the " + index + " tab!");
			onTabSelected(index);
			tab_widget_.SetTabsDisplay(this, index);
		}
	}

	/**
	 * Fragment隐藏
	 * 
	 * @param transaction
	 *            Fragment事务
	 */
	private void hideFragments(FragmentTransaction transaction) {
		int size = fragments_array_.length;
		for (int i = 0; i < size; i++) {
			BaseFragment local_fragment = fragments_array_[i];
			if (local_fragment != null) {
				transaction.hide(local_fragment);
			}
		}
	}

	/**
	 * 保存状态
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the tab index is stored; onRestoreInstanceState reads it back.
		outState.putInt("index", tab_index_);
	}

	/**
	 * 恢复状态
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The saved tab is selected again, so its fragment exists and the tab bar shows it.
		jumpToSpecialTab(savedInstanceState.getInt("index"));
	}

	/**
	 * 事件监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (keyCode) {
			// The first press sets the exit flag and shows a toast, and the flag is cleared 2000
			// ms later. A second press inside that window stops ShareSDK, finishes the activity
			// and ends the process.
			case KeyEvent.KEYCODE_BACK:// 返回键
				if (((CommonVariables) this.getApplication())
						.getAllowExitState()) {
					ShareSDK.stopSDK(); // 停止分享SDK
					finish();
					System.exit(0);
					return true;
				} else {
					((CommonVariables) this.getApplication())
							.setAllowExitState(true);
					Toast.makeText(this, "再按一次退出",
							Toast.LENGTH_SHORT).show();
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							((CommonVariables) getApplication())
									.setAllowExitState(false);
						}
					}, 2000);
				}

				break;
			case KeyEvent.KEYCODE_MENU:// 菜单键
				break;
			case KeyEvent.KEYCODE_SEARCH:// 搜索键
				break;
			case KeyEvent.KEYCODE_HOME:// HOME键
				break;
			case KeyEvent.KEYCODE_CALL:// 拨号键
				break;
			default:
				break;
			}
			break;
		case KeyEvent.ACTION_UP:
			break;
		default:
			break;
		}

		// The first back press and all other keys return false without calling the superclass
		// handler.
		return false;
	}

	/**
	 * 结束的操作函数
	 */
	@Override
	protected void onStop() {
		LogUtils.i(TAG, "onStop");
		super.onStop();
		// Runs only when no part of the app is in the foreground, not when another of the app's
		// own activities covers this one.
		if (!CommonUtils.isAppOnForeground(getApplicationContext())) {
			// That means the app is going to the background.
			((CommonVariables) CommonUtils.application)
					.setClockServiceIntent(1);
			Intent intent = new Intent(this, ClockService.class);
			startService(intent);
			// The receiver stays registered until onResume or onDestroy finds the background flags
			// and unregisters it.
			registerReceiver(broadcastReceiver, new IntentFilter(ClockService.ACTION)); // 动态注册一个广播接收者
			((CommonVariables) this.getApplication()).setIsActive(false);
			((CommonVariables) this.getApplication())
					.setCurrentPageState(-1);
		}
	}

	/**
	 * 在后台被销毁时, 注销onStop中注册的广播并结束计时服务
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same condition as in onResume, so the receiver is unregistered only while it is still
		// registered.
		if (((CommonVariables) this.getApplication()).getCurrentPageState() == -1
				&& !((CommonVariables) this.getApplication()).getIsActive()) {
			unregisterReceiver(broadcastReceiver);
			stopService(new Intent(this, ClockService.class));
		}
	}

	/**
	 * startForResult的返回接口
	 * 
	 * @param requestCode
	 *            请求码
	 * @param resultCode
	 *            返回码
	 * @param data
	 *            接收数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are applied to the web view of the currently shown tab.
		WebViewFragment web_view_fragment = (WebViewFragment) (fragments_array_[tab_index_]);
		if (requestCode == ConstantValues.REQUESTCODE_LOGINPAGE) { // 登录页跳转窗口
			if (resultCode == RESULT_OK) {

				final String result_url = data.getStringExtra("RETURN_URL");
				// 返回以后刷新
				web_view_fragment.web_view_.loadUrl(result_url);
			}
			if (resultCode == RESULT_CANCELED) {
				// On cancel, the page from webViewPeek is reloaded when it is not null.
				final String url = web_view_fragment.web_view_.webViewPeek();
				if (url != null) {
					web_view_fragment.web_view_.loadUrl(url);
				}
			}
		}
		// An inside-page result reloads the returned URL in the current tab.
		if (requestCode == ConstantValues.REQUESTCODE_INSIDEPAGE) { // 内页跳转窗口
			if (resultCode == RESULT_OK) {
				final String result_url = data.getStringExtra("RETURN_URL");
				LogUtils.i(TAG, "从内页返回,刷新第 " + tab_index_ + " 个页面: " + result_url);
				web_view_fragment.web_view_.loadUrl(result_url);
			}
		}
	}

	/**
	 * @返回当前Tab的index值
	 */
	public int getTabIndex() {
		return tab_index_;
	}

	/**
	 * @更新界面的函数
	 */
	private void updateUI(Intent intent) {
		// A broadcast without the extra sets the interval to 0.
		time_interval_ = intent.getLongExtra("interval", 0);
		LogUtils.c("ClockService", "Time is " + time_interval_);
	}

	/*
	 * 接收计时服务消息的广播接收者
	 */
	private BroadcastReceiver			broadcastReceiver	= new BroadcastReceiver() {
																@Override
																public void onReceive(
																		Context context,
																		Intent intent) {
																	updateUI(intent);
																}
															};

}
