/*
 * Hosts a web login page and reports back to the caller which URL to open next. The "URL" extra
 * carries a login address and a target address joined by a full-width semicolon; the login address
 * is loaded into a ProgressWebView whose callbacks set the title, show or hide a loading GIF and
 * test each visited URL. Reaching the target or a main-page tab URL finishes with RESULT_OK and a
 * RETURN_URL extra. Back first walks the web history and finishes with RESULT_CANCELED only when
 * none is left. Configuration in the page head can push an extra return URL onto that history.
 */
package com.melmefen.www.myaccount;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmefen.www.R;
import com.melmefen.www.View.ProgressWebView;
import com.melmefen.www.utils.BaseActivity;
import com.melmefen.www.utils.CommonUtils;
import com.melmefen.www.utils.CommonVariables;
import com.melmefen.www.utils.LogUtils;
import com.melmefen.www.utils.OnWebCallBack;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

/**
 * 登录Activity
 */
public class LoginWebActivity extends BaseActivity implements View.OnClickListener
{
	private final String TAG = "LoginWebActivity" ;

	private ProgressWebView web_view_;
	private ImageView back_image_view_;
	private GifTextView loading_view_;	//在加载网页过程中进行显示
	private String login_url_ = null ;
	private String target_url_ = null ;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Slide in from the bottom here; finish pairs this with a slide out to the bottom.
		overridePendingTransition(R.anim.slide_in_bottom,R.anim.no_animation);
		setContentView(R.layout.activity_login_web);

		// 获取传过来的url
		String login_and_target_url = getIntent().getStringExtra("URL");
		// The split uses the full-width semicolon "；", not ASCII ';', and the extra must contain
		// it: "a；b" gives login "a" and target "b".
		login_url_ = login_and_target_url.substring( 0 ,login_and_target_url.indexOf("；") );
		target_url_ = login_and_target_url.substring( login_and_target_url.indexOf("；")+1 );
		LogUtils.i(TAG,"login_url是:" + login_url_ + "; 目标url是:" + target_url_);

		((CommonVariables)getApplication()).setCurrentPageState(1);
		initViews();
	}

	private void initViews()
	{
		/* 给标题栏设置背景色，字体颜色 */
		RelativeLayout title_layout = (RelativeLayout)findViewById(R.id.login_title_layout);
		TextView title_textview = (TextView)findViewById(R.id.login_title_tv);
		try
		{
			// The "options" object holds colour strings in a form Color.parseColor accepts, such
			// as "#F65C3E".
			JSONObject option_obj = ((CommonVariables) getApplication()).getConfigJsonObject().getJSONObject("options");
			String title_back_color = option_obj.getString("title_back_color");
			title_layout.setBackgroundColor( Color.parseColor(title_back_color) );
			String title_font_color = option_obj.getString("title_font_color");
			title_textview.setTextColor( Color.parseColor(title_font_color) );
		}
		catch (Exception e)
		{
			// A missing config, missing key or unparsable colour lands here, falling back to a
			// fixed orange-red bar with white text.
			LogUtils.e(TAG , "设置login页面的title相关颜色时出错: " + e);
			title_layout.setBackgroundColor( Color.parseColor("#F65C3E") );
			title_textview.setTextColor( Color.parseColor("#ffffff") );
		}

		back_image_view_ = (ImageView)findViewById(R.id.login_back_img);
		back_image_view_.setOnClickListener( this );

		loading_view_ = (GifTextView)findViewById(R.id.loading_view);	//在加载网页过程中进行显示

		web_view_ = (ProgressWebView)findViewById(R.id.login_web_view);
		web_view_.setOnWebCallback(web_call_back);

		if ( login_url_ != null )
			web_view_.loadUrl(login_url_);
		else
			LogUtils.e( TAG , "获取url失败,为空");
	}


	private OnWebCallBack web_call_back = new OnWebCallBack( )
	{
		@Override
		public void getTitle( String title )
		{
			LogUtils.i( TAG , "当前页面的标题:" + title );
			((TextView)findViewById(R.id.login_title_tv)).setText(title);
		}

		@Override
		public void getUrl( String url )
		{
			LogUtils.i(TAG,"当前页面的url是:" + url);
			// getMainPageTabIndexFromUrl yields -1 for URLs that are not main-page tabs, so
			// reaching any tab also counts as a finished login.
			if ( url.equals(target_url_) ||
					CommonUtils.getMainPageTabIndexFromUrl( url ) != -1 )	//如果url已经到了target_url，说明登录成功了
			{
				Intent returnIntent = new Intent( );
				// Index -1 here means the match came from target_url_; index 0 is treated the same
				// way. Any other tab returns the visited URL, so index 2 gives RETURN_URL = url.
				if ( ( CommonUtils.getMainPageTabIndexFromUrl( url ))==-1 ||
						CommonUtils.getMainPageTabIndexFromUrl( url )==0 )	//当前url是target_url或首页时，返回target_url_
				{
					returnIntent.putExtra("RETURN_URL" , target_url_ );
				}
				else
				{
					returnIntent.putExtra("RETURN_URL" , url );	//如果是某个tab，那么返回当前url
				}
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		}

		@Override
		public void getHtmlHead( final JSONObject jsonObject )
		{
			// HandlePageConfigJson changes the web view's history, so it is posted to the UI
			// thread.
			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					HandlePageConfigJson( jsonObject );	//在返回的时候处理特殊返回的页面
				}
			});
		}

		@Override
		public void getResponseType( int type , String content )
		{

		}

		@Override
		public void setProgressBarState( int stateValue )
		{
			// 0 hides the loading GIF and 1 shows it; any other value leaves it unchanged.
			switch( stateValue )
			{
				case 0: //加载结束
					loading_view_.setVisibility(View.GONE);
					break;

				case 1: //正在加载
					loading_view_.setVisibility(View.VISIBLE);
					break;
			}
		}
	};

	/**
	 * 处理从配置文件中获取的对页面的配置信息
	 */
	private void HandlePageConfigJson( JSONObject json_obj )
	{
		//获取配置文件中的对于触发登录页面的特殊返回处理
		String back_url = json_obj.optString("back_url");
		// optString gives "" for a missing key, so the equals check is the one that catches an
		// absent back_url.
		if ( back_url == null || back_url.equals("") )
		{
			LogUtils.i(TAG , "配置文件中不含特殊返回页面");
			return ;
		}

		LogUtils.i(TAG , "需要处理特殊的返回页面: " + back_url );
		// back_url is relative and is joined to base_url from the config options; without a
		// base_url nothing is pushed.
		String base_url = (String)CommonUtils.getConfigJsonItemToObject( "options", "base_url" , null );
		if ( base_url != null )
		{
			web_view_.addSpecialReturnUrlIntoHistoryStack( base_url + back_url );
		}
	}


	@Override
	public void onClick(View v)
	{
		switch ( v.getId() )
		{
			case R.id.login_back_img:
				// false means the web view has no history left, so leaving counts as a cancel.
				if ( web_view_.webViewGoBack() == false )
				{
					Intent returnIntent = new Intent();
					setResult(RESULT_CANCELED, returnIntent);	//点击取消
					finish();
				}
				break;

			default:
				break;
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is always consumed, so the cancel result is set here rather than by the default
		// Back handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					if ( web_view_.webViewGoBack() == false )
					{
						Intent returnIntent = new Intent();
						setResult(RESULT_CANCELED, returnIntent);	//点击取消
						finish();
					}
					return true;
			}
		}

		return false;
	}

	@Override
	public void finish()
	{
		super.finish();
		// Must follow super.finish so that the slide-out exit animation applies to this close.
		overridePendingTransition(R.anim.no_animation,R.anim.slide_out_bottom);
	}

	@Override
	public String getActivityName() {
		return TAG;
	}
}
