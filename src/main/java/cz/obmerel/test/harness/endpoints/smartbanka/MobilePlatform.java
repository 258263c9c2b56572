/*
 * Maps the textual mobile.platform setting, or another given config key, to one of three platform
 * constants. It compares the value with each constant's label without regard to case.
 */
package cz.obmerel.test.harness.endpoints.smartbanka;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.exception.HarnessException;

import java.util.Arrays;

public enum MobilePlatform {
	IOS("ios"),ANDROID("android"), IOS_SIMULATOR("ios simulator");

	private final String mobilePlatform;

	MobilePlatform(String mobilePlatform){
		this.mobilePlatform = mobilePlatform;
	}

	public String getMobilePlatform() {
		return mobilePlatform;
	}

	public static MobilePlatform getMobilePlatformFromConfig(final StoreAccessor store, final String configKey)
	{
		// A missing key yields null, which equalsIgnoreCase never matches, so it throws the same
		// HarnessException as an unknown label. For example, "IOS Simulator" resolves to
		// IOS_SIMULATOR.
		return Arrays.stream(MobilePlatform.values())
				.filter(mobile -> mobile.getMobilePlatform().equalsIgnoreCase(store.getConfig(configKey)))
				.findFirst()
				.orElseThrow(() -> new HarnessException("You need to define " + configKey + " in config file for working with mobile devices"));
	}
	public static MobilePlatform getMobilePlatformFromConfig(final StoreAccessor store)
	{
		return getMobilePlatformFromConfig(store, "mobile.platform");
	}

	public static Boolean isAndroid(StoreAccessor store)
	{
		return getMobilePlatformFromConfig(store).equals(MobilePlatform.ANDROID);
	}



}
