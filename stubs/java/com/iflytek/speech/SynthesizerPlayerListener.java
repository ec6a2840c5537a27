package com.iflytek.speech;

/**
 * Stand-in for the outside speech SDK's com.iflytek.speech.SynthesizerPlayerListener, which is not
 * in this tree. The stand-in SynthesizerPlayer calls these on the main thread.
 */
public interface SynthesizerPlayerListener {

	void onPlayBegin();

	void onPlayPaused();

	void onPlayResumed();

	void onPlayPercent(int percent, int beginPos, int endPos);

	void onBufferPercent(int percent, int beginPos, int endPos);

	/** error is null when the text was played to its end */
	void onEnd(SpeechError error);
}
