/*
 * Sends one control command to the current module and waits off the main thread for a result
 * broadcast whose pt_sn matches this task's sequence number. Outcomes go to an optional callback:
 * success, invalid, timeout, cancel or other failure. The constructor builds the dialog and
 * registers the receiver, onPreExecute shows the dialog, and doInBackground sends the command and
 * loops until isExecuting turns false. In virtual mode it broadcasts a made-up status instead of
 * sending, and finishes at once. onPostExecute unregisters the receiver and maps the result string
 * to a callback call.
 */
package com.galdarix.internet.smartairV1.app.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.Constants;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.ui.BaseActivity;
import com.galdarix.internet.smartairV1.app.utils.SharedPreferencesUtil;
import com.galdarix.internet.smartairV1.app.widget.ProgressDialog;
import com.itotem.loghandler.Log;

public class CommandTask extends AsyncTask<Void, Integer, String> {

    private static final String TAG = "CommandTask";
    private String cmd;
    private int ptSn;
    private String subIds;
    /**
     * The receiver or cancel listener writes this on the main thread, and the background loop
     * reads it; volatile makes that write visible to the loop, which is the loop's only early
     * exit.
     */
    private volatile boolean isExecuting = true;
    private Context ctx;
    private ProgressDialog progressDialog;
    /**
     * Milliseconds of elapsedRealtime after the first send at which the wait ends with
     * ERROR_TIMEOUT.
     */
    private static final long TIMEOUT_TRAVAL = 30000;

    private AppContext mApp;
    private LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver ptReceiver;

    private SharedPreferencesUtil spUtil;


    /**
     * Set only by the cancel listener; onPostExecute checks it before dismissing the dialog or
     * showing the timeout message.
     */
    private boolean isCancel = false;
    private boolean dialogNeedDisplay = true;

    public interface CommandExeCallback {
        public enum ErrorCode {
            INVALID,TIMEOUT,CANCEL,OTHER;
        }
        public void onExeSuccess();

        public void onExeError(ErrorCode code);
    }

    private CommandExeCallback callback;

    public CommandTask(Context ctx, String cmd, int sn, String subIds, boolean needDiaplay) {
        this(ctx, cmd, sn, subIds, needDiaplay, null);
    }

    /**
     * ctx's application context must be an AppContext, or the cast throws before the receiver is
     * registered.
     */
    public CommandTask(Context ctx, String cmd, int sn, String subIds, boolean needDiaplay,
            CommandExeCallback callback) {
        this.ctx = ctx;
        this.cmd = cmd;
        this.ptSn = sn;
        this.subIds = subIds;
        this.dialogNeedDisplay = needDiaplay;
        mApp = (AppContext) ctx.getApplicationContext();

        spUtil = SharedPreferencesUtil.getInstance(mApp);
        progressDialog = new ProgressDialog(ctx);
        this.callback = callback;

        // Cancelling sets isCancel and unregisters the receiver here, since a cancelled task gets no
        // onPostExecute; the callback gets CANCEL here instead.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                CommandTask.this.cancel(true);
                isCancel = true;
                isExecuting = false;
                if (ptReceiver != null) {
                    mLocalBroadcastManager.unregisterReceiver(ptReceiver);
                    ptReceiver = null;
                }
                // callback here is the constructor parameter, which shadows the field, so clearing
                // the field in handleInvalidCommand does not stop this CANCEL call.
                if(callback != null)
                    callback.onExeError(CommandExeCallback.ErrorCode.CANCEL);
            }
        });

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mApp);
        ptReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without pt_sn gives -1, which is acted on only if it equals ptSn or
                // INVALID_SN.
                int sn = intent.getIntExtra("pt_sn", -1);
                Log.i(TAG, "SN:" + sn);
                // A matching sn ends the wait for this task only, while INVALID_SN ends the wait
                // for every running task and also reports INVALID.
                if (sn == ptSn || sn == Constants.INVALID_SN) {

                    isExecuting = false;
                    handleInvalidCommand(sn);
                }
            }
        };
        // Registered in the constructor, so a result broadcast that arrives before execute() is
        // still caught; onPostExecute or the cancel listener unregisters it.
        mLocalBroadcastManager.registerReceiver(ptReceiver, new IntentFilter(
                Constants.BROADCAST_ACTION_PROTOCAL_CMD_EXE_RESULT));

    }

    /**
     * A matching normal sn does nothing here, so the task then finishes through doInBackground
     * with ERROR_OK.
     */
    private void handleInvalidCommand(int sn) {
        if(sn == Constants.INVALID_SN) {
            if(callback != null) {
                callback.onExeError(CommandExeCallback.ErrorCode.INVALID);
            }
            // INVALID is the task's outcome: onPostExecute reports no success after it
            callback = null;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!progressDialog.isShowing() && dialogNeedDisplay) {
            try {
                // show and setMessage run before the BaseActivity cast, so for any other ctx the
                // dialog still appears and the ClassCastException is caught and printed.
                progressDialog.show();
                progressDialog.setMessage(R.string.air_control_loading);
                ((BaseActivity)ctx).dissmissDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    @Override
    protected String doInBackground(Void... params) {
        try {
            String result = "ERROR_OK";
            // In real mode a null current module makes exeCommand throw, and the catch below turns
            // that into ERROR_OTHER.
            Module currentModule = mApp.getCurrentModule();
            if (mApp.isVirtual == false) {
                Log.i(TAG, "pending cmd is :" + cmd + " sn : " + ptSn + " subIds: " + subIds);
                currentModule.exeCommand(cmd, ptSn, subIds);
            } else {
                Log.i(TAG, "virtual mode");
                // dummy data
                Intent intent = new Intent(Constants.BROADCAST_ACTION_PROTOCAL_MESSAGE);
                intent.putExtra(Constants.EXTRA_DEV_STATUS, genVirtualStatus(cmd));
                mLocalBroadcastManager.sendBroadcast(intent);
                // The status goes out at once, so the wait loop is skipped and the result stays
                // ERROR_OK.
                isExecuting = false;
            }
            // resend the command at 10 and 20 seconds if still executing; give up after 30 seconds

            long start = SystemClock.elapsedRealtime();
            long resend = 10000;
            while (isExecuting) {
                long end = SystemClock.elapsedRealtime();
                long travel = end - start;
                // Trace: at travel 10000 the command is resent and resend becomes 20000; at 20000
                // it is resent again and resend becomes 30000, which fails the 20000 test; at
                // 30000 the loop ends with ERROR_TIMEOUT.
                if (travel >= resend && resend <= 20000
                       && mApp.getCurrentModule() != null) {
                    mApp.getCurrentModule().exeCommand(cmd, ptSn, subIds);
                    resend += 10000;
                }
                if (travel >= TIMEOUT_TRAVAL) {
                    isExecuting = false;
                    result = "ERROR_TIMEOUT";
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return "ERROR_OTHER";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (ptReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(ptReceiver);
            ptReceiver = null;
        }
        // ERROR_OK also follows an INVALID_SN broadcast, but the field callback is null by then,
        // so no success is reported.
        if ("ERROR_OK".equals(result) && callback != null) {
            this.callback.onExeSuccess();
        }
        if ("ERROR_OTHER".equals(result) && callback != null) {
            this.callback.onExeError(CommandExeCallback.ErrorCode.OTHER);
        }
        if (progressDialog.isShowing() && !isCancel) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The user sees the message only when ctx is a BaseActivity; the TIMEOUT callback runs
        // either way unless showMessage throws.
        if ("ERROR_TIMEOUT".equals(result)&&!isCancel){
            try {
                if(ctx instanceof BaseActivity) // ctx may not be a BaseActivity
                    ((BaseActivity)ctx).showMessage(mApp.getString(R.string.title_msg_air_operate_time_out), R.string.warn_air_response_time_out);
                if(callback != null)
                    callback.onExeError(CommandExeCallback.ErrorCode.TIMEOUT);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Example: with subIds "1" and cmd "X" this gives "STATUS,FFFFFFFFFFFF,999,1,ERROR_OK,X",
     * which virtual mode sends as EXTRA_DEV_STATUS.
     */
    private String genVirtualStatus(String cmd) {
        Log.i(TAG, "cmd:" + cmd);
        return "STATUS,FFFFFFFFFFFF,999," + subIds + ",ERROR_OK," + cmd;
    }
}
