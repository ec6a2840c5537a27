package com.iflytek.speech;

/**
 * Stand-in for the outside speech SDK's com.iflytek.speech.SpeechError, which is not in this tree.
 * An error code with its description, handed to the listeners' onEnd.
 */
public class SpeechError {

	/** nothing was entered in the recogniser */
	public static final int ERROR_NO_INPUT = 10118;
	/** the synthesiser could not speak the text */
	public static final int ERROR_PLAY = 10200;

	private int errorCode;
	private String errorDesc;

	public SpeechError(int errorCode, String errorDesc) {
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorDesc() {
		return errorDesc;
	}
}
