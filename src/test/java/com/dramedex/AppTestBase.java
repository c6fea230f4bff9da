package com.dramedex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.dramedex.device.DspDeviceManager;
import com.dramedex.device.DspPresetManager;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests. App classes are not instrumented, so the singletons outlive a test while the
 * files and preferences they were read from don't: each test starts from a fresh app state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetAppState() throws Exception {
        for (Class<?> singleton : new Class<?>[] {DspPresetManager.class, DspDeviceManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // FileProvider keeps the roots of its authority, which lie in an earlier test's files dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ApplicationContext.getInstance().setContext(RuntimeEnvironment.getApplication());
        DspControl.getInstance().setBleService(null);
    }

    /** Runs what is posted to the main looper: broadcasts, service binding, the stand-in's answers. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
