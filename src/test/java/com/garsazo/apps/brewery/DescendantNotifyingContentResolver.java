package com.garsazo.apps.brewery;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric tells the observers of the notified URI and of its ancestors. Android also tells the
 * observers of every URI below it, which the app relies on when it notifies
 * BreweryContract.CONTENT_URI after a sync. This shadow adds those, so the host acts as a device
 * does.
 */
@Implements(ContentResolver.class)
public class DescendantNotifyingContentResolver extends ShadowContentResolver {

	@Implementation
	@Override
	protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
		super.notifyChange(uri, observer, flags);
		final String path = uri.getPath() == null ? "" : uri.getPath();
		for (Object entry : entries()) {
			final Uri registered = (Uri) field(entry, "uri");
			final ContentObserver registeredObserver = (ContentObserver) field(entry, "observer");
			final String registeredPath = registered.getPath() == null ? "" : registered.getPath();
			if (registeredObserver != observer && uri.getAuthority().equals(registered.getAuthority())
					&& registeredPath.startsWith(path + "/")) {
				registeredObserver.dispatchChange(false, uri);
			}
		}
	}

	private static List<?> entries() {
		return (List<?>) field(null, "contentObservers");
	}

	private static Object field(Object owner, String name) {
		try {
			final Field f = (owner == null ? ShadowContentResolver.class : owner.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
