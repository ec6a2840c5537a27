package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

/**
 * Stand-in for the outside speech SDK's com.iflytek.ui.RecognizerDialog (speech recognition in a
 * dialog), which is not in this tree. Nothing is recorded: the dialog shows a text field, and the
 * phrase typed there is what was "recognised". OK dismisses the dialog and hands the phrase to the
 * listener as one RecognizerResult, then calls onEnd(null); with nothing typed, onEnd gets a
 * SpeechError instead. Cancel cancels the dialog, which fires its cancel listener.
 */
public class RecognizerDialog extends Dialog {

	private RecognizerDialogListener listener;
	private EditText input;

	/**
	 * params ("appid=…") is accepted and not used.
	 */
	public RecognizerDialog(Context context, String params) {
		super(context);
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * The engine, its parameters and the grammar only choose the recogniser of the real SDK; the
	 * typed phrase is the same for all of them.
	 */
	public void setEngine(String engine, String params, String grammar) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context ctx = getContext();
		LinearLayout root = new LinearLayout(ctx);
		root.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);

		input = new EditText(ctx);
		input.setSingleLine(true);
		input.setHint("Type the voice command");
		root.addView(input, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(ctx);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button cancel = new Button(ctx);
		cancel.setText(android.R.string.cancel);
		Button ok = new Button(ctx);
		ok.setText(android.R.string.ok);
		buttons.addView(cancel, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(ok, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = input.getText().toString().trim();
				dismiss();
				if (listener == null) {
					return;
				}
				if (text.length() == 0) {
					listener.onEnd(new SpeechError(SpeechError.ERROR_NO_INPUT,
							"no input"));
				} else {
					ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
					results.add(new RecognizerResult(text));
					listener.onResults(results, true);
					listener.onEnd(null);
				}
			}
		});
	}

	/**
	 * Each showing starts with an empty field.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		input.setText("");
	}
}
