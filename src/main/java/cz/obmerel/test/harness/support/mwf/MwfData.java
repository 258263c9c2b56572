/*
 * Supplies a parameter map; collections of these become lists of maps.
 */
package cz.obmerel.test.harness.support.mwf;

import java.util.Map;

public interface MwfData {

    Map<String, Object> getParams();

}
