/*
 * Runs the REST scenario classes below through the test kit against one shared loopback
 * RestTestServer, then checks how many of their cases passed or failed and with which messages.
 * startServer must run first, because run reads server.url() to point each endpoint's URL key at a
 * /to-name/ prefix of its own. The scenarios then read the same server's received list to see what
 * went over the wire. The nested Item, Counter, NewItem and Created classes are the payload and
 * response shapes that the typed request interfaces map onto.
 */
package cz.obmerel.test.harness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.platform.testkit.engine.EventConditions.event;
import static org.junit.platform.testkit.engine.EventConditions.finishedWithFailure;
import static org.junit.platform.testkit.engine.EventConditions.test;
import static org.junit.platform.testkit.engine.TestExecutionResultConditions.message;

import com.fasterxml.jackson.databind.JsonNode;

import cz.obmerel.test.harness.annotations.TestCase;
import cz.obmerel.test.harness.annotations.TestScenario;
import cz.obmerel.test.harness.connectors.rest.ExtendedRestConnector;
import cz.obmerel.test.harness.connectors.rest.SimpleRestConnector;
import cz.obmerel.test.harness.connectors.wso2.TokenRenewalResponseHandler;
import cz.obmerel.test.harness.connectors.wso2.Wso2ConnectorServlet;
import cz.obmerel.test.harness.endpoints.RestEndpoint;
import cz.obmerel.test.harness.endpoints.aresapi.AresApiEndpoint;
import cz.obmerel.test.harness.endpoints.autoapi.AutoApiEndpoint;
import cz.obmerel.test.harness.endpoints.autoapi.PSmartAutoEndpoint;
import cz.obmerel.test.harness.endpoints.cagw.CaGwEndpoint;
import cz.obmerel.test.harness.endpoints.openapi.OpenApiEndpoint;
import cz.obmerel.test.harness.endpoints.openapica.OpenApiCaEndpoint;
import cz.obmerel.test.harness.endpoints.sales_force.SalesForceApiEndpoint;
import cz.obmerel.test.harness.endpoints.szrmockapi.SzrMockApiEndpoint;
import cz.obmerel.test.harness.endpoints.wso2.MockServerEndpoint;
import cz.obmerel.test.harness.endpoints.wso2.Wso2GatewayEndpoint;
import cz.obmerel.test.harness.endpoints.xyzmo.XyzmoEndpoint;
import cz.obmerel.test.harness.support.rest.Builders;
import cz.obmerel.test.harness.support.rest.Get;
import cz.obmerel.test.harness.support.rest.Header;
import cz.obmerel.test.harness.support.rest.PathParam;
import cz.obmerel.test.harness.support.rest.Post;
import cz.obmerel.test.harness.support.rest.RawRestRequest;
import cz.obmerel.test.harness.support.rest.RestRequest;
import cz.obmerel.test.harness.support.util.Template;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.MediaType;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.platform.testkit.engine.EngineExecutionResults;

class RestTest {

    /**
     * Shared by every test here, and read by the scenarios as RestTest.server; its received list
     * is never cleared between tests, so scenarios look for their own entries with containsAll,
     * anyMatch or the last element.
     */
    static RestTestServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new RestTestServer();
    }

    @AfterAll
    static void stopServer() {
        // Stops the HttpServer without waiting for exchanges still in progress.
        server.close();
    }

    /**
     * Each endpoint's URL key points at a prefix of its own on the test server, /to-name/.
     */
    static EngineExecutionResults run(Class<?> scenario, String performance, String remote, String relay) {
        Map<String, String> properties = new HashMap<>(Map.of("rest.test.performance", performance, "rest.test.remote", remote, "rest.test.relay", relay));
        Stream.of("ares-api", "auto-api", "psmartauto", "cagw", "sales-force", "szr-mock-api", "mockserver", "openapi", "openapica", "wso2")
                .forEach(name -> properties.put("rest.test.url." + name, server.url() + "to-" + name + "/"));
        return Scenarios.run(scenario, "rest.properties", properties);
    }

    static EngineExecutionResults run(Class<?> scenario) {
        // The defaults are performance reporting off, no remote relay and an empty relay URL.
        return run(scenario, "false", "false", "");
    }

    @Test
    void connectorsSendEveryMethodWithHeadersAndHandlers() {
        // RestConnectorScenario has a single case, so exactly one success is expected.
        run(RestConnectorScenario.class).testEvents().assertStatistics(s -> s.succeeded(1).failed(0));
    }

    @Test
    void rawRequestsBuildSendAssertAndSave() {
        // These are the three cases of RawRequestScenario: jsonRequests, pathParamsOnEveryMethod
        // and xmlRequests.
        run(RawRequestScenario.class).testEvents().assertStatistics(s -> s.succeeded(3).failed(0));
    }

    @Test
    void typedRequestsSendMapStoreAndPoll() {
        run(TypedRequestScenario.class).testEvents().assertStatistics(s -> s.succeeded(3).failed(0));
    }

    @Test
    void productEndpointsAreJoinedByTheirUrlKeys() {
        run(ProductEndpointsScenario.class).testEvents().assertStatistics(s -> s.succeeded(1).failed(0));
    }

    @Test
    void restFailuresReachTheTest() {
        EngineExecutionResults results = run(FailingRestScenario.class);
        // Each of the four cases must fail exactly once with its own message: a 404 for the
        // unrouted "nothing" path, a missing JSON path, a poll that gives up after maxRetries 3 at
        // a 10 ms delay, and counter JSON mapped onto Item.
        results.testEvents().assertThatEvents()
                .haveExactly(1, event(test("assertsStatus"), finishedWithFailure(message(m -> m.contains("expected: <200> but was: <404>")))))
                .haveExactly(1, event(test("assertsMissingField"), finishedWithFailure(message("Expected path is missing: missing"))))
                .haveExactly(1, event(test("pollNeverMatches"), finishedWithFailure(message(m -> m.contains("Poll failed. Tried 3 time(s) with delay 10")))))
                .haveExactly(1, event(test("openApiBodyOfAnotherShape"), finishedWithFailure(message(m -> m.startsWith("HTTP GET response looks different than expected: {\"count\":")))));
    }

    @Test
    void wso2GatewayRenewsTokenOnceAndWritesPerformanceReport() throws Exception {
        // The report name is relative to the working directory; deleting it first stops a file
        // left by an earlier run from passing the checks.
        Path report = Path.of("wso2-performance-report.jtl");
        Files.deleteIfExists(report);
        run(Wso2Scenario.class, "true", "false", "").testEvents().assertStatistics(s -> s.succeeded(1).failed(0));
        List<String> lines = Files.readAllLines(report);
        Files.delete(report);
        // The report must be a complete XML document: its first line is the XML declaration and
        // its last line closes testResults.
        assertTrue(lines.get(0).startsWith("<?xml") && lines.get(lines.size() - 1).equals("</testResults>"));
        // Wso2Scenario calls "secure" three times (two GETs and one postExtended), so three
        // samples are expected. The server sees more requests than that, because a token renewal
        // resends the call. The joined lines are the failure message, so the whole report is shown
        // when the count is wrong.
        assertEquals(3, lines.stream().filter(l -> l.contains("lb=\"secure\"")).count(), String.join("\n", lines));
    }

    @Test
    void wso2RelayServletForwardsToTheGateway() throws Exception {
        // The servlet runs on the grid hub with a config of its own
        Path hubConfig = Files.writeString(Files.createTempFile("hub", ".properties"), "endpoints.wso2.url=" + server.url() + "to-hub/");
        // The property is set only around the constructor and cleared right after, so the servlet
        // must read its hub config while it is being built, and later tests do not see the
        // property.
        System.setProperty("config", hubConfig.toString());
        Wso2ConnectorServlet servlet = new Wso2ConnectorServlet();
        System.clearProperty("config");
        // Port 0 lets Jetty take a free port; jetty.getURI() later gives the actual address as the
        // relay URL.
        Server jetty = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        // The servlet is mounted under /grid/admin/Wso2ConnectorServlet/, and every sub-path goes
        // to it.
        context.addServlet(new ServletHolder(servlet), "/grid/admin/Wso2ConnectorServlet/*");
        jetty.setHandler(context);
        jetty.start();
        try {
            // With remote on and the relay set to Jetty, gateway calls pass through the servlet;
            // Wso2RelayScenario checks that they reach /to-hub/ from the hub config, not
            // /to-wso2/.
            run(Wso2RelayScenario.class, "false", "true", jetty.getURI().toString())
                    .testEvents().assertStatistics(s -> s.succeeded(1).failed(0));
        } finally {
            // Runs even when the statistics check throws, so the Jetty port is always released.
            jetty.stop();
        }
    }

    /**
     * Filled from the server's reply to GET items/{id}: id is the path segment as text, query is
     * the raw query string (e.g. "q=z"), and token is the X-Token header or empty.
     */
    public static class Item {
        public String id;
        public String query;
        public String token;
    }

    /**
     * Mapped from /counter, whose count goes up by one on every request to the server.
     */
    public static class Counter {
        public int count;
    }

    /**
     * The JSON body of CreateItemRequest; its fields come from the builder's name and amount
     * calls.
     */
    public static class NewItem {
        public String name;
        public int amount;
    }

    /**
     * The reply to POST items: token echoes X-Token, and received is the JSON payload echoed back
     * and read as a NewItem.
     */
    public static class Created {
        public String id;
        public String token;
        public String contentType;
        public NewItem received;
    }
}

@Get("items/{id}")
interface ItemRequest extends RestRequest<ItemRequest, Object, RestTest.Item> {
    @PathParam("id")
    ItemRequest id(int id);

    @Header("X-Token")
    ItemRequest token(String token);

    ItemRequest q(String q);
}

@Post("items")
interface CreateItemRequest extends RestRequest<CreateItemRequest, RestTest.NewItem, RestTest.Created> {
    CreateItemRequest name(String name);

    CreateItemRequest amount(int amount);

    /**
     * When no header is set by a builder call, X-Token is "default"; TypedRequestScenario sees it
     * back as created.token.
     */
    default Map<String, Object> defaultHeaders() {
        return Map.of("X-Token", "default");
    }
}

@Get("counter")
interface CounterRequest extends RestRequest<CounterRequest, Object, RestTest.Counter> {
}

@TestScenario
class RestConnectorScenario {
    @TestCase
    void sendsEveryMethod(ScenarioContext harness) throws Exception {
        // The connector's base URL is the ares-api endpoint URL, so requests are recorded under
        // /to-ares-api/.
        SimpleRestConnector connector = new SimpleRestConnector(harness.getConfig("endpoints.ares-api.url"), "TestLogger");
        AtomicInteger handled = new AtomicInteger();
        // The handler counts each response and returns it unchanged; get, post, delete and patch
        // make four calls before the check on handled.
        connector.registerResponseHandler((invocation, response) -> {
            handled.incrementAndGet();
            return response;
        });
        GenericType<JsonNode> json = new GenericType<>(JsonNode.class);

        // The query map becomes "?q=x" and the header becomes X-Token, both echoed back by the
        // server as query and token.
        Pair<Integer, JsonNode> got = connector.get("items/3", Map.of("q", "x"), json, Map.of("X-Token", "t"));
        assertEquals(200, got.getLeft());
        assertEquals("q=x", got.getRight().get("query").asText());
        assertEquals("t", got.getRight().get("token").asText());
        assertEquals(201, connector.post("items", Entity.json(Map.of("a", 1)), json, Map.of()).getLeft());
        assertEquals("3", connector.delete("items/3", Map.of(), json, Map.of()).getRight().get("deleted").asText());
        // The server echoes the PATCH body under "received", so /received/a is the 2 sent.
        assertEquals(2, connector.patch("items/3", Entity.json(Map.of("a", 2)), json, Map.of()).getRight().at("/received/a").asInt());
        assertEquals(4, handled.get());

        // The server answers /upload with multipart true when the Content-Type is
        // multipart/form-data, and with file true when the body contains PDF_TEXT.
        File file = Files.writeString(Files.createTempFile("upload", ".pdf"), RestTestServer.PDF_TEXT).toFile();
        FormDataMultiPart multiPart = new FormDataMultiPart();
        multiPart.bodyPart(new FileDataBodyPart("file", file));
        JsonNode upload = connector.post("upload", Entity.entity(multiPart, multiPart.getMediaType()), json, Map.of()).getRight();
        assertTrue(upload.get("multipart").asBoolean() && upload.get("file").asBoolean());

        ExtendedRestConnector extended = new ExtendedRestConnector(harness.getConfig("endpoints.ares-api.url"), "TestLogger");
        // No Authorization header is sent, so /secure answers 401, yet the activityId header is
        // still set on that reply and must be returned.
        assertEquals(List.of("activity-1"), extended.postExtended("secure", Entity.json("{}"), String.class, Map.of())
                .getRight().getResponseHeaders().get("activityId"));
        connector.close();
    }
}

@TestScenario
class RawRequestScenario {
    @TestCase
    void jsonRequests(ScenarioContext harness) throws Exception {
        RestEndpoint endpoint = harness.getEndpoint(AresApiEndpoint.class);
        // Sends GET /to-ares-api/items/9?q=y with X-Token raw; the server echoes id "9" and token
        // "raw" and has no "missing" field.
        RawRestRequest.Response response = RawRestRequest.jsonBuilder(endpoint)
                .withPath("items/{id}")
                .withPathParam("id", 9)
                .withParam("q", "y")
                .withHeader("X-Token", "raw")
                .get()
                .andAssertStatus(200)
                .andAssertFieldValue("id", "9")
                .andAssertPresent("token")
                .andAssertNotPresent("missing");
        // Round-trips the extracted id through the harness store under the key itemId.
        harness.store("itemId", response.extract("id").asText());
        assertEquals("9", harness.get("itemId"));

        // setQuoted puts "pen" in quotes into the template, addField adds amount 3, and
        // appendToArray adds "blue" to tags; the server echoes the whole JSON body under received.
        RawRestRequest.jsonBuilder(endpoint)
                .withPath("items")
                .withPayloadFromTemplate(new Template("{\"name\": <name>, \"tags\": []}").setQuoted("name", "pen"))
                .addField("amount", 3)
                .appendToArray("tags", "blue")
                .post()
                .andAssertStatus(201)
                .andAssertFieldValue("received.name", "pen")
                .andAssertFieldValue("received.amount", "3")
                .andAssertFieldValue("received.tags[0]", "blue");

        // /file returns doc.content as a data URL holding base64 PDF_TEXT; the saved file must
        // contain PDF_TEXT alone, so the data-URL prefix must not end up in it.
        RawRestRequest.jsonBuilder(endpoint).withPath("file").get().saveBase64FieldAsFile("doc.content");
        try (var files = Files.list(Path.of(harness.getConfig("harness.downloads.path")))) {
            // The saved file is found by its name prefix, TEST_SHORT_ID plus "-"; orElseThrow
            // fails the case when no such file was written.
            Path saved = files.filter(p -> p.getFileName().toString().startsWith(harness.get("TEST_SHORT_ID") + "-")).findFirst().orElseThrow();
            assertEquals(RestTestServer.PDF_TEXT, Files.readString(saved, StandardCharsets.UTF_8));
        }
    }

    @TestCase
    void pathParamsOnEveryMethod(ScenarioContext harness) {
        RestEndpoint endpoint = harness.getEndpoint(AresApiEndpoint.class);
        RawRestRequest.jsonBuilder(endpoint).withPath("items/{id}").withPathParam("id", "42").withPayload("{\"name\":\"pen\"}").post().andAssertStatus(201);
        RawRestRequest.jsonBuilder(harness.getEndpoint(OpenApiEndpoint.class)).withPath("items/{id}").withPathParam("id", "43").withPayload("{}").postExtended().andAssertStatus(201);
        // The server answers PATCH items/{id} with "patched" set to the path segment, so 44 proves
        // the parameter was substituted.
        RawRestRequest.jsonBuilder(endpoint).withPath("items/{id}").withPathParam("id", "44").withPayloadPatch("{}").patch().andAssertFieldValue("patched", "44");
        assertTrue(RestTest.server.received.containsAll(List.of("POST /to-ares-api/items/42 {\"name\":\"pen\"}", "POST /to-openapi/items/43 {}")));
    }

    @TestCase
    void xmlRequests(ScenarioContext harness) {
        // The server replies with application/xml, and its state is ACCEPTED only when the body
        // contains <state>NEW</state>; the field names here are element names.
        RawRestRequest.xmlBuilder(harness.getEndpoint(AresApiEndpoint.class))
                .withPath("xml")
                .withPayload("<order><state>NEW</state></order>")
                .post()
                .andAssertStatus(200)
                .andAssertFieldValue("id", "7")
                .andAssertFieldValue("state", "ACCEPTED");
    }
}

@TestScenario
class TypedRequestScenario {
    @TestCase
    void sendsAndStoresTypedResponses(ScenarioContext harness) {
        RestTest.Item item = Builders.newRestBuilder(ItemRequest.class, AresApiEndpoint.class, harness)
                .id(5).token("typed").q("z").send();
        assertEquals("5", item.id);
        assertEquals("typed", item.token);
        assertEquals("q=z", item.query);
        assertEquals(item, harness.get(RestTest.Item.class.getName()));

        RestTest.Created created = Builders.newRestBuilder(CreateItemRequest.class, AresApiEndpoint.class, harness)
                .name("pen").amount(2).send();
        assertEquals("pen", created.received.name);
        assertEquals(2, created.received.amount);
        assertEquals("default", created.token);
        // startsWith is used because the record ends with the body; the body must list name before
        // amount.
        assertTrue(RestTest.server.received.stream().anyMatch(r -> r.startsWith("POST /to-ares-api/items {\"name\":\"pen\",\"amount\":2}")));

        // a null argument is kept as the parameter's value
        Builders.newRestBuilder(CreateItemRequest.class, AresApiEndpoint.class, harness).name(null).amount(4).send();
        assertTrue(RestTest.server.received.stream().anyMatch(r -> r.startsWith("POST /to-ares-api/items {\"name\":null,\"amount\":4}")));
    }

    @TestCase
    void mapsOpenApiResponsesOntoTheirTypes(ScenarioContext harness) {
        // The OpenApi endpoint must map the same replies onto the same types as the ares-api
        // endpoint.
        RestTest.Item item = Builders.newRestBuilder(ItemRequest.class, OpenApiEndpoint.class, harness).id(6).token("open").send();
        assertEquals("6", item.id);
        assertEquals("open", item.token);
        assertEquals(3, Builders.newRestBuilder(CreateItemRequest.class, OpenApiEndpoint.class, harness).name("cup").amount(3).send().received.amount);
    }

    @TestCase
    void pollsUntilTheConditionHolds(ScenarioContext harness) {
        CounterRequest request = Builders.newRestBuilder(CounterRequest.class, AresApiEndpoint.class, harness);
        // The counter is shared with every earlier request, so start is read first. Each poll
        // raises the count, e.g. start 5 gives polls of 6, 7 and 8, and pollUntil returns the
        // Counter whose count is 8.
        int start = request.send().count;
        assertEquals(start + 3, request.pollUntil(c -> c.count).retryDelayMillis(10).isEqual(start + 3).count);
    }
}

@TestScenario
class ProductEndpointsScenario {
    @TestCase
    void eachEndpointReachesItsService(ScenarioContext harness) {
        // Xyzmo is built from the ares-api port instead of a URL key; its requests arrive without
        // a prefix and are recorded as "GET /items/1 ".
        Map<RestEndpoint, String> endpoints = Map.ofEntries(Map.entry(harness.getEndpoint(AresApiEndpoint.class), "/to-ares-api"),
                Map.entry(harness.getEndpoint(AutoApiEndpoint.class), "/to-auto-api"), Map.entry(harness.getEndpoint(PSmartAutoEndpoint.class), "/to-psmartauto"),
                Map.entry(harness.getEndpoint(CaGwEndpoint.class), "/to-cagw"), Map.entry(harness.getEndpoint(SalesForceApiEndpoint.class), "/to-sales-force"),
                Map.entry(harness.getEndpoint(SzrMockApiEndpoint.class), "/to-szr-mock-api"), Map.entry(harness.getEndpoint(MockServerEndpoint.class), "/to-mockserver"),
                Map.entry(harness.getEndpoint(OpenApiEndpoint.class), "/to-openapi"), Map.entry(harness.getEndpoint(OpenApiCaEndpoint.class), "/to-openapica"),
                Map.entry(harness.getEndpoint(Wso2GatewayEndpoint.class), "/to-wso2"),
                Map.entry(harness.getEndpoint(XyzmoEndpoint.class, URI.create(harness.getConfig("endpoints.ares-api.url")).getPort()), ""));
        endpoints.forEach((endpoint, prefix) -> {
            RawRestRequest.jsonBuilder(endpoint).withPath("items/1").get().andAssertStatus(200);
            // The latest entry must be this request: no query, and the trailing space marks an
            // empty body.
            assertEquals("GET " + prefix + "/items/1 ", RestTest.server.received.get(RestTest.server.received.size() - 1));
        });
    }
}

@TestScenario
class FailingRestScenario {
    @TestCase
    void assertsStatus(ScenarioContext harness) {
        // "nothing" has no route, so the server returns 404 and the status check fails.
        RawRestRequest.jsonBuilder(harness.getEndpoint(AresApiEndpoint.class)).withPath("nothing").get().andAssertStatus(200);
    }

    @TestCase
    void assertsMissingField(ScenarioContext harness) {
        // The reply to items/1 holds only id, query and token.
        RawRestRequest.jsonBuilder(harness.getEndpoint(AresApiEndpoint.class)).withPath("items/1").get().andAssertPresent("missing");
    }

    @TestCase
    void pollNeverMatches(ScenarioContext harness) {
        // Counts from the server are always positive, so -1 is never reached and the poll stops
        // after 3 tries.
        Builders.newRestBuilder(CounterRequest.class, AresApiEndpoint.class, harness)
                .pollUntil(c -> c.count).retryDelayMillis(10).maxRetries(3).isEqual(-1);
    }

    @TestCase
    void openApiBodyOfAnotherShape(ScenarioContext harness) {
        // The {"count":N} reply cannot be read as an Item, so the mapping fails.
        harness.getEndpoint(OpenApiEndpoint.class).get("counter", Map.of(), RestTest.Item.class, Map.of());
    }
}

@TestScenario
class Wso2Scenario {
    @TestCase
    void renewsTokenOnceAndReturnsHeaders(ScenarioContext harness) {
        Wso2GatewayEndpoint gateway = harness.getEndpoint(Wso2GatewayEndpoint.class);
        assertEquals("client-one-secret", gateway.getClientSecret("client.one"));
        AtomicInteger renewals = new AtomicInteger();
        // The supplier gives "fresh-token" only on its first call and "stale-token" after that;
        // the server accepts only "Bearer fresh-token".
        gateway.registerResponseHandler(new TokenRenewalResponseHandler(() -> renewals.incrementAndGet() == 1 ? "fresh-token" : "stale-token"));

        // The old token gets a 401, the handler renews it to fresh-token and resends, and the
        // resend gets 200.
        Pair<Integer, String> renewed = gateway.get("secure", Map.of(), String.class, Map.of("Authorization", "Bearer old"));
        assertEquals(200, renewed.getLeft());
        // the second renewal gives a token that is refused too: the 401 reaches the caller
        assertEquals(401, gateway.get("secure", Map.of(), String.class, Map.of("Authorization", "Bearer old")).getLeft());
        // Two renewals mean exactly one per refused call: the second GET did not keep renewing
        // after its stale token was refused.
        assertEquals(2, renewals.get());

        // With the accepted token, the server echoes the body under received and sets activityId.
        var response = gateway.postExtended("secure", Entity.entity("{\"a\":1}", MediaType.APPLICATION_JSON_TYPE), JsonNode.class,
                Map.of("Authorization", "Bearer fresh-token"));
        assertEquals(200, response.getLeft());
        assertEquals(1, response.getRight().getResponseBody().at("/received/a").asInt());
        assertEquals(List.of("activity-1"), response.getRight().getResponseHeaders().get("activityId"));

        // the measured call's own exception reaches the caller
        RuntimeException failure = assertThrows(RuntimeException.class, () -> gateway.get("counter", Map.of(), RestTest.Item.class, Map.of()));
        // String.valueOf keeps a null message from throwing, and the failure text shows the whole
        // exception.
        assertTrue(String.valueOf(failure.getMessage()).startsWith("Error during HTTP connection"), String.valueOf(failure));
    }
}

@TestScenario
class Wso2RelayScenario {
    @TestCase
    void callsTheGatewayThroughTheServlet(ScenarioContext harness) {
        Wso2GatewayEndpoint gateway = harness.getEndpoint(Wso2GatewayEndpoint.class);
        // The GET goes through the relay servlet and still comes back with the id echoed from the
        // path.
        assertEquals("4", RawRestRequest.jsonBuilder(gateway).withPath("items/4").withParam("q", "r").get().extract("id").asText());
        RawRestRequest.jsonBuilder(gateway).withPath("items").withPayload("{\"name\":\"relayed\"}").post()
                .andAssertStatus(201)
                .andAssertFieldValue("received.name", "relayed");
        RawRestRequest.jsonBuilder(gateway).withPath("items/5").delete().andAssertStatus(200).andAssertFieldValue("deleted", "5");
        RawRestRequest.jsonBuilder(gateway).withPath("items/6").withPayloadPatch("{\"a\":1}").patch().andAssertStatus(200).andAssertFieldValue("received.a", "1");
        // The hub config points at /to-hub/, so these entries show that each call was forwarded
        // there with its query and body.
        assertTrue(RestTest.server.received.containsAll(List.of("GET /to-hub/items/4?q=r ", "DELETE /to-hub/items/5 ", "PATCH /to-hub/items/6 {\"a\":1}")));
        // A 404 from the server must reach the caller through the relay unchanged.
        RawRestRequest.jsonBuilder(gateway).withPath("nothing").delete().andAssertStatus(404);
    }
}
