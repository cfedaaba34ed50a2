package com.garsazo.apps.brewery;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

import org.robolectric.util.ReflectionHelpers;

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

	/**
	 * Runs the main looper until the background work started so far has ended and handed on its
	 * results: the AsyncTasks (syncs, logo downloads, registration), which run one after another,
	 * and the loads of support-v4's loaders, which run side by side in their own pool. A test calls
	 * it before it ends, so that no late query, sync or download reaches the next test's provider,
	 * observers or server.
	 */
	public static void waitForTasks() throws Exception {
		final ThreadPoolExecutor loads = ReflectionHelpers.getStaticField(
				Class.forName("android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");
		final long end = System.currentTimeMillis() + 15000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// Work is only started on the main thread, which stands still while this waits.
			final CountDownLatch serial = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(serial::countDown);
			while (serial.getCount() > 0 || !idle(loads)) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out");
				}
				Thread.sleep(10);
			}
		} while (!shadowOf(Looper.getMainLooper()).isIdle());
	}

	/**
	 * No load is queued or running. The pool counts a thread that has just taken a load, or has
	 * just been started with one, as active only once it runs it; until then the thread is not
	 * waiting.
	 */
	private static boolean idle(ThreadPoolExecutor pool) {
		if (!pool.getQueue().isEmpty()) {
			return false;
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("ModernAsyncTask #") && t.getState() != Thread.State.WAITING
					&& t.getState() != Thread.State.TIMED_WAITING) {
				return false;
			}
		}
		return pool.getActiveCount() == 0;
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
