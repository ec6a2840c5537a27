/*
 * Declares a public and an internal way to give a view its empty view.
 */
package com.galdarix.internet.smartairV1.app.widget;

import android.view.View;

public interface EmptyViewMethodAccessor {

    public void setEmptyView(View emptyView);

    public void setEmptyViewInternal(View emptyView);
}
