/*
 * Tests drive HwHbaoAssistService by handing its onAccessibilityEvent hand-built events under
 * Robolectric and checking only what it logs. Each boost is counted by the "Jlog" entries that
 * Jlog.perfEvent writes, and each Bastet call is recorded through a fake binder registered with
 * ShadowServiceManager. The screen the service inspects is a real in-process view tree holding one
 * text, so text searches on the event source run against it. Window-change events with a class
 * name come before the click or scroll they qualify.
 */
package com.huawei.lucky_money;

import static android.view.accessibility.AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
import static android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED;
import static android.view.accessibility.AccessibilityEvent.TYPE_VIEW_SCROLLED;
import static android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.huawei.android.bastet.IBastetManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HwHbaoAssistServiceTest {
    private static final String TAG = "[微信红包]";
    private static final String LAUNCHER = "com.tencent.mm.ui.LauncherUI";
    private static final String RECEIVE = "com.tencent.mm.plugin.luckymoney.ui.LuckyMoneyReceiveUI";
    /**
     * JUnit makes a new test instance per test method, so every test starts with a service that
     * has seen no events.
     */
    private final HwHbaoAssistService service = Robolectric.setupService(HwHbaoAssistService.class);
    /**
     * Filled by the fake IBastetManager as "action,arg1,arg2" strings, one per indicateAction
     * call.
     */
    private final List<String> bastetCalls = new ArrayList<>();

    private static boolean logged(String msg) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(msg));
    }

    /**
     * reduce keeps the right operand each time, so it yields the newest entry; get throws if
     * nothing has been logged.
     */
    private static ShadowLog.LogItem lastLog() {
        return ShadowLog.getLogs().stream().reduce((a, b) -> b).get();
    }

    /**
     * Jlog.perfEvent logs exactly one line under the "Jlog" tag per call, so this size equals the
     * number of perf events requested.
     */
    private static int boosts() {
        return ShadowLog.getLogsForTag("Jlog").size();
    }

    // The other app's screen, searchable by text.
    private static AccessibilityNodeInfo window(String text) {
        // Accessibility is switched on so that the view hierarchy produces accessibility node info
        // for the text view.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AccessibilityManager.class)).setEnabled(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView view = new TextView(activity);
        view.setText(text);
        activity.setContentView(view);
        View root = activity.getWindow().getDecorView();
        // The decor view is marked visible and the main looper drained so pending layout and
        // attach work runs before the node is taken.
        root.getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        AccessibilityNodeInfo node = root.createAccessibilityNodeInfo();
        // Lets searches on this node walk the view tree in this process instead of going through
        // an accessibility connection.
        node.setQueryFromAppProcessEnabled(root, true);
        return node;
    }

    private static AccessibilityEvent event(int type, String className, AccessibilityNodeInfo source) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setClassName(className);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(source);
        return event;
    }

    private void send(AccessibilityEvent... events) {
        for (AccessibilityEvent event : events) {
            service.onAccessibilityEvent(event);
        }
    }

    private static void clickInNewWindow(String className) {
        // A fresh service makes each click depend only on the one window change sent just before
        // it.
        HwHbaoAssistService fresh = Robolectric.setupService(HwHbaoAssistService.class);
        AccessibilityNodeInfo node = window("open");
        fresh.onAccessibilityEvent(event(TYPE_WINDOW_STATE_CHANGED, className, node));
        fresh.onAccessibilityEvent(event(TYPE_VIEW_CLICKED, null, node));
    }

    @Test
    public void declaredServiceConnectsAndBoostsOncePerTaggedNotificationItem() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA).get(0);
        assertEquals(HwHbaoAssistService.class.getName(), found.serviceInfo.name);
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", found.serviceInfo.permission);
        AccessibilityServiceInfo info = new AccessibilityServiceInfo(found, app);
        // The manifest's service metadata must subscribe to exactly these four event types; the
        // test later sends a fifth type to see it is still handled.
        assertEquals(TYPE_VIEW_CLICKED | TYPE_WINDOW_STATE_CHANGED | TYPE_NOTIFICATION_STATE_CHANGED | TYPE_VIEW_SCROLLED,
                info.eventTypes);
        assertEquals(AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT, info.getCapabilities());

        service.onServiceConnected();
        assertTrue(logged("Service connected"));
        AccessibilityEvent event = AccessibilityEvent.obtain(TYPE_NOTIFICATION_STATE_CHANGED);
        // Only the first item lacks a bracketed tag; the test expects two perf events for these
        // three items.
        event.getText().addAll(List.of("Bob: hi", "Alice: " + TAG, "Carol: [QQ红包]"));
        send(event);
        assertTrue(logged("Notification content: Bob: hi"));
        assertTrue(logged("Start Boost with PerfHub"));
        assertTrue(logged("request perfhub success!"));
        assertEquals(2, boosts());

        // A focus event is not among the subscribed types, yet the service still logs it with the
        // "Rcv event" prefix.
        send(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED));
        assertTrue(lastLog().msg.startsWith("Rcv event: EventType: TYPE_VIEW_FOCUSED"));
        assertFalse(service.onUnbind(intent));
        assertTrue(logged("Service unbind"));
    }

    @Test
    public void chatListClickBoostsOnlyWhenItsWindowHoldsTag() {
        AccessibilityNodeInfo plain = window("hello");
        AccessibilityNodeInfo chats = window(TAG);
        // Without a prior window change the click is logged with its window id.
        send(event(TYPE_VIEW_CLICKED, null, plain));
        assertTrue(logged("View clicked on winid " + plain.getWindowId()));
        // The launcher window here holds no tag text, so the click is logged but gives no boost.
        send(event(TYPE_WINDOW_STATE_CHANGED, LAUNCHER, plain), event(TYPE_VIEW_CLICKED, null, plain));
        assertTrue(logged("LauncherUI clicked"));
        assertEquals(0, boosts());
        send(event(TYPE_WINDOW_STATE_CHANGED, LAUNCHER, chats), event(TYPE_VIEW_CLICKED, null, chats));
        assertEquals(1, boosts());
    }

    @Test
    public void clickInReceiveOrSplashWindowCallsBastetIfRegistered() {
        // With the service reported absent, the last log is the boost start and no binder call
        // follows.
        ShadowServiceManager.setServiceAvailability("BastetService", false);
        clickInNewWindow(RECEIVE);
        assertEquals("Start Boost with Bastet", lastLog().msg);

        ShadowServiceManager.setServiceAvailability("BastetService", true);
        ShadowServiceManager.addBinderService("BastetService", IBastetManager.class, new IBastetManager() {
            @Override
            public int indicateAction(int action, int arg1, int arg2) throws RemoteException {
                // ArrayList.add always returns true, so the first two calls return 0 and the third
                // call, with size 3, throws.
                if (bastetCalls.add(action + "," + arg1 + "," + arg2) && bastetCalls.size() > 2) {
                    throw new RemoteException();
                }
                return 0;
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        });
        clickInNewWindow(RECEIVE);
        clickInNewWindow("com.tencent.mobileqq.activity.SplashActivity");
        assertTrue(logged("QQ SplashActivity clicked"));
        // Both clicks, one in the receive window and one in the splash activity, pass action 0,
        // arg1 100, arg2 0.
        assertEquals(List.of("0,100,0", "0,100,0"), bastetCalls);
        assertTrue(logged("calling BastetService success!"));
        clickInNewWindow(RECEIVE); // the third call fails
        assertEquals("Failed calling BastetService", lastLog().msg);
        // The failed binder call is logged at error level.
        assertEquals(Log.ERROR, lastLog().type);
    }

    @Test
    public void scrollToLastChatListItemWithTagBoosts() {
        AccessibilityNodeInfo chats = window(TAG);
        AccessibilityEvent scroll = event(TYPE_VIEW_SCROLLED, null, chats);
        // With 20 items the last index is 19, so a scroll ending at 18 does not reach the end of
        // the list.
        scroll.setItemCount(20);
        scroll.setToIndex(18);
        send(event(TYPE_WINDOW_STATE_CHANGED, LAUNCHER, chats), scroll);
        assertEquals(0, boosts());
        // Reaching index 19 reuses the same event and makes exactly one boost.
        scroll.setToIndex(19);
        send(scroll);
        assertEquals(1, boosts());
    }

    @Test
    public void belowApi23BoostsOnlyLogThatTheyAreNotSupported() {
        // Robolectric lets the static SDK_INT be overwritten, so both boost paths see API level 22
        // and only log that they are unsupported.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        AccessibilityEvent event = AccessibilityEvent.obtain(TYPE_NOTIFICATION_STATE_CHANGED);
        event.getText().add(TAG);
        send(event);
        clickInNewWindow(RECEIVE);
        assertEquals(0, boosts());
        assertTrue(logged("Current Phone Version(22) not support for PerfHub!"));
        assertTrue(logged("Current Phone Version(22) not support for Bastet!"));
    }
}
