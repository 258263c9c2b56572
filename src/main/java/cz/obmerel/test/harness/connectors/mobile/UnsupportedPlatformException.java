/*
 * Assertion failure whose message either names the only platform a method supports or carries
 * custom text; because it is an Error, it passes through catch (Exception) blocks.
 */
package cz.obmerel.test.harness.connectors.mobile;

import cz.obmerel.test.harness.endpoints.smartbanka.MobilePlatform;

public class UnsupportedPlatformException extends AssertionError {
	public UnsupportedPlatformException(MobilePlatform platform) {
		super("Method is supported only for " + platform + ", please check your mobile platform or use another method");
	}

	public UnsupportedPlatformException(String message) {
		super(message);
	}
}
