// Plain stand-in for Google Play services (common), used because that library is not on Maven Central.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /** A short notice of the stand-in's own; no third-party licence text is bundled. */
    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "This build uses a plain stand-in for Google Play services (Maps & GCM).\n"
                + "It bundles no third-party licence text.\n"
                + "Licence notices: <none>\n";
    }
}
