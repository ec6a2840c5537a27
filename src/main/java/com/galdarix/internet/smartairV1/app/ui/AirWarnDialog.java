package com.galdarix.internet.smartairV1.app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.R;

/**
 * Fault notice of the air conditioner, shown as a dialog (dialog theme in the manifest). The
 * String extras "title" and "content" are the texts; OK closes it.
 */
public class AirWarnDialog extends BaseActivity implements View.OnClickListener {

	private TextView titleText;
	private TextView contentText;
	private Button okBtn;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_air_warn_dialog);
	}

	@Override
	protected void findViewById() {
		titleText = (TextView) findViewById(R.id.content_title);
		contentText = (TextView) findViewById(R.id.content);
		okBtn = (Button) findViewById(R.id.button);
	}

	@Override
	protected void processLogic() {
		titleText.setText(getIntent().getStringExtra("title"));
		contentText.setText(getIntent().getStringExtra("content"));
		okBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button) {
			finish();
		}
	}
}
