package eu.valtavik.mdo;

import android.support.v4.content.FileProvider;

import eu.valtavik.mdo.database.MdoDatabaseHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for the app's tests. The sandbox takes org.apache.http.* from httpclient, not
 * from android-all's stripped copies, and shares the hub stand-in's classes with the test, which
 * starts the stand-in once per JVM. Each test starts as a new process of the app would, with a new
 * database helper and FileProvider paths (the sandbox keeps static fields from test to test), against
 * the stand-in's seeded state.
 */
public class MdoTestRunner extends RobolectricTestRunner {
    public MdoTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        hub.HubServer.ensureStarted();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("hub.")
                .build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return NewProcess.class;
    }

    public static class NewProcess extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            try {
                Field instance = MdoDatabaseHelper.class.getDeclaredField("instance_m");
                instance.setAccessible(true);
                instance.set(null, null);
                Field semaphore = MdoDatabaseHelper.class.getDeclaredField("semaphore_m");
                semaphore.setAccessible(true);
                semaphore.set(null, new Semaphore(1, true));
                Field paths = FileProvider.class.getDeclaredField("sCache");
                paths.setAccessible(true);
                ((Map<?, ?>) paths.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            hub.HubServer.ensureStarted().reset();
            super.beforeTest(method);
        }
    }
}
