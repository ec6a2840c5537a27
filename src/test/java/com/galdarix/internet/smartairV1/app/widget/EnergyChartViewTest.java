package com.galdarix.internet.smartairV1.app.widget;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.IntPredicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.galdarix.internet.smartairV1.AppTestBase;
import com.galdarix.internet.smartairV1.R;
import com.galdarix.internet.smartairV1.app.bean.Energy;
import com.galdarix.internet.smartairV1.app.bean.EnergyStep;
import com.galdarix.internet.smartairV1.app.utils.XMLParserUtil;

/** The energy chart drawn from an hourly Energy result: a bar per hour and the red average line. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnergyChartViewTest extends AppTestBase {

	@Test
	public void drawsTheBarsAndTheAverageLineOfAnEnergyResult() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// 2 kWh every hour, 8 at noon; average 3
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><error>ERROR_OK</error><group>");
		for (int h = 0; h < 24; h++) {
			xml.append("<item><date>2024-05-01 ").append(h).append("</date><value>").append(h == 12 ? 8 : 2)
					.append("</value><time>").append(h).append("</time></item>");
		}
		xml.append("</group></result>");
		Energy energy = XMLParserUtil.getEnergyConsumption(
				new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)), EnergyStep.STEP_HOUR, true);

		EnergyChartView chart = new EnergyChartView(ctx);
		chart.setData(energy.energyItems, 3f, ctx.getString(R.string.string_time));
		int width = ctx.getResources().getDisplayMetrics().widthPixels;
		chart.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		chart.layout(0, 0, width, chart.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, chart.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(bitmap));

		// on a screen under 900 px tall the axis is at y 300 and the top grid line (the maximum, 8) at 55;
		// the bars are 10 px apart from x 45
		assertEquals(55, top(bitmap, 45 + 12 * 10, c -> c == Color.LTGRAY), 1);
		assertEquals(300 - 245 * 2 / 8f, top(bitmap, 45, c -> c == Color.LTGRAY), 1);
		assertEquals(300 - 245 * 3 / 8f, top(bitmap, 45, c -> Color.alpha(c) > 0 && Color.red(c) > 200 && Color.green(c) < 60), 1.5);
	}

	/** The highest y where column x has a colour of the kind, -1 if none. */
	private static int top(Bitmap bitmap, int x, IntPredicate kind) {
		for (int y = 0; y < bitmap.getHeight(); y++) {
			if (kind.test(bitmap.getPixel(x, y))) {
				return y;
			}
		}
		return -1;
	}
}
