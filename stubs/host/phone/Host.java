/*
 * The host's part that Robolectric leaves out, standing in for the phone: installs the phone's
 * providers (PhoneProvider), an SMS service, the platform flag that lets LocalActivityManager
 * embed activities, and runs the services the app starts.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class Host {

    public static void install() throws Exception {
        for (String authority : new String[] {"com.android.contacts", "call_log", "icc"}) {
            Robolectric.setupContentProvider(PhoneProvider.class, authority);
        }
        // Every ISms call gives 1 for an int result, false for a boolean and null otherwise, so no
        // message is sent, unlike the platform's SMS service.
        ISms isms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (p, m, a) -> m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? (Object) false : null);
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", isms);
        Class<?> flags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
        Object off = Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[] {flags}, (o, m, a) -> false);
        Field f = com.android.sdksandbox.flags.Flags.class.getDeclaredField("FEATURE_FLAGS");
        f.setAccessible(true);
        f.set(null, off);
    }

    /**
     * Creates and starts each service the app has asked to start since the last call. The host
     * lists bound services there too; the app binds by action, and the host (bindRealServices)
     * runs those itself, so intents without a component are passed over.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }
}
