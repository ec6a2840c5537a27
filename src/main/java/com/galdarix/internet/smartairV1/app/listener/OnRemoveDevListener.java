/*
 * Callback asking that a device be removed from the given group.
 */
package com.galdarix.internet.smartairV1.app.listener;

import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.Group;

public interface OnRemoveDevListener {
	void removeDev(Group fromGroup,DevStInfo curDev);
}
