package com.evtalia.qinglianhd.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void declaredExportedAndStarts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.evtalia.qinglianhd", context.getPackageName());
        ActivityInfo info = context.getPackageManager()
                .getActivityInfo(new ComponentName(context, WXEntryActivity.class), 0);
        assertTrue(info.exported);

        Activity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        assertNotNull(activity);
        assertTrue(!activity.isFinishing());
    }
}
