/*
 * Builds a web-service endpoint from three fixed values: the service address, a WSDL found on the
 * classpath and the qualified service name, all handed to BaseWsEndpoint.
 */
package cz.obmerel.test.harness.endpoints.cebia;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.BaseWsEndpoint;

import java.net.URL;

import javax.xml.namespace.QName;

@Deprecated(since = "unmaintained since update to Java 17")
public class CebiaWsEndpoint extends BaseWsEndpoint {
    /**
     * URL of cebia api sandbox
     */
    private static final String CEBIA_ADDRESS = "https://app.cebia.com/IVATEST/Services/IvaServiceActual.svc";
    /**
     * WSDL url
     */

    private static final URL CEBIA_WSDL_URL = CebiaWsEndpoint.class.getClassLoader().getResource("ws/IvaServiceActual.wsdl");
    /**
     * Service name in WSDL
     */
    private static final QName CEBIA_SERVICE_NAME = new QName("http://schemas.cebia.com/iva/service/", "IvaService");

    public CebiaWsEndpoint(StoreAccessor store) {
        super(CEBIA_ADDRESS, CEBIA_WSDL_URL, CEBIA_SERVICE_NAME);
    }
}
