/*
 * Changes only which classes Robolectric's sandbox class loader instruments: the two listed
 * packages are loaded from the ordinary class path, so every test shares one copy of them instead
 * of a fresh sandbox copy per test.
 */
package jp.co.telvezo;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host. org.apache.http comes from httpclient 4.2.6 on the class path, not
 * from the few classes of that package inside android-all; the support-center stand-in lives
 * outside the sandbox, so one center serves every test.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // doNotAcquirePackage makes the sandbox loader hand these packages to its parent loader
        // instead of loading instrumented copies of its own.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquirePackage("supportcenter")
                .build();
    }
}
