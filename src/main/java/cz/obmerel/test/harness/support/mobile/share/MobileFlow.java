/*
 * Marker interface for the flow types that Builders turns into proxies.
 */
package cz.obmerel.test.harness.support.mobile.share;

import cz.obmerel.test.harness.support.web.Builder;

public interface MobileFlow<A extends MobileFlow> extends Builder {

}
