// Plain stand-in for Google's GCM client library (gcm.jar), used because that library is not on Maven Central.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Keeps the registration state in the SharedPreferences "com.google.android.gcm". register and
 * unregister only send the request to the push service; its answer arrives later as a
 * REGISTRATION intent handled by GCMBaseIntentService.
 */
public final class GCMRegistrar {
    static final String PREFERENCES = "com.google.android.gcm";
    static final String KEY_REG_ID = "regId";
    static final String KEY_ON_SERVER = "onServer";
    static final String GSF_PACKAGE = "com.google.android.gsf";

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender ids");
        }
        StringBuilder senders = new StringBuilder();
        for (String id : senderIds) {
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(id);
        }
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("sender", senders.toString());
        intent.putExtra("app", appPendingIntent(context));
        context.startService(intent);
    }

    public static void unregister(Context context) {
        Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", appPendingIntent(context));
        context.startService(intent);
    }

    /** The stored registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    /**
     * Stores regId (null or "" clears it) and returns the old id. A new id clears the on-server
     * mark; clearing keeps it, so that the unregistration can still be sent to the app server.
     */
    public static String setRegistrationId(Context context, String regId) {
        String old = getRegistrationId(context);
        SharedPreferences.Editor edit = prefs(context).edit().putString(KEY_REG_ID, regId == null ? "" : regId);
        if (regId != null && regId.length() > 0) {
            edit.putBoolean(KEY_ON_SERVER, false);
        }
        edit.commit();
        return old;
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }

    private static PendingIntent appPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
