/*
 * Renames a module, a group or a sub-device, as chosen by the intent's "type" extra. The "entity"
 * extra carries the mac, session and old name, plus the group or sub-device id. The request runs
 * on a new thread and stores its reply in the shared result field. After a successful reply, the
 * cached Module in AppContext is updated. The worker then sends an empty message, so the handler
 * can hide the progress views, show a toast, and close with RESULT_OK on success.
 */
package com.galdarix.internet.smartairV1.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.api.RequestSender;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.utils.StringUtils;

import java.io.Serializable;

public class RenameActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "RenameActivity";
	/**
	 * These are the accepted values of the "type" extra. The default of 0 means the extra was
	 * missing.
	 */
	public static final int CHANGE_MODULE_NAME = 0x100;
	public static final int CHANGE_GROUP_NAME = 0x101;
	public static final int CHANGE_DEV_NAME = 0x102;

	private int type;
	private Serializable obj;
	private EditText et;
	private Button bt_ok;
	private String newName;
	private CharSequence oldName;
	private TextView tv_msg;
	private ProgressBar pb;
	/**
	 * Written by the worker thread and read by the handler after sendToTarget.
	 */
	private RequestSender.Result result;
	/**
	 * A null result means the request produced no reply. The button is re-enabled in every case,
	 * so a failed rename can be retried.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			tv_msg.setVisibility(View.INVISIBLE);
			pb.setVisibility(View.INVISIBLE);
			if (result == null) {
				toast("网络错误");
			} else if ("ERROR_OK".equals(result.error)) {
				toast("操作成功");
				setResult(RESULT_OK);
				finish();
			} else
				toast(result.error_info);
			bt_ok.setEnabled(true);
		};
	};
	private AppContext app;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rename);
		app = (AppContext) getApplication();
		if (getIntent() != null) {
			obj = getIntent().getExtras().getSerializable("entity");
			type = getIntent().getIntExtra("type", 0);
			if (type == 0)
				finish();
		}

		et = (EditText) findViewById(R.id.et_name);
		bt_ok = (Button) findViewById(R.id.button);
		tv_msg = (TextView) findViewById(R.id.tv_msg);
		pb = (ProgressBar) findViewById(R.id.pb);
		bt_ok.setOnClickListener(this);
		// Each entity class extends RenameModule, so this cast reads oldName for all three rename
		// kinds.
		oldName = ((RenameModule) obj).oldName;
		et.setText(oldName);
		et.setSelection(oldName.length());
		// This filter replaces any length filter set in the layout.
		et.setFilters(new InputFilter[] { inputFilter });
	}

	private void renameDev() {
		final RenameDev rd = (RenameDev) obj;
		new Thread() {
			@Override
			public void run() {
				result = RequestSender.setSubdevName(rd.session, rd.mac,
						rd.subId, newName);
				// The local cache changes only after the server confirms with "ERROR_OK".
				if (result != null && "ERROR_OK".equals(result.error)) {
					Module m = app.getModuleByMac(rd.mac);
					m.findDevById(rd.subId).nickName = newName;
				}
				handler.obtainMessage().sendToTarget();
			}
		}.start();
	}

	private void renameGroup() {
		final RenameGroup rg = (RenameGroup) obj;
		new Thread() {
			@Override
			public void run() {
				// Uses the "RENAME" action with the group id, and also passes app.isVirtual and an
				// empty final argument.
				result = RequestSender.setSubdevClass(app.isVirtual,rg.session, rg.mac,
						"RENAME", rg.groupId, newName, "");
				if (result != null && "ERROR_OK".equals(result.error)) {
					Module m = app.getModuleByMac(rg.mac);
					m.findGroupById(rg.groupId).setGroupName(newName);
				}
				handler.obtainMessage().sendToTarget();
			}
		}.start();
	}

	private void renameModule() {
		final RenameModule rm = (RenameModule) obj;
		new Thread() {
			@Override
			public void run() {
				result = RequestSender.changeModuleName(rm.session, rm.mac,
						newName);
				if (result != null && "ERROR_OK".equals(result.error)) {
					Module m = app.getModuleByMac(rm.mac);
					m.name = newName;
				}
				handler.obtainMessage().sendToTarget();
			}
		}.start();
	}

	private void toast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	public void onClick(View view) {
		Log.i(TAG, "==============");
		newName = et.getText().toString();
		if (TextUtils.isEmpty(newName)) {
			toast("名称不能为空");
			return;
		}

		if (!StringUtils.isValidXmlContent(newName)) {
			toast("名称不能包含特殊字符");
			return;
		}

		// An unchanged name closes the screen without sending any request.
		if (newName.equals(oldName)) {
			finish();
			return;
		}
		// The button stays disabled until the handler runs, so a second tap cannot start a second
		// request.
		bt_ok.setEnabled(false);
		tv_msg.setVisibility(View.VISIBLE);
		pb.setVisibility(View.VISIBLE);
		switch (type) {
		case CHANGE_MODULE_NAME:
			renameModule();
			break;
		case CHANGE_GROUP_NAME:
			renameGroup();
			break;
		case CHANGE_DEV_NAME:
			renameDev();
			break;
		default:
			// An unknown type only shows its value. The button then stays disabled and the
			// progress stays visible.
			toast("type：" + type);
			break;
		}
	}

	/**
	 * This replaces the plain 10-character limit with a StringUtils.getWordCount total over the
	 * existing text left after the replaced part plus the inserted text. Going over 10 drops the
	 * entire insertion.
	 */
	private InputFilter inputFilter = new InputFilter.LengthFilter(10) {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Example in getWordCount units: existing text counts 9, the replaced selection counts
			// 0, and the insertion counts 2. That gives 11, which is over 10, so "" is returned
			// and nothing is inserted.
			int num = StringUtils.getWordCount(dest.toString())
					- StringUtils.getWordCount(dest.subSequence(dstart, dend).toString())
					+ StringUtils.getWordCount(source.toString());
			if (num > 10) {
				Toast.makeText(getApplicationContext(), "字符数目不能大于10",
						Toast.LENGTH_SHORT).show();
				return "";
			}
			return source;
		}
	};

	/**
	 * The serializable payload for the "entity" extra. The subclasses add the id needed for a
	 * group or sub-device rename.
	 */
	public static class RenameModule implements Serializable {
		private static final long serialVersionUID = 1L;
		public String mac;
		public String session;
		public String oldName;
	}
	
	public static class RenameDev extends RenameModule{
		private static final long serialVersionUID = 1L;
		public String subId;
	}
	
	public static class RenameGroup extends RenameModule{
		private static final long serialVersionUID = 1L;
		public String groupId;
	}
}
