/*
 * Checks single joins in the app's core under Robolectric. It parses a login answer, turns a
 * binary status frame into text with uwtSdk, and feeds that text as a local broadcast into the
 * application's module list. It also checks that the cloud and sleep sets exclude each other, and
 * samples the fade-out animation. Each test works on the application Robolectric makes for it, so
 * a module added in one test is not seen by the next.
 */
package com.galdarix.internet.smartairV1.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.galdarix.internet.smartairV1.AppTestBase;
import com.galdarix.internet.smartairV1.app.bean.DevStInfo;
import com.galdarix.internet.smartairV1.app.bean.LoginResult;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.app.utils.ADAnimationUtils;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;
import com.galdarix.internet.smartairV1.jni.uwtSdk;

/** The core joins of the first commit: login answer, status frame to device state. */
@RunWith(RobolectricTestRunner.class)
public class CoreJoinTest extends AppTestBase {

	@Test
	public void loginAnswerTakesTheCommandServerEntry() throws Exception {
		// The answer lists two ip/port/name triples, and the asserted ip is cmd.host from the
		// second one. That checks the parser takes the entry named BUSSAIRCMD, not simply the
		// first ip it meets.
		String xml = "<?xml version='1.0' encoding='UTF-8'?>\n<login_result><error>ERROR_OK</error>"
				+ "<error_info></error_info><session>S42</session>"
				+ "<ip>web.host</ip><port>80</port><name>BUSSWEB</name>"
				+ "<ip>cmd.host</ip><port>56805</port><name>BUSSAIRCMD</name></login_result>";
		LoginResult result = XMLParserUtil.getLoginResult(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals("ERROR_OK", result.getError());
		assertEquals("S42", result.getSession());
		assertEquals("cmd.host", result.getIp());
	}

	@Test
	public void statusFrameUpdatesTheDeviceThroughDevInfoReceiver() throws Exception {
		// The module and device are put into the application's own list under the frame's mac and
		// subId, so the status text can be matched to this dev object, which the final asserts
		// read back.
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		Module module = new Module();
		module.mac = "A1B2C3D4E5F6";
		DevStInfo dev = new DevStInfo();
		dev.subId = "1";
		module.devs.add(dev);
		app.gloableModuleList.add(module);

		// a 10005 STATUS frame as README's wire format gives it: on, 24 degrees, wind 3, mode 2 (heat)
		ByteBuffer frame = ByteBuffer.allocate(80 + 14);
		// ByteBuffer is big-endian by default, so each putInt writes the most significant byte
		// first. The 80-byte header plus the 14-byte body gives the 94 passed to parse_data, and
		// the int 14 at offset 76 equals that body length.
		frame.putInt(0, 10005);
		frame.position(36);
		// The mac goes in as 12 ASCII bytes at offset 36; together with 4711 and 1 at offsets 48
		// and 52 it comes back as the second to fourth fields of the parsed text.
		frame.put("A1B2C3D4E5F6".getBytes("US-ASCII"));
		frame.putInt(48, 4711).putInt(52, 1).putInt(76, 14);
		frame.position(80);
		frame.put(new byte[] { 0, 1, 24, 3, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0 });
		// Only the prefix of the parsed text is asserted; the state fields after ERROR_OK are
		// checked through the dev object once the broadcast has been handled.
		String text = new uwtSdk(0, "01c12002400081034080000000100000", 1, 0, 0).parse_data(frame.array(), 94);
		assertTrue(text, text.startsWith("STATUS,A1B2C3D4E5F6,4711,1,ERROR_OK,"));

		Intent intent = new Intent("com.galdarix.internet.smartairV1.action.PROTOCAL_MESSAGE");
		intent.putExtra("com.galdarix.DEV_STATUS", text);
		// LocalBroadcastManager delivers through a message on the main looper, so the receiver
		// runs only at the idle() call below, before the asserts.
		LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(dev.isOn);
		assertEquals("24", dev.temperature);
		assertEquals(3, dev.wind);
		assertEquals(2, dev.mode);
	}

	@Test
	public void aUnitIsInCloudOrInSleepModeNotBoth() {
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		// The later add wins: after sleep then cloud the unit is no longer in sleep, and after
		// cloud then sleep it is no longer in cloud. Two different macs keep the two cases from
		// touching each other.
		app.addSleepSubId("A1B2C3D4E5F6", "1");
		app.addCloudSubId("A1B2C3D4E5F6", "1");
		assertFalse(app.isInSleep("A1B2C3D4E5F6", "1"));
		app.addCloudSubId("A1B2C3D4E5F7", "2");
		app.addSleepSubId("A1B2C3D4E5F7", "2");
		assertFalse(app.isInCloud("A1B2C3D4E5F7", "2"));
	}

	@Test
	public void fadeOutEndsTransparent() {
		View view = new View(RuntimeEnvironment.getApplication());
		ADAnimationUtils.fadeOut(view);
		Animation fade = view.getAnimation();
		// The view is never drawn, so the animation is driven by hand: it is initialized with a
		// 1x1 size, started at time 0 and sampled at 1000 ms, by which point the alpha must be 0
		// within 0.01.
		fade.initialize(1, 1, 1, 1);
		fade.setStartTime(0);
		Transformation end = new Transformation();
		fade.getTransformation(1000, end);
		assertEquals(0f, end.getAlpha(), 0.01f);
	}
}
