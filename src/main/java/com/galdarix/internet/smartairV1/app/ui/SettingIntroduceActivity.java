/*
 * Shows a five-page introduction in a ViewPager, with a row of indicator images below it.
 * processLogic first fills viewResArray through addView, then sets an adapter that inflates one
 * layout per page from that array. The first page's skip button and the last page's start button
 * both close the activity. A page-change listener, attached in findViewById, marks the indicator
 * of the selected page as focused and its neighbours as unfocused.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.galdarix.internet.smartairV1.R;

public class SettingIntroduceActivity extends BaseActivity{

	private ViewPager mViewPager;
	private LayoutInflater inflater;
	/**
	 * Holds the layout resource ids of the pages in display order, and its length of 5 is the page
	 * count; it keeps its default zeros until addView runs.
	 */
	private int[] viewResArray=new int[5];
	/**
	 * The indicators mPage0, mPage2, mPage3, mPage4 and mPage5 stand for pages 0 to 4 in that
	 * order.
	 */
	private ImageView mPage0;
	private ImageView mPage2;
	private ImageView mPage3;
	private ImageView mPage4;
	private ImageView mPage5;

	@Override
	protected void processLogic() {
		inflater=LayoutInflater.from(this);
		// addView must run before the adapter is set, because getCount and instantiateItem read
		// the ids from viewResArray.
		addView();
		final PagerAdapter mPagerAdapter=new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as the key object, so comparing
				// identity is enough.
				return view==object;
			}

			@Override
			public int getCount() {
				return viewResArray.length;
			}

			// Removes a page's view when the pager drops it, matching the addView call in
			// instantiateItem.
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager)container).removeView((View)object);
			}

			@Override
			public Object instantiateItem(View container, int position) {
				// The page is inflated without a parent because it is added to the pager
				// explicitly below.
				View view= inflater.inflate(viewResArray[position], null);
				// The skip button is looked up only on page 0, whose layout is spl1.
				if(position==0){
					Button skip_btn=(Button) view.findViewById(R.id.skip_btn);
					skip_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
				}
				// Position 4 is the last page, and its start button is made visible only here.
				if(position==4){
					Button start_btn=(Button) view.findViewById(R.id.start_Btn);
					start_btn.setVisibility(View.VISIBLE);
					start_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
				}
				((ViewPager)container).addView(view);
				return view;
			}
		};
		mViewPager.setAdapter(mPagerAdapter);
	}

	@Override
	protected void findViewById() {
		mViewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		mPage0 = (ImageView) findViewById(R.id.page0);
		mPage2 = (ImageView) findViewById(R.id.page2);
		mPage3 = (ImageView) findViewById(R.id.page3);
		mPage4 = (ImageView) findViewById(R.id.page4);
		mPage5 = (ImageView) findViewById(R.id.page5);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_setting_specification);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The order of these assignments sets the page order shown by the pager.
	 */
	public void addView(){
		viewResArray[0] = R.layout.spl1;
		viewResArray[1] = R.layout.spl3;
		viewResArray[2] = R.layout.spl4;
		viewResArray[3] = R.layout.spl5;
		viewResArray[4] = R.layout.spl6;
	}
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Each case focuses the selected page's indicator and unfocuses its direct neighbours,
		 * which clears the previous page after a one-page swipe. For example, moving from page 1
		 * to page 2 focuses mPage3 and unfocuses mPage2 and mPage4.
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
				mPage4.setImageDrawable(getResources().getDrawable(
						R.drawable.page_indicator_unfocused));
				mPage2.setImageDrawable(getResources().getDrawable(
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
		public void onPageScrollStateChanged(int arg0){

		}
	}
}
