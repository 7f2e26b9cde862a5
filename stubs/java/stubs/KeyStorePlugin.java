package stubs;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/** Robolectric plugin: installs the AndroidKeyStore stand-in before the Application is created. */
public final class KeyStorePlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreStandIn.install();
    }
}
