package com.quavatro.ezyprocure.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavatro.ezyprocure.Backend;
import com.quavatro.ezyprocure.R;
import com.quavatro.ezyprocure.utils.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EzyProcureMessagingServiceTest {

    @Rule
    public final Backend backend = new Backend();

    private final Context app = RuntimeEnvironment.getApplication();
    private final AppPreferences preferences = new AppPreferences(app, app.getString(R.string.app_name));

    @Test
    public void newTokenIsStoredAndRegistered() throws Exception {
        Robolectric.buildService(EzyProcureMessagingService.class).create().get().onNewToken("new-token");

        assertTrue(Backend.idleUntil(() -> preferences.getInt("PUSH_ID") == 1));
        assertEquals("new-token", preferences.getData("KEY_DEVICE_TOKEN"));
        assertEquals("{\"deviceToken\":\"new-token\",\"deviceType\":\"android\"}",
                backend.server.takeRequest().getBody().snapshot().utf8());
    }
}
