package com.galdarix.internet.smartairV1.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.galdarix.internet.smartairV1.app.adapter.ModuleAdapter;

/**
 * The module grid. A long press on a module turns the ModuleAdapter's edit mode on; this is the
 * only way into it. The grid is as tall as all its rows, so a tap below the last row reaches the
 * page behind it, which leaves edit mode.
 */
public class ModuleGridView extends GridView {

	public ModuleGridView(Context context) {
		super(context);
		init();
	}

	public ModuleGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ModuleGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				ModuleAdapter adapter = (ModuleAdapter) getAdapter();
				// The "add module" tile (position == number of modules) does not enter edit mode.
				if (adapter == null || adapter.isEditMode() || adapter.getData() == null
						|| position >= adapter.getData().size()) {
					return false;
				}
				adapter.setEditMode(true);
				adapter.notifyDataSetChanged();
				return true;
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
