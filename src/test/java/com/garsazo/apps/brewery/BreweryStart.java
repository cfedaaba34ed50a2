package com.garsazo.apps.brewery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import appserver.AppServer;

/**
 * The start: does the launcher's part under Robolectric. It serves the shipped data through the
 * app server replacement, opens BreweryActivity, lets the first sync and the list load finish and
 * writes a picture of the window to target/brewery-start.png. Run it with the README's start
 * command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BreweryStart {

	@Test
	public void start() throws Exception {
		final AppServer server = TestSupport.startServer(TestSupport.DATA);
		try {
			final BreweryActivity activity = Robolectric.buildActivity(BreweryActivity.class).setup().get();
			final ListView list = (ListView) activity.findViewById(android.R.id.list);
			final View window = activity.getWindow().getDecorView();
			TestSupport.waitUntil(() -> list.getCount() > 0 && !TestSupport.loading(window));

			final Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(picture));
			final File png = new File("target/brewery-start.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.printf("BreweryActivity started: %d tabs, %d rows in the brewery list, picture %s%n",
					((android.widget.TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount(),
					list.getCount(), png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}
}
