package eu.valtavik.mdo;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for the app's tests. The sandbox takes org.apache.http.* from httpclient, not
 * from android-all's stripped copies, and shares the hub stand-in's classes with the test, which
 * starts the stand-in once per JVM.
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
}
