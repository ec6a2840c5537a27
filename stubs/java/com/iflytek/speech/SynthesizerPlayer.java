package com.iflytek.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

/**
 * Stand-in for the outside speech SDK's com.iflytek.speech.SynthesizerPlayer (text to speech),
 * which is not in this tree. It speaks through Android's TextToSpeech; when no engine is ready it
 * plays silently, taking about as long as reading the text would. Either way the listener's
 * onPlayBegin and then onEnd(null) come on the main thread. cancel() stops the text being played
 * and ends it with onEnd(null).
 */
public class SynthesizerPlayer {

	private static final String UTTERANCE_PREFIX = "SynthesizerPlayer-";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private TextToSpeech tts;
	private boolean ttsReady;
	/** the play in progress, null when idle */
	private Play current;
	private int playCount;

	private SynthesizerPlayer(Context context) {
		tts = new TextToSpeech(context.getApplicationContext(),
				new TextToSpeech.OnInitListener() {

					@Override
					public void onInit(int status) {
						ttsReady = status == TextToSpeech.SUCCESS;
					}
				});
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

			@Override
			public void onStart(String utteranceId) {
				post(utteranceId, false, null);
			}

			@Override
			public void onDone(String utteranceId) {
				post(utteranceId, true, null);
			}

			@Override
			public void onError(String utteranceId) {
				post(utteranceId, true, new SpeechError(SpeechError.ERROR_PLAY,
						"text to speech failed"));
			}
		});
	}

	/**
	 * params ("appid=…") is accepted and not used.
	 */
	public static SynthesizerPlayer createSynthesizerPlayer(Context context,
			String params) {
		return new SynthesizerPlayer(context);
	}

	/**
	 * The SDK's voice names have no match in Android's engines; the engine's default voice speaks.
	 */
	public void setVoiceName(String voiceName) {
	}

	/**
	 * Plays text, replacing any text still playing. params (engine and voice) is not used.
	 */
	public void playText(String text, String params,
			SynthesizerPlayerListener listener) {
		stopCurrent();
		final Play play = new Play(UTTERANCE_PREFIX + (++playCount), listener);
		current = play;
		if (ttsReady && tts.speak(text, TextToSpeech.QUEUE_FLUSH, null,
				play.id) == TextToSpeech.SUCCESS) {
			return;
		}
		// Silent: begin now, end after roughly the time it takes to read the text.
		long duration = Math.max(1000, 150L * (text == null ? 0 : text.length()));
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				begin(play);
			}
		});
		play.silentEnd = new Runnable() {

			@Override
			public void run() {
				end(play, null);
			}
		};
		mainHandler.postDelayed(play.silentEnd, duration);
	}

	public void cancel() {
		final Play play = current;
		stopCurrent();
		if (play != null) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					play.listener.onEnd(null);
				}
			});
		}
	}

	private void stopCurrent() {
		Play play = current;
		current = null;
		if (play == null) {
			return;
		}
		if (play.silentEnd != null) {
			mainHandler.removeCallbacks(play.silentEnd);
		} else if (ttsReady) {
			tts.stop();
		}
	}

	/** Hands a TextToSpeech event of utteranceId to the main thread. */
	private void post(final String utteranceId, final boolean isEnd,
			final SpeechError error) {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				Play play = current;
				if (play == null || !play.id.equals(utteranceId)) {
					return;
				}
				if (isEnd) {
					end(play, error);
				} else {
					begin(play);
				}
			}
		});
	}

	private void begin(Play play) {
		if (play == current && !play.begun) {
			play.begun = true;
			play.listener.onPlayBegin();
		}
	}

	private void end(Play play, SpeechError error) {
		if (play == current) {
			current = null;
			if (!play.begun) {
				play.begun = true;
				play.listener.onPlayBegin();
			}
			play.listener.onEnd(error);
		}
	}

	private static class Play {
		final String id;
		final SynthesizerPlayerListener listener;
		boolean begun;
		Runnable silentEnd;

		Play(String id, SynthesizerPlayerListener listener) {
			this.id = id;
			this.listener = listener;
		}
	}
}
