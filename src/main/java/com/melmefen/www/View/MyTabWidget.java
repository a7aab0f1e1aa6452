/*
 * Builds a horizontal bottom tab bar whose titles, text colours and background colour come from
 * the application's JSON config, with tab icons loaded from the app's private "tab" folder or from
 * bundled fallbacks. The constructor reads the config and then calls InitView, which inflates one
 * item per title and fills four parallel lists indexed by tab position. A click on an item first
 * repaints every tab through SetTabsDisplay and then notifies the registered
 * OnTabSelectedListener. SetIndicateDisplay toggles a per-tab hint image, and onMeasure lets the
 * background's intrinsic height set the bar's height.
 */
package com.melmefen.www.View;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmefen.www.R;
import com.melmefen.www.utils.CommonUtils;
import com.melmefen.www.utils.CommonVariables;
import com.melmefen.www.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTabWidget extends LinearLayout {

	private static final String TAG = "MyTabWidget";
	/**
	 * The image, text, indicator and item lists are filled together in InitView, so entry i of
	 * each belongs to tab i.
	 */
	private List<ImageView> tabbar_imageview_list_ = new ArrayList<ImageView>(); // TAB图片(在容器中 没有添加)

	private List<TextView> tabbar_textview_list_ = new ArrayList<TextView>(); // TAB文字(在容器中 没有添加)
	/**
	 * Its size sets how many tabs SetTabsDisplay walks over.
	 */
	private List<View> tab_view_list_ = new ArrayList<View>(); // TAB项(在容器中 添加了)
	private List<ImageView> indicate_imageview_list_ = new ArrayList<ImageView>(); // TAB项中的提示信息
	// 底部菜单的文字(从JSON中获取)
	private String[] tab_labels_arr_;

	private OnTabSelectedListener tab_listener_; // 监听器

	/**
	 * Both colour fields hold colour strings from the config and are parsed with Color.parseColor
	 * each time a text colour is applied.
	 */
	private String tab_font_color_; // 字体的颜色
	private String tab_font_active_color;

	public MyTabWidget(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// 首先获取底部菜单的个数
		JSONArray tab_arr = ((CommonVariables) CommonUtils.application).getConfigJsonObject().optJSONArray("tabs");
		// One tab is built per entry in the "tabs" array; with an empty array no items are built
		// and only an error is logged.
		int size = tab_arr.length();
		tab_labels_arr_ = new String[size];
		for (int i = 0; i < size; i++) {
			JSONObject temp_object = tab_arr.optJSONObject(i);
			if (temp_object != null) {
				// 从JSON文件中获取标题
				String temp_name = temp_object.optString("title");
				LogUtils.i(TAG, "标题是:" + temp_name);
				tab_labels_arr_[i] = temp_name;
			} else {
				// A non-object entry still takes a slot, so later tabs keep their positions.
				tab_labels_arr_[i] = "空的标题";
			}
		}

		// 如果JSON文件解析成功
		if (tab_labels_arr_ != null && tab_labels_arr_.length > 0) {
			// 接着设置widget
			// 获取用户设置的文字颜色
			JSONObject option_obj = ((CommonVariables) CommonUtils.application).getConfigJsonObject().optJSONObject("options");
			try {
				// If either key is missing, getString throws and the catch resets both colours,
				// even one already read; a missing "options" object also lands in that catch.
				tab_font_color_ = option_obj.getString("tabs_font_color");
				tab_font_active_color = option_obj.getString("tabs_font_active_color");
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.i(TAG, "获取bar上面文字的颜色时出错");
				tab_font_color_ = "#ffffff";
				tab_font_active_color = "#00ff00";
			}
			InitView(context);
		} else {
			try {
				throw new Exception("底部菜单文字数组未添加成功");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				LogUtils.i(TAG, MyTabWidget.class.getSimpleName() + "Error");
			}
		}
	}

	public MyTabWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyTabWidget(Context context) {
		this(context, null);
	}

	/**
	 * 初始化控件的方法
	 * 
	 * @param context
	 *            上下文参数
	 */
	private void InitView(final Context context) {
		// Children are laid out left to right, one per tab.
		setOrientation(LinearLayout.HORIZONTAL);
		// 获取布局填充器
		LayoutInflater inflater = LayoutInflater.from(context);
		// 设置tab_item的presentation
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// With width WRAP_CONTENT and equal weights, the leftover width is shared evenly; for
		// example, four items of 60px in a 480px bar each grow by 60px.
		params.weight = 1.0f; // 设置每个item的权重，平分宽度
		params.gravity = Gravity.CENTER; // 设置居中显示
		final int size = tab_labels_arr_.length;

		for (int i = 0; i < size; i++) {
			// 索引
			final int index = i;
			View item_view = inflater.inflate(R.layout.view_tab_bar_item, null);
			// 首先设置图片
			ImageView image_view = (ImageView) item_view.findViewById(R.id.item_image);
			// 从本地获取图片
			File path = CommonUtils.context.getDir("tab", Context.MODE_PRIVATE);
			// Unselected icons are named by position, such as 0.png, and take priority over the
			// bundled images.
			File image = new File(path, i + ".png");
			if (image.exists()) {
				image_view.setImageBitmap(CommonUtils.getLocalBitmap(image));
			} else {
				LogUtils.i(TAG, "采用默认未选中图片");
				// Only positions 0 to 3 have bundled fallbacks, so a fifth tab with no file keeps
				// whatever image the layout gives it.
				switch (i) {
				case 0:
					image_view.setImageResource(R.mipmap.tab1);
					break;
				case 1:
					image_view.setImageResource(R.mipmap.tab2);
					break;
				case 2:
					image_view.setImageResource(R.mipmap.tab3);
					break;
				case 3:
					image_view.setImageResource(R.mipmap.tab4);
					break;
				default:
					break;
				}
			}

			// 接着设置文字和文字的颜色
			TextView text_view = (TextView) item_view.findViewById(R.id.item_text);
			text_view.setText(tab_labels_arr_[i]);
			ImageView indicate_imageview = (ImageView) item_view.findViewById(R.id.indicate_img);
			// 然后我们设置view的宽度
			addView(item_view, params);
			// 将控件添加到集合中
			image_view.setTag(index); // 将索引设置在imageview中
			tabbar_imageview_list_.add(image_view);
			tabbar_textview_list_.add(text_view);
			indicate_imageview_list_.add(indicate_imageview);
			tab_view_list_.add(item_view);

			// 设置监听
			item_view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The visuals are updated before the listener runs, so the listener sees the
					// new selection already drawn.
					SetTabsDisplay(context, index);
					if (tab_listener_ != null) {
						tab_listener_.onTabSelected(index);
					}
				}
			});

			// 设置颜色
			if (i == 0) {
				// At start only the text of tab 0 shows as active; its icon remains the unselected
				// one until SetTabsDisplay is called.
				text_view.setTextColor(Color.parseColor(tab_font_active_color));
			} else {
				text_view.setTextColor(Color.parseColor(tab_font_color_));
			}
		}

		// 获取TAB的背景颜色
		try {
			// Only a JSONException is caught here, and then the bar keeps its default background.
			String back_color = ((CommonVariables) CommonUtils.application).getConfigJsonObject().getJSONObject("options").getString("tabs_back_color");
			LogUtils.i(TAG, "背景色为" + back_color);
			setBackgroundColor(Color.parseColor(back_color));
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtils.e(TAG, "获取背景色出错，为NULL");
		}
	}

	/**
	 * 控制提示消息是否显示
	 * 
	 * @param context
	 *            上下文
	 * @param position
	 *            位置
	 * @param visible
	 *            是否显示
	 */
	public void SetIndicateDisplay(Context context, int position, boolean visible) {
		int size = indicate_imageview_list_.size();
		// Positions past the last tab are ignored; with four tabs, position 4 does nothing.
		if (size > position) {
			ImageView indicate_imageview = indicate_imageview_list_.get(position);
			indicate_imageview.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 设置TAB显示---即图片和提示文本显示
	 * 
	 * @param context
	 *            上下文参数
	 * @param index
	 *            选中TAB的索引
	 */
	public void SetTabsDisplay(Context context, int index) {
		int size = tab_view_list_.size();
		for (int i = 0; i < size; i++) {
			ImageView item_image_view = tabbar_imageview_list_.get(i);
			TextView item_text_view = tabbar_textview_list_.get(i);
			// For index 2 with four tabs, tab 2 gets 2_active.png or the tab3_active fallback and
			// the other three revert to their unselected icons; an index matching no tab leaves
			// every tab unselected.
			if ((Integer) item_image_view.getTag() == index) {
				// 打印出选中的文字
				LogUtils.i(TAG, tab_labels_arr_[i] + "is selected...");
				// 图片显示
				// 从本地获取图片
				File path = CommonUtils.context.getDir("tab", Context.MODE_PRIVATE);
				// Active icons use the "_active" suffix in the same private folder.
				File image = new File(path, i + "_active.png");
				if (image.exists()) {
					item_image_view.setImageBitmap(CommonUtils.getLocalBitmap(image));
				} else {
					LogUtils.i(TAG, "采用默认选中图片");
					switch (i) {
					case 0:
						item_image_view.setImageResource(R.mipmap.tab1_active);
						break;
					case 1:
						item_image_view.setImageResource(R.mipmap.tab2_active);
						break;
					case 2:
						item_image_view.setImageResource(R.mipmap.tab3_active);
						break;
					case 3:
						item_image_view.setImageResource(R.mipmap.tab4_active);
						break;
					default:
						break;
					}
				}

				// 设置文字颜色
				item_text_view.setTextColor(Color.parseColor(tab_font_active_color));
			} else {
				// 从本地获取图片
				File path = CommonUtils.context.getDir("tab", Context.MODE_PRIVATE);
				File image = new File(path, i + ".png");
				if (image.exists()) {
					item_image_view.setImageBitmap(CommonUtils.getLocalBitmap(image));
				} else {
					LogUtils.i(TAG, "采用默认未选中图片");
					switch (i) {
					case 0:
						item_image_view.setImageResource(R.mipmap.tab1);
						break;
					case 1:
						item_image_view.setImageResource(R.mipmap.tab2);
						break;
					case 2:
						item_image_view.setImageResource(R.mipmap.tab3);
						break;
					case 3:
						item_image_view.setImageResource(R.mipmap.tab4);
						break;
					default:
						break;
					}
				}

				// 设置文字颜色
				item_text_view.setTextColor(Color.parseColor(tab_font_color_));
			}
		}
	}

	/**
	 * 测量控件尺寸：高度取背景的固有高度与精确指定高度中的较大者
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		// Zeroing non-EXACTLY sizes means the spec acts only as a minimum when the parent fixes
		// the size.
		if (widthSpecMode != MeasureSpec.EXACTLY) {
			widthSpecSize = 0;
		}
		if (heightSpecMode != MeasureSpec.EXACTLY) {
			heightSpecSize = 0;
		}
		// A measured width of 300 stays 300 under AT_MOST 1080 but becomes 1080 under EXACTLY
		// 1080.
		int width = Math.max(getMeasuredWidth(), widthSpecSize);
		// Height is the background's intrinsic height unless the spec is EXACTLY and larger. A
		// background 96px tall gives 96 under AT_MOST 200, and 120 under EXACTLY 120. A colour
		// background has no intrinsic height (-1), so the children's measured height stands in.
		int background_height = getBackground().getIntrinsicHeight();
		int height = Math.max(background_height < 0 ? getMeasuredHeight() : background_height, heightSpecSize);
		this.setMeasuredDimension(width, height);
	}

	/**
	 * 设置TAB选中的监听器
	 * 
	 * @param listener
	 */
	public void SetOnTabSelectedListener(OnTabSelectedListener listener) {
		// Passing null stops notifications, but clicks still repaint the tabs.
		tab_listener_ = listener;
	}

	/**
	 * TAB选中监听
	 */
	public interface OnTabSelectedListener {
		/**
		 * TAB被选中后
		 * 
		 * @param position
		 *            位置
		 */
		public void onTabSelected(int position);
	}
}
