/*
 * Starts the module as the hook framework would, under Robolectric (the Android host here):
 *   mvn -q test -Dtest=ModuleStart -Dpackages="com.android.systemui com.miui.fliphome"
 * Not one of the tests: its name keeps it out of the default run.
 */
package xposedhost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ModuleStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        String packages = System.getProperty("packages", "").trim();
        ModuleHost.start(getClass().getClassLoader(),
                packages.isEmpty() ? Arrays.asList() : Arrays.asList(packages.split("[\\s,]+")), System.out);
    }
}
