package com.iflytek.ui;

/**
 * Stand-in for the outside speech SDK's com.iflytek.ui.UploadDialog (word-list upload), which is
 * not in this tree. The app only declares a field of this type and never creates one, so the
 * stand-in has no members.
 */
public class UploadDialog {
}
