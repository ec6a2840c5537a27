/*
 * Shows a popup list of the main sleep curves together with their latest active times.
 * processLogic reads the screen metrics, chooses which device ids to query, sends a
 * get-active-info request and, on success, copies each returned time onto the matching SleepLine
 * before binding the list adapter. Tapping the curve image finishes the activity.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.adapter.SleepCurveMainLineAdapter;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.ActiveInfo;
import com.galdarix.internet.smartairV1.app.bean.SleepLine;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;

import java.io.InputStream;
import java.util.ArrayList;

public class MainPopupActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView clickImage;
	private ArrayList<SleepLine> mainSleepLine;
	private ListView mSleepListView;
	private SleepCurveMainLineAdapter adapter;
	private SharedPreferencesUtil spUtil;
	/**
	 * Filled in processLogic with the default display's metrics and passed to the adapter.
	 */
	private DisplayMetrics dm = new DisplayMetrics();
	private AppContext mApp;

	@Override
	protected void processLogic() {
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		spUtil = SharedPreferencesUtil.getInstance(context);
		clickImage.setOnClickListener(this);
		mApp = (AppContext) context.getApplicationContext();
		// The field refers to the application's list itself, so the times set in onReqSuccess also
		// change mApp.mainSleepLine.
		mainSleepLine = mApp.mainSleepLine;
		String ids = "";
		// When the current group is controlled as a group, all sub ids of the group are sent;
		// otherwise only the device currently operated.
		boolean isControlByGroup = spUtil.isControlByGroup(app.currentGroup.getId());
		if(isControlByGroup){
			ids = mApp.getAllSubIdsFromCurGroup();
		}else{
			ids = mApp.curOpDevId;
		}
		RequestSender.sendGetActiveInfo(this, mApp.loginInfo.getSession(), mApp.curOpMdMac,
				ids,new ReqDataTask.RequestInterface() {
					
					@Override
					public void onReqSuccess(InputStream in) {
						try {
							ArrayList<ActiveInfo> activeInfos = XMLParserUtil.parserGetActiveInfo(in);
							if(activeInfos != null && activeInfos.size()>0){
								// Matching is by id: each returned ActiveInfo updates every
								// SleepLine with the same id, and lines without a match keep their
								// old time.
								for (ActiveInfo activeInfo : activeInfos) {
									String id = activeInfo.getId();
									for (SleepLine line : mainSleepLine) {
										if(id.equals(line.getId())){
											line.setTime(activeInfo.time);
										}
									}
								}
							}
							// The list is bound only when it has lines; a null or empty list
							// leaves the ListView without an adapter.
							if (mainSleepLine!=null&&mainSleepLine.size()>0) {
								adapter = new SleepCurveMainLineAdapter(context, mainSleepLine,app,MainPopupActivity.this,dm);
								mSleepListView.setDividerHeight(0);
								mSleepListView.setAdapter(adapter);
							}
						} catch (Exception e) {
							// A parse failure is printed and leaves the ListView as it was.
							e.printStackTrace();
						}
					}
					
					// Request errors are not handled, so no adapter is set.
					@Override
					public void onReqError(AppException e) {
						
					}
				});
		
	}

	@Override
	protected void findViewById() {
		clickImage = (ImageView) findViewById(R.id.main_sleep_curve);
		mSleepListView=(ListView) findViewById(R.id.main_sleep_lv);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_main_sleepcurve);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_sleep_curve:
			finish();
			break;

		default:
			break;
		}
	}
}
