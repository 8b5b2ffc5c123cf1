package com.df.cloud;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The program's start: the launcher the manifest names opens the member setting screen. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsMemberSetting() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        assertEquals(SettingActivity.class.getName(), launch.getComponent().getClassName());
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class, launch).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.et_name).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.et_code).getVisibility());
        assertNotNull(screen.findViewById(R.id.btn_save));
    }
}
