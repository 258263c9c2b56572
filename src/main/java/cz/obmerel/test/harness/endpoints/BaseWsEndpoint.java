/*
 * Gives a SOAP endpoint a single WsConnector built from an address, WSDL location and service name
 * at construction time. Every invoke call is passed on to that connector.
 */
package cz.obmerel.test.harness.endpoints;

import cz.obmerel.test.harness.connectors.WsConnector;

import java.net.URL;

import javax.xml.namespace.QName;

/**
 * Base class for easier extension when using SOAP Web Services
 */
public abstract class BaseWsEndpoint implements Endpoint {

    private final WsConnector connector;

    public BaseWsEndpoint(String address, URL wsdlUrl, QName serviceName) {
        this.connector = new WsConnector(address, wsdlUrl, serviceName);
    }

    public <RESP> RESP invoke(Object request, Class<RESP> responseClass) {
        return connector.invoke(request, responseClass);
    }
}
