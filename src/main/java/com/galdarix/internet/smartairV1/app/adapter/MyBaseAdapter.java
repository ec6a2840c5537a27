/*
 * Base adapter that holds a raw data list and an edit-mode flag that subclasses read while
 * binding. Its setters do not notify, so callers refresh afterwards.
 */
package com.galdarix.internet.smartairV1.app.adapter;

import android.widget.BaseAdapter;

import java.util.List;

public abstract class MyBaseAdapter extends BaseAdapter {
	protected List data;
	private boolean isEditMode;

	public List getData() {
		return data;
	}

	public void setData(List data) {
		this.data = data;
	}

	public boolean isEditMode() {
		return isEditMode;
	}

	public void setEditMode(boolean isEditMode) {
		this.isEditMode = isEditMode;
	}

}
