package cz.obmerel.test.harness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.obmerel.test.harness.annotations.TestCase;
import cz.obmerel.test.harness.annotations.TestScenario;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.BaseWsEndpoint;
import cz.obmerel.test.harness.support.ws.Builders;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.ws.Endpoint;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SoapTest {

    static final String NS = "urn:harness:greeting";
    private static Endpoint service;
    private static String address;

    @BeforeAll
    static void publish() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            address = "http://127.0.0.1:" + socket.getLocalPort() + "/greeting";
        }
        service = Endpoint.publish(address, new GreetingService());
    }

    @AfterAll
    static void stop() {
        service.stop();
    }

    @Test
    void requestObjectGetsTypedResponseAndFaultsFail() {
        Scenarios.run(SoapScenario.class, "core.properties", Map.of("core.system.value", address))
                .testEvents().assertStatistics(s -> s.succeeded(1).failed(0));
    }

    @XmlRootElement(name = "greet", namespace = NS)
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Greet {
        public String name;
    }

    @XmlRootElement(name = "greetResponse", namespace = NS)
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class GreetResponse {
        public String message;
    }

    @WebService(serviceName = "GreetingService", portName = "GreetingPort", targetNamespace = NS)
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    public static class GreetingService {
        @WebMethod
        @WebResult(name = "greetResponse", targetNamespace = NS)
        public GreetResponse greet(@WebParam(name = "greet", targetNamespace = NS) Greet greet) {
            if (greet.name == null || greet.name.isEmpty()) {
                throw new IllegalArgumentException("name is required");
            }
            GreetResponse response = new GreetResponse();
            response.message = "Hello " + greet.name;
            return response;
        }
    }

    /**
     * A user's SOAP endpoint: the service address from the config, its WSDL and service name.
     */
    public static class GreetingEndpoint extends BaseWsEndpoint {
        public GreetingEndpoint(StoreAccessor store) throws MalformedURLException {
            super(store.getConfig("core.fromSystem"), new URL(store.getConfig("core.fromSystem") + "?wsdl"), new QName(NS, "GreetingService"));
        }
    }

    static Greet greet(String name) {
        Greet greet = new Greet();
        greet.name = name;
        return greet;
    }
}

@TestScenario
class SoapScenario {
    @TestCase
    void callsTheService(ScenarioContext harness) {
        SoapTest.GreetResponse response = Builders.newWsBuilder(SoapTest.greet("Jana"), SoapTest.GreetResponse.class,
                SoapTest.GreetingEndpoint.class, harness).send();
        assertEquals("Hello Jana", response.message);
        assertEquals(response, harness.get(SoapTest.GreetResponse.class.getName()));
        assertEquals("Hello Eva", Builders.newWsBuilder(SoapTest.greet("Eva"), SoapTest.GreetResponse.class,
                SoapTest.GreetingEndpoint.class, harness).pollUntil(r -> r.message).isNotNull().message);

        SOAPFaultException fault = assertThrows(SOAPFaultException.class, () -> harness.getEndpoint(SoapTest.GreetingEndpoint.class)
                .invoke(SoapTest.greet(""), SoapTest.GreetResponse.class));
        assertTrue(fault.getMessage().contains("name is required"));
    }
}
