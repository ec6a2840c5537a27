/*
 * Chooses at launch between a five-page guide pager and a one-second splash that leads to
 * LoginActivity, and copies a bundled database file into private storage if it is not there yet.
 * onCreate runs loadViewLayout, findViewById and processLogic in that order. The first reads the
 * config preferences into flag and sets the layout, the second wires the pager and indicator dots
 * on the guide layout, and the third builds and attaches the pages. Both guide buttons call
 * saveAndStartActivity, which clears loginState, so later launches take the splash path until the
 * stored version code rises.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.utils.AssetCopyUtil;

import java.io.File;
import java.util.ArrayList;

public class SplashActivity extends Activity {
	private int curr_ver_num = 0;
	/**
	 * True when the guide pages should show; it is decided once in loadViewLayout and read by
	 * findViewById and processLogic.
	 */
	private boolean flag;
	private SharedPreferences sp;
	private ArrayList<Bitmap> bitmaps;
	/**
	 * LodingDB checks this path; a missing or zero-length file here starts a copy of the asset
	 * with the same name.
	 */
	private static final String FILEPATH = "/data/data/com.galdarix.internet.smartairV1/files/haiercity.db";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: loadViewLayout sets flag and the content view that findViewById searches,
		// and processLogic needs the mViewPager found there.
		loadViewLayout();
		findViewById();
		processLogic();
	}

	protected void processLogic() {
		// The database copy starts on both paths and runs on its own thread.
		LodingDB();
		if (flag == true) {
			addView();
			PagerAdapter mPagerAdapter = new PagerAdapter() {

				@Override
				public boolean isViewFromObject(View arg0, Object arg1) {
					// 判断是否是同一个对象
					return arg0 == arg1;
				}

				@Override
				public int getCount() {
					// 页面数量
					return views.size();
				}

				@Override
				public void destroyItem(View container, int position,
						Object object) {
					// 销毁一个条目
					((ViewPager) container).removeView(views.get(position));

				}

				// 初始化一个条目 　position要显示条目对应的下标
				@Override
				public Object instantiateItem(View container, final int position) {
					View view = views.get(position);
					// 将view添加到ViewPager
					((ViewPager) container).addView(views.get(position));

					// Positions 0 and 4 are the first and last of the five pages from addView, and
					// both buttons end the guide the same way. The listener is set again each time
					// a page is instantiated.
					if (position == 0) {
						Button skip_btn = (Button) view
								.findViewById(R.id.skip_btn);
						skip_btn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								saveAndStartActivity();
							}
						});
					}

					if (position == 4) {
						final Button start_btn = (Button) view
								.findViewById(R.id.start_Btn);
						start_btn.setVisibility(View.VISIBLE);
						start_btn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								saveAndStartActivity();
							}
						});
					}

					return views.get(position);
				}
			};
			// 给ViewPager设置适配器
			mViewPager.setAdapter(mPagerAdapter);
		}
	}

	protected void findViewById() {
		if (flag == true) {
			mViewPager = (ViewPager) this.findViewById(R.id.whatsnew_viewpager);
			mViewPager
					.setOnPageChangeListener(new MyOnPageChangeListener());
			mPage0 = (ImageView) findViewById(R.id.page0);
			mPage2 = (ImageView) findViewById(R.id.page2);
			mPage3 = (ImageView) findViewById(R.id.page3);
			mPage4 = (ImageView) findViewById(R.id.page4);
			mPage5 = (ImageView) findViewById(R.id.page5);
		}
	}

	protected void loadViewLayout() {
		// 加载SharedPreferences
		sp = getSharedPreferences("config", MODE_PRIVATE);
		// 取得相应的值，如果没有该值，说明还未写入，用true作为默认值
		flag = sp.getBoolean("loginState", true);

		// Zero means no version was ever stored, so this is the first launch. With 3 stored and a
		// current code of 4, the guide is forced and 4 is stored; with 4 stored and 4 current,
		// flag stays as loginState set it.
		int last_start_ver_num = sp.getInt("last_start_ver_num", 0);
		curr_ver_num = getVersion();
		if (last_start_ver_num == 0) {
			flag = true;
			saveCurrVerNum();
		} else if (curr_ver_num > last_start_ver_num) {
			flag = true;
			saveCurrVerNum();
		}

		if (flag == true) {
			// 设置我们的引导页面
			Log.i("set layout", "R.layout.specification");
			setContentView(R.layout.specification);
		} else {
			Log.i("set layout", "R.layout.splash");
			setContentView(R.layout.splash);

			// Waits one second off the main thread, then posts to handler, so the switch to
			// LoginActivity happens on the thread that created handler.
			new Thread() {
				@Override
				public void run() {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message msg = Message.obtain();
					handler.sendMessage(msg);
				}
			}.start();
		}
	}

	/**
	 * Created with the activity, on the main thread, so handleMessage runs there. Any message
	 * opens LoginActivity and closes the splash.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
	};

	@Override
	public void finish() {
		super.finish();
		System.gc();
	}

	/**
	 * 装载数据库
	 */
	private void LodingDB() {

		final File file = new File(FILEPATH);
		// Copies only when the file is absent or empty; the activity does not wait and only logs
		// the result when the copy ends.
		if (!file.exists() || file.length() <= 0) {
			new Thread() {

				@Override
				public void run() {
					boolean result = AssetCopyUtil
							.copyFile(SplashActivity.this.getApplicationContext(), "haiercity.db", "haiercity.db");
					if (result)
						Log.i("SplashActivity", "copy is ok");
					else
						Log.i("SplashActivity", "copy is error");
				}

			}.start();
		}

	}

	private void saveCurrVerNum() {
		if (sp == null) {
			sp = this.getSharedPreferences("config", MODE_PRIVATE);
		}
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("last_start_ver_num", curr_ver_num);
		edit.commit();
	}

	private int getVersion() {
		// Stays 1 if the package lookup fails.
		int versionCode = 1;
		PackageManager pm = this.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	/**
	 * List order sets the page positions: spl1, spl3, spl4, spl5 and spl6 become positions 0 to 4.
	 */
	public void addView() {
		LayoutInflater mLi = LayoutInflater.from(this);
		View view1 = mLi.inflate(R.layout.spl1, null);
		View view3 = mLi.inflate(R.layout.spl3, null);
		View view4 = mLi.inflate(R.layout.spl4, null);
		View view5 = mLi.inflate(R.layout.spl5, null);
		View view6 = mLi.inflate(R.layout.spl6, null);

		views = new ArrayList<View>();
		views.add(view1);
		views.add(view3);
		views.add(view4);
		views.add(view5);
		views.add(view6);
	}

	private void saveAndStartActivity() {
		// Writing loginState as false makes later launches show the splash unless the version code
		// has risen. Unlike the splash path's intent, this one carries fromspalash set to true.
		sp = this.getSharedPreferences("config", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("loginState", false);
		editor.commit();
		Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
		intent.putExtra("fromspalash", true);
		startActivity(intent);
		finish();
	}

	private ArrayList<View> views;// 适配器数据源

	private ViewPager mViewPager;

	private ImageView mPage0;
	private ImageView mPage2;
	private ImageView mPage3;
	private ImageView mPage4;
	private ImageView mPage5;

	/**
	 * 页面切换监听，更新页面指示器
	 * 
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Dots mPage0 and mPage2 to mPage5 stand for positions 0 to 4. Each case focuses its own
		 * dot and unfocuses only its neighbours, so the dots stay right while selection moves one
		 * page at a time.
		 */
		@Override
		public void onPageSelected(int arg0) {
			switch (arg0) {
			case 0:
				mPage0.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_focused));
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));

				break;
			case 1:
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_focused));
				mPage0.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				mPage3.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				break;

			case 2:
				mPage3.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_focused));
				mPage2.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				mPage4.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				break;

			case 3:
				mPage4.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_focused));
				mPage3.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				mPage5.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				break;
			case 4:
				mPage5.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_focused));
				mPage4.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				break;
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}
}
