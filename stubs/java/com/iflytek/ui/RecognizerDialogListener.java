package com.iflytek.ui;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

/**
 * Stand-in for the outside speech SDK's com.iflytek.ui.RecognizerDialogListener, which is not in
 * this tree. The stand-in RecognizerDialog calls onResults once with the typed phrase, then onEnd.
 */
public interface RecognizerDialogListener {

	void onResults(ArrayList<RecognizerResult> results, boolean isLast);

	/** error is null when the recognition ended with a result */
	void onEnd(SpeechError error);
}
