package com.iflytek.speech;

/**
 * Stand-in for the outside speech SDK's com.iflytek.speech.RecognizerResult, which is not in this
 * tree. It holds one piece of recognised text; here, the phrase typed into the stand-in
 * RecognizerDialog.
 */
public class RecognizerResult {

	public String text;

	public RecognizerResult(String text) {
		this.text = text;
	}
}
