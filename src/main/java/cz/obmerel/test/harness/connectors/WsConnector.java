/*
 * Sends a JAXB request object to a SOAP service and returns the response as the given class. The
 * Service is built once from the WSDL. Each call creates a new payload-mode Dispatch on the first
 * port the service lists, with a JAXB context for the request and response classes.
 */
package cz.obmerel.test.harness.connectors;

import cz.obmerel.test.harness.exception.HarnessException;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.JAXBIntrospector;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Dispatch;
import jakarta.xml.ws.Service;

import java.net.URL;

import javax.xml.namespace.QName;

/**
 * Calls a SOAP service with JAXB objects through a JAX-WS dispatch in payload mode, sent to the
 * given address whatever the WSDL names.
 */
public class WsConnector implements Connector {

    private final String address;
    private final Service service;

    public WsConnector(String address, URL wsdl, QName serviceName) {
        this.address = address;
        this.service = Service.create(wsdl, serviceName);
    }

    public <R> R invoke(Object request, Class<R> responseClass) {
        try {
            Dispatch<Object> dispatch = service.createDispatch(service.getPorts().next(),
                    JAXBContext.newInstance(request.getClass(), responseClass), Service.Mode.PAYLOAD);
            // Replaces the WSDL's address, so the call goes to the address given at construction.
            dispatch.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
            // JAXBIntrospector.getValue unwraps a JAXBElement to its value, so the cast also works
            // when the response type has no root-element annotation.
            return responseClass.cast(JAXBIntrospector.getValue(dispatch.invoke(request)));
        } catch (JAXBException e) {
            throw new HarnessException("Cannot bind " + request.getClass().getSimpleName() + " to XML", e);
        }
    }
}
