package com.galdarix.internet.smartairV1;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdarix.internet.smartairV1.app.ui.SplashActivity;

/**
 * Starts the app in Robolectric as its launcher icon does (`mvn -q test -Dtest=Launcher`): Robolectric
 * creates the manifest's Application, SplashActivity starts, the main looper runs and each started
 * activity is opened in turn; the top screen's visible texts are printed and it is drawn to
 * target/screen.png. Not a test: surefire's default includes leave it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		// A launch after the first one: the guide pages were seen, so the splash leads on.
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit()
				.putBoolean("loginState", false).putInt("last_start_ver_num", 1).commit();
		Activity top = Robolectric.buildActivity(SplashActivity.class).setup().get();
		for (Intent next; (next = nextStarted(top)) != null;) {
			top = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next)
					.setup().get();
		}
		View screen = top.getWindow().getDecorView();
		System.out.println("Top screen: " + top.getClass().getSimpleName());
		printTexts(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drawn to target/screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}

	/** Runs the main looper for up to three seconds until the activity starts another; null if it doesn't. */
	private static Intent nextStarted(Activity activity) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				return next;
			}
		}
		return null;
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText());
			} else if (text.getHint() != null) {
				System.out.println("  " + view.getClass().getSimpleName() + " (hint): " + text.getHint());
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
