package com.galdarix.internet.smartairV1.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galdarix.internet.smartairV1.R;

/**
 * Checked error of a request or a parse. The type picks the message makeToast shows.
 */
public class AppException extends Exception {

	private static final long serialVersionUID = 1L;

	private final static byte TYPE_NETWORK = 0x01;
	private final static byte TYPE_XML = 0x02;
	private final static byte TYPE_IO = 0x03;
	private final static byte TYPE_HTTP_CODE = 0x04;
	private final static byte TYPE_HTTP_ERROR = 0x05;

	private byte type;
	private int code;

	private AppException(byte type, int code, Exception cause) {
		super(cause);
		this.type = type;
		this.code = code;
	}

	public int getType() {
		return type;
	}

	/**
	 * Shows the message for the type as a short toast. It is posted to the main looper, so it may
	 * be called from any thread.
	 */
	public void makeToast(Context ctx) {
		final Context app = ctx.getApplicationContext();
		final String msg;
		switch (type) {
		case TYPE_HTTP_CODE:
			msg = app.getString(R.string.http_status_code_error, code);
			break;
		case TYPE_HTTP_ERROR:
			msg = app.getString(R.string.http_exception_error);
			break;
		case TYPE_XML:
			msg = app.getString(R.string.xml_parser_failed);
			break;
		case TYPE_IO:
			msg = app.getString(R.string.io_exception_error);
			break;
		default:
			msg = app.getString(R.string.network_not_connected);
			break;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static AppException http(int code) {
		return new AppException(TYPE_HTTP_CODE, code, null);
	}

	public static AppException http(Exception e) {
		return new AppException(TYPE_HTTP_ERROR, 0, e);
	}

	public static AppException io(Exception e) {
		return new AppException(TYPE_IO, 0, e);
	}

	public static AppException xml(Exception e) {
		return new AppException(TYPE_XML, 0, e);
	}

	public static AppException network(Exception e) {
		return new AppException(TYPE_NETWORK, 0, e);
	}
}
