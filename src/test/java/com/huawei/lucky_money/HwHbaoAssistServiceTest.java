package com.huawei.lucky_money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HwHbaoAssistServiceTest {

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void notificationWithTagBoostsPerfHub() {
        Intent intent = new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage("com.huawei.lucky_money");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(intent, PackageManager.GET_META_DATA);
        assertEquals(HwHbaoAssistService.class.getName(), found.get(0).serviceInfo.name);

        HwHbaoAssistService service = Robolectric.setupService(HwHbaoAssistService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.getText().add("Alice: [微信红包] Best wishes");
        service.onAccessibilityEvent(event);

        assertTrue(logs("Performance").contains("Start Boost with PerfHub"));
        assertTrue(logs("Performance").contains("request perfhub success!"));
    }
}
