/*
 * Wraps a ListView as the refreshable child of PullToRefreshBase: the list is built from the same
 * XML attributes, isReadyForPull reports whether the list sits at its very top, and setAdapter
 * passes the adapter to the inner list.
 */
package com.galdarix.internet.smartairV1.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView with pull-to-refresh (see PullToRefreshBase).
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context, attrs);
		// The XML id belongs to this wrapper; the inner list gets its own.
		listView.setId(android.R.id.list);
		return listView;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView listView = getRefreshableView();
		// An empty list, or one with no child views laid out yet, counts as being at the top.
		if (listView.getCount() == 0 || listView.getChildCount() == 0) {
			return true;
		}
		View first = listView.getChildAt(0);
		// Ready only when row 0 is the first one shown and its top has not scrolled above the top
		// padding; with paddingTop 8, a first row at top 8 is ready, at 7 it is not.
		return listView.getFirstVisiblePosition() == 0 && first.getTop() >= listView.getPaddingTop();
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}
}
