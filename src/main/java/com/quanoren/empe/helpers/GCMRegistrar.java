/*
 * Obtains a push registration id on a background thread and stores it with TinyDB under
 * "registration_id". It keeps the application context, so the thread does not hold on to an
 * activity.
 */
package com.quanoren.empe.helpers;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMRegistrar {

    private static final String SENDER_ID = "000000000000";

    Context context;

    public GCMRegistrar(Context context) {
        this.context = context.getApplicationContext();
    }

    /* registers off the main thread and keeps the id in TinyDB */
    public void giveMeRegistrationId() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // register blocks on the network. On IOException the message is only logged
                    // and nothing is written.
                    String registrationId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                    new TinyDB(context).putString("registration_id", registrationId);
                } catch (IOException e) {
                    Logger.log(e.getMessage());
                }
            }
        }).start();
    }
}
