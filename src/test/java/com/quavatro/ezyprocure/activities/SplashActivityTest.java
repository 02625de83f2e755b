package com.quavatro.ezyprocure.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.quavatro.ezyprocure.R;
import com.quavatro.ezyprocure.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void withoutPlayServicesShowsErrorDialogAndNeverPolls() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A polling tick would show the error dialog again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AppPreferences preferences = new AppPreferences(splash, splash.getString(R.string.app_name));
        assertEquals("", preferences.getData("KEY_DEVICE_TOKEN"));
    }
}
