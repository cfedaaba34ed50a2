// Plain stand-in for Google's GCM client library (gcm.jar), used because that library is not on Maven Central.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/** Turns the push service's REGISTRATION and RECEIVE intents into the on* callbacks. */
public abstract class GCMBaseIntentService extends IntentService {
    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        this.senderIds = senderIds == null ? new String[0] : senderIds.clone();
    }

    /** The constructor's sender ids; subclasses that pass none must override this. */
    protected String[] getSenderIds(Context context) {
        if (senderIds.length == 0) {
            throw new IllegalStateException("No sender ids given; override getSenderIds()");
        }
        return senderIds.clone();
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    /** Called for SERVICE_NOT_AVAILABLE; the stand-in does not retry whatever it returns. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            handleRegistration(intent);
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            if (!"deleted_messages".equals(intent.getStringExtra("message_type"))) {
                onMessage(this, intent);
            }
        }
    }

    private void handleRegistration(Intent intent) {
        String regId = intent.getStringExtra("registration_id");
        String unregistered = intent.getStringExtra("unregistered");
        String error = intent.getStringExtra("error");
        if (regId != null) {
            GCMRegistrar.setRegistrationId(this, regId);
            onRegistered(this, regId);
        } else if (unregistered != null) {
            String oldId = GCMRegistrar.setRegistrationId(this, "");
            onUnregistered(this, oldId);
        } else if (error != null) {
            if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                onRecoverableError(this, error);
            } else {
                onError(this, error);
            }
        }
    }
}
