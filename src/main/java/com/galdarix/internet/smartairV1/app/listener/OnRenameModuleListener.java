/*
 * Callback carrying a new name and the group position it applies to.
 */
package com.galdarix.internet.smartairV1.app.listener;

public interface OnRenameModuleListener {
	public void rename(String newName,int groupPos);
}
