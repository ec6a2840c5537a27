/*
 * Runs one POST through ApiClient.timeout_post on a background thread with a caller-given timeout,
 * optionally behind a cancelable progress dialog. The outcome goes to a LoginRequestInterface on
 * the main thread. doInBackground returns the response stream, an AppException or null, and
 * onPostExecute picks the callback by that type.
 */
package com.galdarix.internet.smartairV1.app.api;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.AppException;
import com.galdarix.internet.smartairV1.app.widget.ProgressDialog;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class LoginReqDataTask extends AsyncTask<String, Integer, Object> {
    private static final String TAG = LoginReqDataTask.class.getSimpleName();
    private AppContext app;
    private ProgressDialog progressDialog;
    private LoginRequestInterface requestInterface;

    /**
     * Held weakly but read right away in the constructor and in setProgressMsg(int), so the
     * context must still be alive at those calls.
     */
    private WeakReference<Context> mCtx;

    private String msg;
    /**
     * true show dialog , false no dialog
     */
    private boolean flag;

    /**
     * Passed unchanged to ApiClient.timeout_post.
     */
    private int timeOut;


    public LoginReqDataTask(Context ctx, LoginRequestInterface req, boolean flag, int timeOut) {
        mCtx = new WeakReference<>(ctx);

        app = (AppContext) mCtx.get().getApplicationContext();
        this.flag = flag;
        this.timeOut = timeOut;
        // With flag false progressDialog stays null; onPreExecute and onPostExecute touch it only
        // when flag is true.
        if (flag) {
            progressDialog = new ProgressDialog(ctx);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // A cancelled task skips onPostExecute, so after the dialog is cancelled
                    // neither callback method runs.
                    LoginReqDataTask.this.cancel(true);
                }
            });
        }
        requestInterface = req;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (flag) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
                if (msg != null) {
                    progressDialog.setMessage(msg);
                }
            }
        }

    }

    @Override
    protected Object doInBackground(String... params) {
        String url = null;
        String reqStr = null;
        try {
            // params is url, then request body; with fewer than two params the exception is
            // swallowed and the missing values stay null.
            url = params[0];
            reqStr = params[1];
        } catch (Exception e) {
        }
        Object results = null;
        try {
            results =ApiClient.timeout_post(url,reqStr,timeOut);

        } catch (AppException e) {
            e.printStackTrace();
            // The exception becomes the result so onPostExecute can report it on the main thread.
            results = e;
        }
        return results;
    }

    private boolean isUploadReq(String url) {
        return url == null ? false : url.contains("send_suggestion");
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (flag == true) {
            boolean isShown = progressDialog.isShowing();
            if (isShown)
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
        }
        if (result == null) {
            Log.e(TAG, "result is null");
            if (requestInterface != null) {
                // A null result gets a made-up AppException.http(6), so the caller hears
                // onReqError rather than nothing; results of any other type reach neither method.
                requestInterface.onReqError(AppException.http(6));
            }
        } else if (result instanceof InputStream) {
            if (requestInterface != null) {
                requestInterface.onReqSuccess((InputStream) result);
            }
        } else if (result instanceof AppException) {
            AppException e = (AppException) result;
            if (requestInterface != null) {
                Log.e(TAG, "AppException" + e.getType());
                requestInterface.onReqError(e);
            }
        }

    }

    /**
     * Call before execute(), because onPreExecute reads msg only once, when it shows the dialog.
     */
    public LoginReqDataTask setProgressMsg(int msgResId) {
        String msg = mCtx.get().getResources().getString(msgResId);
        return setProgressMsg(msg);
    }

    public LoginReqDataTask setProgressMsg(String msg) {
        this.msg = msg;
        return this;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    public interface LoginRequestInterface {
        public void onReqSuccess(InputStream is);

        public void onReqError(AppException ex);
    }
}
