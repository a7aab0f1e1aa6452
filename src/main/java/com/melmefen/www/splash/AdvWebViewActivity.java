/*
 * Opens an ad page from the splash screen in a JavaScript-enabled WebView, taking the address from
 * the "url" extra and the link mode from "open_type". With mode 0, links load inside the view.
 * With any other mode, each link opens in an external viewer and the page state is set to 2. When
 * mode 1 resumes while the application is not active, the main page is opened and this activity
 * closes. The back arrow also leads to the main page.
 */
package com.melmefen.www.splash;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.melmefen.www.R;
import com.melmefen.www.mainpage.MainPageActivity;
import com.melmefen.www.utils.BaseActivity;
import com.melmefen.www.utils.CommonUtils;
import com.melmefen.www.utils.CommonVariables;
import com.melmefen.www.utils.LogUtils;

/**
 * 在开屏页面中点击广告时，跳转使用的activity
 */

public class AdvWebViewActivity extends BaseActivity
{
	private final String TAG  = "AdvWevViewActivity";

	private WebView web_view_;
	private ImageView back_imageview_ ;
	private String web_url_;
	private int open_type_ ;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adv_web_view);

		Intent intent = getIntent();
		web_url_ = intent.getStringExtra("url");
		// A missing extra defaults to 0, meaning links stay inside the WebView.
		open_type_ = intent.getIntExtra( "open_type" , 0 );
		LogUtils.i( TAG , "url是:" + web_url_ + "。打开类型是:" + open_type_ );

		back_imageview_ = (ImageView)findViewById(R.id.back_img);
		back_imageview_.setVisibility(View.VISIBLE);

		ClickListener click_listener = new ClickListener(findViewById(android.R.id.content) );
		back_imageview_.setOnClickListener( click_listener );

		web_view_ = (WebView)findViewById(R.id.adv_web_view);
		web_view_.getSettings().setJavaScriptEnabled(true);
		web_view_.setWebViewClient( new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if ( open_type_ == 0 )
					view.loadUrl( url );
				else	//外部浏览器进行打开
				{
					((CommonVariables) getApplication()).setCurrentPageState( 2 );		//通知在launch的过程中，准备通过外部浏览器启动外部链接了
					Uri uri = Uri.parse( url );
					Intent intent = new Intent( Intent.ACTION_VIEW , uri );
					startActivity( intent );
				}
				// Returning true tells the WebView the URL was handled, which is why mode 0 loads
				// it explicitly above.
				return true ;
			}
		} );
		web_view_.loadUrl( web_url_ );
	}

	@Override
	public void onResume()
	{
		LogUtils.i( TAG , "open_type是:" + open_type_ );
		// Only mode 1 is checked here, while shouldOverrideUrlLoading sends every non-zero mode to
		// an external viewer.
		if ( open_type_ == 1 )	//如果是外部浏览器打开方式
		{
			if( ((CommonVariables)getApplication()).getIsActive() == false )	//当前处于非激活状态
			{
				CommonUtils.LaunchActivity( this , MainPageActivity.class );	//首先进入主页
				( (CommonVariables)CommonUtils.application ).setIsActive( true );
				this.finish();
			}
		}
		super.onResume();
	}

	@Override
	public String getActivityName() {
		return TAG;
	}

	private class ClickListener implements View.OnClickListener
	{
		public ClickListener( View view )
		{
			// The constructor runs onClick once with the content root view; only a view whose id
			// is back_img triggers navigation.
			if (view != null)
				onClick( view );
		}

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.back_img:
					// The main page is started before finishing, so leaving the ad leads to the
					// main page.
					CommonUtils.LaunchActivity(AdvWebViewActivity.this , MainPageActivity.class );
					AdvWebViewActivity.this.finish();
					break;

				default:
					break;
			}
		}
	}

}
