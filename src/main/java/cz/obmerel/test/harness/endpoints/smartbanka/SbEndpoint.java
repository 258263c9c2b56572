/*
 * Builds an Appium mobile connector for the platform named in configuration and hands its
 * construction to MobileEndpoint as a supplier. The constructor only captures a lambda. Platform
 * detection and the appium.* config lookups therefore happen when that supplier is invoked, as
 * connect() does. prepareConnector picks the Android or iOS settings according to MobilePlatform,
 * and loadConfig turns any missing key into an IllegalStateException that names the key.
 */
package cz.obmerel.test.harness.endpoints.smartbanka;

import cz.obmerel.test.harness.connectors.mobile.AppiumMobileConnector;
import cz.obmerel.test.harness.connectors.mobile.UnsupportedPlatformException;
import cz.obmerel.test.harness.connectors.mobile.android.AndroidConnector;
import cz.obmerel.test.harness.connectors.mobile.ios.IosConnector;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.MobileEndpoint;

import java.util.Optional;

import org.openqa.selenium.By;

public class SbEndpoint extends MobileEndpoint<AppiumMobileConnector>
{
    public SbEndpoint(final StoreAccessor store)
    {
        super(() -> prepareConnector(store));
    }

    private static AppiumMobileConnector prepareConnector(final StoreAccessor store)
    {
        // An absent or unrecognised mobile.platform value throws HarnessException here, before any
        // appium key is read.
        final MobilePlatform mobilePlatform = MobilePlatform.getMobilePlatformFromConfig(store, "mobile.platform");
        switch (mobilePlatform) {
            case ANDROID:
                return new AndroidConnector(
                        By::id,
                        store,
                        loadConfig(store, "appium.android.host"),
                        loadConfig(store, "appium.android.device"),
                        loadConfig(store, "appium.android.udid"),
                        loadConfig(store, "appium.android.package"),
                        loadConfig(store, "appium.android.path")
                );
            case IOS:
                return new IosConnector(
                        By::id,
                        store,
                        loadConfig(store, "appium.ios.host"),
                        loadConfig(store, "appium.ios.device"),
                        loadConfig(store, "appium.ios.udid"),
                        loadConfig(store, "appium.ios.bundleid"),
                        loadConfig(store, "appium.ios.path")
                );
            // The simulator reuses the iOS host, device, bundle id and path keys but passes null
            // for the udid, so appium.ios.udid need not be configured.
            case IOS_SIMULATOR:
                return new IosConnector(
                        By::id,
                        store,
                        loadConfig(store, "appium.ios.host"),
                        loadConfig(store, "appium.ios.device"),
                        null,
                        loadConfig(store, "appium.ios.bundleid"),
                        loadConfig(store, "appium.ios.path")
                );
            // All three MobilePlatform constants are handled above, so this branch cannot be
            // reached with the current set of constants.
            default:
                throw new UnsupportedPlatformException("This platform is unsupported");
        }
    }

    private static String loadConfig(final StoreAccessor store, final String configKey)
    {
        return Optional.ofNullable(store.getConfig(configKey))
                       .orElseThrow(() -> new IllegalStateException(
                               "You need to configure " + configKey + " to work with mobile device"));
    }

    public void connect()
    {
        connector.get();
    }
}
