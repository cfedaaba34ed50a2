package com.garsazo.apps.brewery;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import appserver.AppServer;

/**
 * Starts the app server replacement and points the app's fixed host names at it through the JVM's
 * proxy settings, as a run on this machine does.
 */
public final class TestSupport {
	public static final File DATA = new File("stubs/appserver/data");

	public static AppServer startServer(File dataDir) throws IOException {
		final AppServer server = AppServer.start(dataDir, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
		return server;
	}

	/** A copy of the shipped data folder that a test may change. */
	public static File copyData() throws IOException {
		final Path target = Files.createTempDirectory("appdata");
		try (Stream<Path> files = Files.walk(DATA.toPath())) {
			for (Path p : (Iterable<Path>) files::iterator) {
				final Path to = target.resolve(DATA.toPath().relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
		return target.toFile();
	}

	/** Runs the main looper until the condition holds; loaders and syncs run on real threads. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		final long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}

	/** True while a logo's progress bar still shows. */
	public static boolean loading(View view) {
		if (view instanceof ProgressBar) {
			return view.isShown();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (loading(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}
}
