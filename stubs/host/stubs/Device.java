package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.telrinia.telrinia.classes.Utilities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import okhttp3.Dispatcher;

/**
 * The host's part, which a phone does for the app under Robolectric: the Play Store's billing
 * service behind bindService, the launcher, and time passing until the app's server calls have
 * come back.
 */
public class Device {

    /** Hands the billing service to the app's bindService calls, as the Play Store would. */
    public static void installBilling(IInAppBillingService.Stub billing) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
    }

    /** Starts the manifest's launcher activity, as a tap on the app's icon does. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException, InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(launcher, intent).setup();
        settle();
        return activity;
    }

    /** Waits until the app's server calls have come back and the main thread has run what they posted. */
    public static void settle() throws InterruptedException {
        Dispatcher calls = Utilities.okHttpClient.dispatcher();
        long end = System.currentTimeMillis() + 30000;
        do {
            while (calls.runningCallsCount() + calls.queuedCallsCount() > 0) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the app's server calls did not come back");
                }
                Thread.sleep(5);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } while (calls.runningCallsCount() + calls.queuedCallsCount() > 0);
    }

    /** The first view of the given class in a view tree. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
