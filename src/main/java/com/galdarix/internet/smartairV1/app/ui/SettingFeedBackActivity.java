/*
 * Feedback screen that lists earlier feedback messages from the server and sends a new text with
 * up to three pictures from the camera or gallery. Each server reply arrives as an InputStream. It
 * is parsed by XMLParserUtil on a new thread, and the result is posted through mHandler to update
 * the views. pictureList is shared by the picture rows, the three-picture limit and the send
 * request. A global layout listener, added in onResume and removed in onPause, hides the parent
 * TabActivity's tab bar while the soft keyboard takes up space. It shows the bar again afterwards.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.adapter.FeedBackListAdapter;
import com.galdarix.internet.smartairV1.app.api.ReqDataTask;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.FeedBack;
import com.galdarix.internet.smartairV1.app.camera.FBCamera;
import com.galdarix.internet.smartairV1.app.utils.StringUtils;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;
import com.galdarix.internet.smartairV1.app.widget.BaseBottomMenu;
import com.galdarix.internet.smartairV1.app.widget.FeedBackItemImg;
import com.galdarix.internet.smartairV1.app.widget.PullToRefreshBase;
import com.galdarix.internet.smartairV1.app.widget.PullToRefreshListView;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

/**
 * 意见反馈
 * 
 */
public class SettingFeedBackActivity extends BaseActivity implements
        View.OnClickListener {
    private static final String TAG = SettingFeedBackActivity.class
            .getSimpleName();
    private PullToRefreshListView feedbackListView;
    private RelativeLayout bottomLayout;
    private Button mSend;
    private Button mCamera;
    private String sessionid;
    private EditText content;
    private TextView detailContentNull;
    // ----------------拍照---------------
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
    private TabWidget mTabWidget;
    private BaseBottomMenu mBottomMenu;
    /**
     * Built with this activity when the object is constructed. The same instance supplies the
     * picture path read back in onActivityResult.
     */
    private FBCamera camera = FBCamera.builder(this);
    private LinearLayout imgLL;
    private FeedBackItemImg mFeedBackItemImg;
    /**
     * Paths of the chosen pictures, in the order they were picked. It is sent with each suggestion
     * and emptied after a successful send.
     */
    private ArrayList<String> pictureList;
    private View rootView;

    // ----------------拍照---------------

    private Handler mHandler = new Handler();

    private FeedBackListAdapter mFeedBackListAdapter;

    @Override
    protected void processLogic() {
        mCamera.setOnClickListener(this);
        mSend.setOnClickListener(this);
        pictureList = new ArrayList<String>();
        // Requires the parent to be a TabActivity; any other parent fails this cast.
        mTabWidget = ((TabActivity) this.getParent()).getTabWidget();
        onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example: a 1920 px window, a 1100 px root view and a 120 px tab bar give 700,
                // above the status bar height, so the tab bar hides. When the difference drops
                // back to the status bar height or below, it shows again.
                int heightDiff = rootView.getRootView().getHeight()
                        - rootView.getHeight()
                        - mTabWidget.getHeight();
                // getStatusBarHeight returns 0 if its reflection fails, and then any positive
                // difference hides the tab bar.
                if (heightDiff > getStatusBarHeight()) {
                    if (mTabWidget != null && mTabWidget.getVisibility() == View.VISIBLE) {
                        mTabWidget.setVisibility(View.GONE);
                    }
                } else {
                    if (mTabWidget != null && mTabWidget.getVisibility() != View.VISIBLE) {
                        mTabWidget.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        // The order of the names matches the indices used in setListener: 0 starts the camera and
        // 1 the gallery.
        initBottomMenu(getString(R.string.string_camera),
                getString(R.string.string_select_current));
        setListener();
        sessionid = app.loginInfo.getSession();
        // The first load passes no refresh view, so there is no pull indicator to complete.
        getData(sessionid, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the add in onResume, so the listener is only on the view tree while the
        // activity is in the foreground.
        if (rootView != null && rootView.getViewTreeObserver() != null) {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(
                    onGlobalLayoutListener);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the tab bar is hidden, back only restores it and consumes the key. Otherwise
            // false is returned without calling super.
            if (mTabWidget != null && mTabWidget.getVisibility() != View.VISIBLE) {
                mTabWidget.setVisibility(View.VISIBLE);
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    protected void findViewById() {
        mCamera = (Button) this.findViewById(R.id.feedback_camera);
        mSend = (Button) this.findViewById(R.id.feedback_send);
        content = (EditText) this.findViewById(R.id.feedback_edit);
        imgLL = (LinearLayout) this.findViewById(R.id.feedback_img_ll);
        feedbackListView = (PullToRefreshListView) this
                .findViewById(R.id.feedback_lv);
        detailContentNull = (TextView) this.findViewById(R.id.detail_contentNull);
        // The placeholder stays visible until the first result replaces it.
        detailContentNull.setVisibility(View.VISIBLE);

        detailContentNull.setText(getString(R.string.feedback_toast));

        rootView = findViewById(R.id.rootview);

        mBottomMenu = (BaseBottomMenu) findViewById(R.id.mBottomMenu);
        bottomLayout = (RelativeLayout) findViewById(R.id.feedback_bottom);
        feedbackListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The session is read again on each pull, so a session renewed since the screen
                // opened is used.
                sessionid = app.loginInfo.getSession();
                getData(sessionid, refreshView);
            }
        });

    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.layout_setting_feedback);
    }

    @Override
    public void onClick(View v) {

        // The keyboard is hidden on every click before the action runs.
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        switch (v.getId()) {
            case R.id.feedback_camera:
                showBottomMenu();
                break;
            case R.id.feedback_send:
                sendMsg();
                break;
        }
    }

    /**
     * 拍照按钮
     *
     * @param names
     */
    protected void initBottomMenu(String... names) {
        mBottomMenu.addButton(names);
    }

    protected void initBottomMenu(Button... b) {
        mBottomMenu.addButton(b);
    }

    protected void showBottomMenu() {
        mBottomMenu.show();
    }

    protected void dismissBottomMenu() {
        mBottomMenu.dismiss();
    }

    /**
     * index is the position of a button added through initBottomMenu.
     */
    protected void setBottomMenuButtonListener(int index,
                                               View.OnClickListener l) {
        mBottomMenu.setListener(index, l);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Moves focus from the text box to the camera button, so the keyboard does not open when
        // the screen returns.
        content.clearFocus();
        mCamera.setFocusable(true);
        mCamera.setFocusableInTouchMode(true);
        mCamera.requestFocus();
        mCamera.requestFocusFromTouch();

        // Added again on every resume, because onPause removes it.
        if (rootView != null && rootView.getViewTreeObserver() != null) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    onGlobalLayoutListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, requestCode + "onActivityResult" + data);
        // 当打开系统相机的时候数据得到的是空，使用我们姐免的sd卡路径得到图片
        if ((requestCode == FBCamera.REQUEST_CODE_CAMERA || requestCode == FBCamera.REQUEST_CODE_GALLERY)
                && resultCode == RESULT_OK) {
            // The picture row is added before the result is checked. Its path goes into
            // pictureList only when camera.onActivityResult returns true.
            mFeedBackItemImg = new FeedBackItemImg(this, imgLL, pictureList,
                    camera.getPath());
            imgLL.addView(mFeedBackItemImg);
            if (camera.onActivityResult(mFeedBackItemImg.getImageView(),
                    requestCode, resultCode, data)) {
                setImgAndThumbPath(camera.getPath());
            }
        } else if (requestCode == 112) {
            // Request code 112 is passed to camera with no image view and adds no row.
            camera.onActivityResult(null, requestCode, resultCode, data);
        }

    }

    /**
     * 记录已选图片的路径
     */
    private void setImgAndThumbPath(String imgPath) {
        // Paths are appended as they come, with no duplicate check.
        pictureList.add(imgPath);

    }

    /**
     * "ERROR_OK" means success. On success, an empty or missing list shows the placeholder
     * text. Any other result shows the server's error text in the same place.
     */
    private void showResult(FeedBack mFeedBack) {
        if (mFeedBack.error.equals("ERROR_OK")) {
            if (mFeedBack.message_info_list != null
                    && mFeedBack.message_info_list.size() > 0) {
                detailContentNull.setVisibility(View.GONE);
                // A new adapter is built on every successful load and replaces the previous list.
                // It also receives the session in use.
                mFeedBackListAdapter = new FeedBackListAdapter(this,
                        mFeedBack.message_info_list, sessionid);
                feedbackListView.setAdapter(mFeedBackListAdapter);
            } else {
                detailContentNull.setVisibility(View.VISIBLE);
                detailContentNull.setText(getString(R.string.feedback_toast));
            }
        } else {
            detailContentNull.setVisibility(View.VISIBLE);
            detailContentNull.setText(mFeedBack.error_info);
        }
    }

    private void showSendResult(ArrayList<String> result) {
        // Element 0 is the status and element 1 the error text. A result of "ERROR_OK" clears the
        // text, picture rows and paths, then reloads the list.
        if (result.get(0).equals("ERROR_OK")) {
            Toast.makeText(this, getString(R.string.string_submit_success),
                    Toast.LENGTH_SHORT).show();
            content.setText(null);
            imgLL.removeAllViewsInLayout();
            pictureList.clear();
            getData(sessionid, null);

        } else {
            Toast.makeText(
                    this,
                    getString(R.string.string_submit_fail)
                            + result.get(1).toString(), Toast.LENGTH_SHORT)
                    .show();

        }
    }

    private void sendMsg() {
        // Input is trimmed, so text made only of spaces counts as empty and is not sent.
        final String msgContent = content.getText().toString().trim();

        if (TextUtils.isEmpty(msgContent)) {
            Toast.makeText(this, getString(R.string.content_no_empty),
                    Toast.LENGTH_SHORT).show();
        } else {

            // Uses the session stored by the last getData or refresh, together with every path in
            // pictureList.
            RequestSender.sndSuggestion(this, sessionid, msgContent,
                    pictureList, new ReqDataTask.RequestInterface() {

                        @Override
                        public void onReqSuccess(final InputStream result) {
                            // The stream is parsed on a separate thread. The result is posted to
                            // mHandler, which was created with the activity, so the Toast and view
                            // changes run on that thread.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        final ArrayList<String> sendFeedbackReslt = XMLParserUtil
                                                .sendFeedBackResult(result);
                                        mHandler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                try {
                                                    showSendResult(sendFeedbackReslt);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();

                        }

                        @Override
                        public void onReqError(AppException e) {
                            e.printStackTrace();
                            Toast.makeText(
                                    SettingFeedBackActivity.this,
                                    SettingFeedBackActivity.this
                                            .getString(R.string.send_fail),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

        }
    }

    private void getData(final String session,
                         final PullToRefreshBase<ListView> refreshView) {
        // With an empty session no request is made. The warning is shown and any pull indicator is
        // ended.
        if (StringUtils.isEmpty(session)) {
            detailContentNull.setVisibility(View.VISIBLE);
            detailContentNull.setText(R.string.warn_get_dev_list_msg_fail);
            if (refreshView != null) {
                refreshView.onRefreshComplete();
            }
            return;
        }
        RequestSender.getFeedBackMsg(this, session, new ReqDataTask.RequestInterface() {

            @Override
            public void onReqSuccess(final InputStream result) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Every path completes the refresh view: successful display, display
                        // failure, parse failure and request error. A pull indicator therefore
                        // never stays spinning.
                        try {
                            final FeedBack mFeedBack = XMLParserUtil
                                    .getFeedBackResult(result);

                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        showResult(mFeedBack);
                                        if (refreshView != null) {
                                            refreshView.onRefreshComplete();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (refreshView != null) {
                                            refreshView.onRefreshComplete();
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (refreshView != null) {
                                refreshView.onRefreshComplete();
                            }
                        }
                    }
                }).start();

            }

            @Override
            public void onReqError(AppException e) {
                e.printStackTrace();
                if (refreshView != null) {
                    refreshView.onRefreshComplete();
                }
                // The error is shown as a Toast through the exception's own makeToast.
                e.makeToast(SettingFeedBackActivity.this);
            }
        });
    }

    protected void setListener() {
        setBottomMenuButtonListener(0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With three paths already stored, the limit Toast is shown instead. The menu is
                // dismissed in both cases.
                if (pictureList.size() < 3) {
                    gotoCamera();
                } else {
                    Toast.makeText(SettingFeedBackActivity.this,
                            getString(R.string.picture_num_limit),
                            Toast.LENGTH_SHORT).show();
                }
                dismissBottomMenu();
            }
        });

        setBottomMenuButtonListener(1, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pictureList.size() < 3) {
                    gotoGallery();
                } else {
                    Toast.makeText(SettingFeedBackActivity.this,
                            getString(R.string.picture_num_limit),
                            Toast.LENGTH_SHORT).show();
                }
                dismissBottomMenu();
            }
        });

        content.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
    }

    private void gotoCamera() {
        // The picture is named after the current time down to the second.
        camera.setDefultBigImageUri("" + DateFormat
                .format("yyyy-MM-dd-hh-mm-ss", new Date()));
        camera.startCameraForBigPhoto();
    }

    private void gotoGallery() {
        camera.setDefultBigImageUri("" + DateFormat
                .format("yyyy-MM-dd-hh-mm-ss", new Date()));
        camera.startGalleryForBigPhoto();
    }

    // 通过反射读取系统状态栏高度
    private int getStatusBarHeight() {
        // Reads the internal status_bar_height resource id by reflection and converts it to
        // pixels. Any failure leaves the result at 0.
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return statusBarHeight;
    }
}
