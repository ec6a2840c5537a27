/*
 * Callback carrying a new name, the group and the TextView showing its name.
 */
package com.galdarix.internet.smartairV1.app.listener;

import android.widget.TextView;

import com.galdarix.internet.smartairV1.app.bean.Group;

public interface OnRenameGroupListener {
	void rename(String newName,Group curGroup,TextView tvGroupName);
}
