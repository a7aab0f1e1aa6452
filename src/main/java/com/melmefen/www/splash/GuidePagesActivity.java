/*
 * Shows three full-screen guide images in a ViewPager, with a row of dot indicators and an enter
 * button that appears only on the last page. onCreate fixes the page count and image source before
 * initViews builds the pages, the adapter and the dots. The order matters, because setImagePages
 * reads page_count_ and if_show_local_pics_. Page changes call setCurrentDot, which moves the
 * highlight and shows or hides the button. Pressing enter stores the current version name under
 * "guide_page_shown_number" and opens the main page.
 */
package com.melmefen.www.splash;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmefen.www.R;
import com.melmefen.www.mainpage.MainPageActivity;
import com.melmefen.www.utils.BaseActivity;
import com.melmefen.www.utils.CommonUtils;
import com.melmefen.www.utils.CommonVariables;
import com.melmefen.www.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 引导页面
 */
public class GuidePagesActivity extends BaseActivity implements ViewPager.OnPageChangeListener,View.OnClickListener
{
	private final String TAG = "GuidePagesActivity" ;

	private ViewPager view_pager_;
	private ArrayList<View> view_array_;

	/**
	 * Sets how many images setImagePages creates, and so how many dots are used.
	 */
	private int page_count_;	//总的页数
	/**
	 * Index of the highlighted dot; it starts at 0 and always lies within the page range.
	 */
	private int current_dot_;
	private ImageView[] dots_;	//小圆点
	private Button enter_button_;
	/**
	 * true decodes the bundled carousel images; false reads carousel_N.png files from the app's
	 * private "resource" directory.
	 */
	private boolean if_show_local_pics_;	//是否显示本地的Guide图片

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_pages);
		( ( CommonVariables )CommonUtils.application ).setCurrentPageState( -2 );	//去新特性页面了

		LogUtils.d(TAG , "显示本地的Guide图片");
		page_count_ = 3 ;
		if_show_local_pics_ = true ;
		LogUtils.i( TAG , "当前显示的界面数量是:" + page_count_ );
		initViews();
	}

	private void initViews()
	{
		enter_button_ = (Button)findViewById(R.id.guide_enter_button);
		enter_button_.setOnClickListener( this );
		// Hidden until setCurrentDot reaches the last page.
		enter_button_.setVisibility(View.GONE);

		view_pager_ = (ViewPager)findViewById( R.id.guide_viewpager );
		view_array_ = new ArrayList< View >();
		setImagePages();	//将图片加入viewpager中

		//设置适配器
		ViewPagerAdapter adapter = new ViewPagerAdapter(view_array_,this);
		view_pager_.setAdapter( adapter );
		view_pager_.setOnPageChangeListener( this );

		//设置图片下面的小圆点
		LinearLayout linear_layout = (LinearLayout)findViewById( R.id.guide_layout_area );
		// The dots are the existing children of guide_layout_area in order, so that layout needs
		// at least as many children as there are pages.
		dots_ = new ImageView[view_array_.size()];
		for ( int i = 0; i < view_array_.size(); i++ )
		{
			dots_[i] = (ImageView)linear_layout.getChildAt(i);
			dots_[i].setVisibility(View.VISIBLE);
			dots_[i].setEnabled(true);
		}
		current_dot_ = 0 ;
		// current_dot_ already equals 0, so setCurrentDot returns at once and the first dot keeps
		// the look set in the layout.
		setCurrentDot( current_dot_ );
	}

	/**
	 * 生成图片加载到view_list中
	 */
	public void setImagePages()
	{
		if ( if_show_local_pics_ == false )
		{
			// Files are expected as carousel_0.png up to carousel_{page_count_-1}.png inside this
			// directory.
			File path_resources = CommonUtils.context.getDir( "resource" , Context.MODE_PRIVATE ); //获取的是此目录: data/data/package_name/app_resource
			File temp_carousel = null ;
			ImageView temp_image_view = null ;
			for ( int i = 0; i < page_count_; i++ )
			{
				temp_carousel = new File( path_resources , "carousel_" + i + ".png" );
				temp_image_view = new ImageView( this );
				temp_image_view.setScaleType(ImageView.ScaleType.FIT_XY);
				temp_image_view.setImageBitmap( CommonUtils.getLocalBitmap(temp_carousel) );
				view_array_.add( temp_image_view );
			}
		}
		else	//从本地的资源里面获取的图片
		{
			ImageView temp_image_view = null ;
			InputStream[] res_streams = new InputStream[page_count_] ;
			for ( int i = 0; i < page_count_; i++ )
			{
				temp_image_view = new ImageView( this );
				temp_image_view.setScaleType(ImageView.ScaleType.FIT_XY);
				// Maps indexes 0 to 2 onto the three bundled images; any index above 2 reuses the
				// third.
				switch( i )
				{
					case 0 :
						res_streams[i] = getResources().openRawResource( R.mipmap.carousel00 );
						break;
					case 1 :
						res_streams[i] = getResources().openRawResource( R.mipmap.carousel01 );
						break;

					case 2 :
						res_streams[i] = getResources().openRawResource( R.mipmap.carousel02 );
						break;

					default:
						res_streams[i] = getResources().openRawResource( R.mipmap.carousel02 );
						break;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds=false;
				// A sample size of 1 decodes the image at full resolution.
				options.inSampleSize=1;

				Bitmap bitmap = BitmapFactory.decodeStream(res_streams[i],null, options);
				try
				{
					// The stream is closed once decoded; a failed close is only printed, and the
					// bitmap is still used.
					res_streams[i].close();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
				temp_image_view.setImageBitmap(bitmap);
				view_array_.add( temp_image_view );
			}
		}
	}


	/**
	 * 设置当前页面为被选中
	 * @param position 被选中的页面序号
	 */
	public void setCurrentDot( int position )
	{
		LogUtils.i(TAG , "被选中的页面序号是:" + position );
		// Out-of-range or unchanged positions are ignored: with 3 pages, position 3 is rejected,
		// and position 0 while current_dot_ is 0 does nothing.
		if ( position < 0 || position > view_array_.size() - 1 || current_dot_ == position)
		{
			return ;
		}

		// The new dot is highlighted before the old one is reset; the check above guarantees they
		// differ.
		dots_[position].setImageResource( R.mipmap.guide_hint );
		dots_[current_dot_].setImageResource( R.mipmap.guide_hint_not_selected );

		current_dot_ = position ;
		// With 3 pages, position 2 shows the button, and moving back to position 1 hides it again.
		if ( position == view_array_.size()-1 )	//在最后一页
		{
			enter_button_.setVisibility(View.VISIBLE);
		}
		else
		{
			enter_button_.setVisibility( View.GONE );
		}
	}

	@Override
	public void onPageScrollStateChanged(int state){	}

	@Override
	public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position)
	{
		setCurrentDot(position);
	}

	@Override
	public void onClick(View v)
	{
		switch ( v.getId() )
		{
			case R.id.guide_enter_button:
				CommonUtils.setCommonVariables( "guide_page_shown_number" , CommonUtils.getCurrentVersionName() );	//记录已显示过引导页的版本号
				Intent intent = new Intent(this , MainPageActivity.class);
				startActivity( intent );
				finish();
				break;

			default:
				break;
		}
	}

	@Override
	public String getActivityName()
	{
		return TAG ;
	}
}
