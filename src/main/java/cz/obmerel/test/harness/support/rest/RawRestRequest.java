/*
 * Builds HTTP test requests through a chain of step interfaces, sends them through a RestEndpoint,
 * and checks the parsed response. Each factory picks a Jackson mapper (JSON or XML) and a function
 * that wraps the payload string into a JAX-RS entity. One Builder instance implements every step,
 * so each call changes its shared state and returns itself typed as the next step. Path, prefix,
 * headers, query and path params and payload are collected first. A no-argument send then stores
 * the status, the parsed body and, for postExtended(), the response headers, and the Response
 * methods read that stored state.
 */
package cz.obmerel.test.harness.support.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import cz.obmerel.test.harness.connectors.rest.ExtendedRestResponse;
import cz.obmerel.test.harness.constants.HarnessConfigConstants;
import cz.obmerel.test.harness.endpoints.RestEndpoint;
import cz.obmerel.test.harness.support.util.FileReader;
import cz.obmerel.test.harness.support.util.Template;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MultivaluedMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.javacrumbs.jsonunit.assertj.JsonAssert;
import net.javacrumbs.jsonunit.assertj.JsonAssertions;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Assertions;

/**
 * Allows full customization of test requests.
 */
@SuppressWarnings("unused")
public final class RawRestRequest {
    /**
     * Not instantiable; callers reach the Builder only through the static factories below.
     */
    private RawRestRequest() {
    }

    /**
     * The mapper does not fail on beans with no serializable properties. Its modules add
     * constructor-parameter names, Optional and java.time support. Entity::json marks the
     * POST/PATCH body as JSON.
     */
    public static Path jsonBuilder(RestEndpoint endpoint) {
        return new Builder(
                endpoint,
                new ObjectMapper()
                        .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                        .registerModules(new ParameterNamesModule(), new Jdk8Module(), new JavaTimeModule()),
                Entity::json);
    }

    /**
     * The XmlMapper is used for POJO payloads, field edits and response parsing, so responses are
     * read as XML trees.
     */
    public static Path xmlBuilder(RestEndpoint endpoint) {
        return new Builder(
                endpoint,
                new XmlMapper(),
                Entity::xml);
    }

    /**
     * Same as xmlBuilder, but the outgoing entity carries the caller's media type.
     */
    public static Path customXmlBuilder(RestEndpoint endpoint, String mediaType){
        return new Builder(
                endpoint,
                new XmlMapper(),
                payload -> Entity.entity(payload, mediaType));
    }

    /**
     * Same mapper setup as jsonBuilder, with the caller's media type on the outgoing entity.
     */
    public static Path customJsonBuilder(RestEndpoint endpoint, String mediaType){
        return new Builder(
                endpoint,
                new ObjectMapper()
                        .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                        .registerModules(new ParameterNamesModule(), new Jdk8Module(), new JavaTimeModule()),
                payload -> Entity.entity(payload, mediaType));
    }

    /**
     * A single mutable object serves as every step, so it belongs to one request and is not meant
     * to be shared between requests.
     */
    public static class Builder implements Path, Request, Json, Post, Get, Delete, Patch, Response {
        private final RestEndpoint endpoint;
        private final ObjectMapper jackson;
        /**
         * Wraps the payload string into the entity sent by POST and PATCH; GET and DELETE do not
         * use it.
         */
        private final Function<String, Entity<?>> type;
        /**
         * All three maps overwrite on a duplicate key, so the last value set for a name wins.
         */
        private final Map<String, Object> headers = new HashMap<>();
        private final Map<String, Object> params = new HashMap<>();
        private final Map<String, Object> pathParams = new HashMap<>();
        private String path;
        /**
         * Applied only when withPath runs, so a prefix must be set before the path.
         */
        private String pathPrefix = "";
        private String payload;
        /**
         * Stays null until a no-argument get, delete, post, postExtended or patch fills it; every
         * assertion method reads it.
         */
        private JsonNode response;
        private Integer status;
        /**
         * Only postExtended() assigns this; every other send leaves it null.
         */
        private MultivaluedMap<String, Object> responseHeaders;
        /**
         * Group 1 is the field name and group 2 the index, e.g. "items[2]" gives "items" and "2".
         */
        private static final Pattern ARRAY_NODE_PATTERN = Pattern.compile("(.*?)\\[([0-9]*?)\\]");

        private Builder(RestEndpoint endpoint,
                        ObjectMapper jackson, Function<String, Entity<?>> type) {

            this.endpoint = endpoint;
            this.jackson = jackson;
            this.type = type;
        }

        /**
         * Folds dot-separated segments over the tree with JsonNode.path, which yields a
         * MissingNode instead of null for absent keys or indexes, so lookups never throw on a
         * missing field. Empty segments are dropped, so a path with no segments returns the root.
         * Example: "data.items[1].id" becomes root.path("data").path("items").path(1).path("id").
         * The combiner only matters for parallel streams and is never used here.
         */
        private static JsonNode extractNode(String path, JsonNode rootNode) {
            return Arrays.stream(path.split("\\."))
                    .filter(StringUtils::isNotEmpty)
                    .reduce(
                            rootNode,
                            (r, p) -> {
                                Matcher matcher = ARRAY_NODE_PATTERN.matcher(p);
                                // find() handles only the first bracketed index in a segment;
                                // "a[0][1]" resolves as a[0].
                                if (matcher.find()) {
                                    return r.path(matcher.group(1)).path(Integer.valueOf(matcher.group(2)));
                                } else {
                                    return r.path(p);
                                }
                            },
                            (j1, j2) -> j1);
        }

        @Override
        public Request withPath(String path) {
            // The prefix is concatenated now, so later setPathPrefix calls do not change this
            // path.
            this.path = pathPrefix + path;
            return this;
        }

        @Override
        public Path setPathPrefix(String pathPrefix) {
            this.pathPrefix = pathPrefix;
            return this;
        }

        @Override
        public Post withPayload(String payload) {
            this.payload = payload;
            return this;
        }

        /**
         * Same storage as withPayload, but the returned Patch step offers only patch(), so field
         * edits are not reachable on this route.
         */
        @Override
        public Patch withPayloadPatch(String payload) {
            this.payload = payload;
            return this;
        }

        @Override
        public Post withPojoPayload(Object payload) {
            try {
                // Serializes with this builder's mapper, so a JSON builder produces JSON text and
                // an XML builder produces XML text.
                this.payload = jackson.writeValueAsString(payload);
                return this;
            } catch (JsonProcessingException e) {
                // Any serialization failure becomes an IllegalArgumentException that shows the
                // object's toString().
                throw new IllegalArgumentException("Failed to parse payload: " + (payload == null ? null : payload.toString()));
            }
        }

        @Override
        public Post withPayloadFromFile(String path) {
            // Replaces any earlier payload with the resource text as read by FileReader.
            payload = FileReader.readFileFromResources(path);
            return this;
        }

        @Override
        public Post withPayloadFromTemplate(Template template) {
            payload = template.render();
            return this;
        }

        @Override
        public Request withHeader(String key, Object value) {
            headers.put(key, value);
            return this;
        }

        @Override
        public Post addField(String fieldName, Object value) {
            // Passes a path with no segments, so the field is set on the payload root.
            return addField("", fieldName, value);
        }

        @Override
        public Post addField(String path, String fieldName, Object value) {
            // The node at the path must be an object: a missing node or an array fails the cast
            // with ClassCastException. An existing field with the same name is replaced.
            handleNode(path, node -> {
                JsonNode newNode = jackson.valueToTree(value);
                ((ObjectNode) node).set(fieldName, newNode);
            });
            return this;
        }

        @Override
        public Post appendToArray(String path, Object value) {
            // The node at the path must be an array; the value is added at its end.
            handleNode(path, node -> {
                JsonNode newNode = jackson.valueToTree(value);
                ((ArrayNode) node).add(newNode);
            });
            return this;
        }

        /**
         * Parses the current payload, edits the tree in place (extractNode returns live child
         * nodes, not copies), then writes the whole tree back as the new payload. A payload must
         * be set first, and each edit parses and reserializes the full text again.
         */
        private void handleNode(String path, Consumer<JsonNode> nodeHandler) {
            try {
                JsonNode rootNode = jackson.readTree(payload);
                nodeHandler.accept(extractNode(path, rootNode));
                // Reserializing changes the formatting of hand-written payloads but keeps their
                // content.
                payload = jackson.writeValueAsString(rootNode);
            } catch (IOException e) {
                // Parse and write failures become an IllegalStateException that shows the
                // offending payload.
                throw new IllegalStateException(String.format("Failed to parse payload: %s", payload), e);
            }
        }

        @Override
        public Request withParam(String name, Object value) {
            // Sent as query parameters on GET and DELETE; POST and PATCH do not pass them to the
            // endpoint.
            params.put(name, value);
            return this;
        }

        @Override
        public <RESP> RESP get(Class<RESP> responseType) {
            // Typed variants return only the body; the status is dropped and no stored state
            // changes, so Response assertions do not see this call.
            return doGet(responseType).getRight();
        }

        @Override
        public Response get() {
            // The body is fetched as a String and parsed with the builder's mapper, so the
            // assertions below can walk it as a tree.
            Pair<Integer, String> response = doGet(String.class);
            status = response.getLeft();
            this.response = parseResponse(response.getRight());
            return this;
        }

        private <RESP> Pair<Integer, RESP> doGet(Class<RESP> responseType) {
            // Every method substitutes the path params into the path before sending.
            return endpoint.get(resolvePathParams(path), this.params, responseType, this.headers);
        }

        @Override
        public Request withPathParam(String name, Object value) {
            this.pathParams.put(name, value);
            return this;
        }

        @Override
        public <RESP> RESP delete(Class<RESP> responseType) {
            return doDelete(responseType).getRight();
        }

        @Override
        public Response delete() {
            Pair<Integer, String> response = doDelete(String.class);
            status = response.getLeft();
            this.response = parseResponse(response.getRight());
            return this;
        }

        private <RESP> Pair<Integer, RESP> doDelete(Class<RESP> responseType) {
            return endpoint.delete(resolvePathParams(path), this.params, responseType, this.headers);
        }

        /**
         * Builds one replace function per path param, chains them with andThen and applies the
         * chain to the path. Example: pathParams {id=7} turns "/users/{id}/orders" into
         * "/users/7/orders". Placeholders with no param stay literal, and a null value becomes
         * "null". HashMap order decides the order of replacement, which only matters if a value
         * itself contains another placeholder.
         */
        private String resolvePathParams(String path) {
            return pathParams.entrySet().stream()
                    .map(e -> (Function<String, String>) s -> s.replace("{" + e.getKey() + "}", String.valueOf(e.getValue())))
                    .reduce(Function.identity(), Function::andThen)
                    .apply(path);
        }

        @Override
        public <RESP> RESP post(Class<RESP> responseType) {
            return doPost(responseType).getRight();
        }

        @Override
        public <RESP> ExtendedRestResponse<RESP> postExtended(Class<RESP> responseType) {
            // Returns the endpoint's ExtendedRestResponse without touching the stored status, body
            // or headers.
            return doExtendedPost(responseType).getRight();
        }

        @Override
        public Response post() {
            Pair<Integer, String> response = doPost(String.class);
            this.status = response.getLeft();
            this.response = parseResponse(response.getRight());
            return this;
        }

        @Override
        public Response postExtended() {
            // Keeps the response headers as well, which getHeader, assertHeaderPresent and the
            // activityId text in assertion messages rely on.
            Pair<Integer, ExtendedRestResponse<String>> response = doExtendedPost(String.class);
            this.status = response.getLeft();
            this.response = parseResponse(response.getRight().getResponseBody());
            this.responseHeaders = response.getRight().getResponseHeaders();
            return this;
        }

        private <RESP> Pair<Integer, RESP> doPost(Class<RESP> responseType) {
            // Path params are resolved and the payload is wrapped by the factory's entity
            // function; query params are not passed.
            return endpoint.post(resolvePathParams(path), type.apply(payload), responseType, this.headers,false);
        }

        private <RESP> Pair<Integer, ExtendedRestResponse<RESP>> doExtendedPost(Class<RESP> responseType) {
            return endpoint.postExtended(resolvePathParams(path), type.apply(payload), responseType, this.headers);
        }

        @Override
        public <RESP> RESP patch(Class<RESP> responseType) {
            return doPatch(responseType).getRight();
        }

        @Override
        public Response patch() {
            Pair<Integer, String> response = doPatch(String.class);
            status = response.getLeft();
            this.response = parseResponse(response.getRight());
            return this;
        }

        private <RESP> Pair<Integer, RESP> doPatch(Class<RESP> responseType) {
            return endpoint.patch(resolvePathParams(path), type.apply(payload), responseType, this.headers,false);
        }

        /**
         * Uses the builder's mapper, so an XML builder expects an XML response body.
         */
        private JsonNode parseResponse(String rawResponse) {
            try {
                return jackson.readTree(rawResponse);
            } catch (IOException e) {
                // Failures carry the raw body text, which makes non-JSON error pages visible in
                // test output.
                throw new IllegalArgumentException(String.format("Failed to parse response: %s", rawResponse), e);
            }
        }

        /**
         * Compares the expected string with asText() of the node at the path. Example: body
         * {"a":{"b":5}} and path "a.b" give "5". The message includes the request payload, the
         * response and, after postExtended(), the activityId header.
         */
        public Response andAssertFieldValue(String path, String value) {
            if (responseHeaders != null) {
                Assertions.assertEquals(value, extract(path).asText(), String.format("Input: '%s', \n Output: '%s' \n activityId -> %s", payload, response.toString(),responseHeaders.get("activityId")));
            } else {
                Assertions.assertEquals(value, extract(path).asText(), String.format("Input: '%s', \n Output: '%s'", payload, response.toString()));
            }
            return this;
        }

        @Override
        public Response andAssertPresent(String path) {
            JsonNode node = extract(path);
            // Only an absent path counts as missing; an explicit JSON null is a NullNode and
            // passes as present.
            if (node.isMissingNode()) {
                throw new AssertionError(String.format("Expected path is missing: %s", path));
            }
            return this;
        }

        @Override
        public Response andAssertNotPresent(String path) {
            JsonNode node = extract(path);
            if (!node.isMissingNode()) {
                throw new AssertionError(String.format("Unexpected path is present: %s, value: %s", path, node.asText()));
            }
            return this;
        }

        @Override
        public List<Object> getHeader(String header) {
            // Requires a prior postExtended(), the only call that assigns responseHeaders.
            if (!responseHeaders.containsKey(header)) {
                return null;
            }
            return responseHeaders.get(header);
        }

        @Override
        public Response assertHeaderPresent(String header) {
            if (!responseHeaders.containsKey(header)) {
                throw new AssertionError(String.format("Expected header is missing in response: %s", header));
            }
            return this;
        }

        @Override
        public Response andAssertStatus(int expected) {
            // A 204 response has no body to report, so its message shows only the input. A
            // no-argument send must come first, because status is unboxed for the comparison.
            if (status == 204 && responseHeaders == null) {
                Assertions.assertEquals(expected, status, String.format("Input: '%s'", payload));
                return this;
            } else if (status == 204) {
                Assertions.assertEquals(expected, status, String.format("Input: '%s', \n activityId -> %s", payload, responseHeaders.get("activityId")));
                return this;
            }
            if (responseHeaders != null) {
                Assertions.assertEquals(expected, status, String.format("Input: '%s', \n Output: '%s' \n activityId -> %s", payload, response.toString(),responseHeaders.get("activityId")));
            } else {
                Assertions.assertEquals(expected, status, String.format("Input: '%s', \n Output: '%s'", payload, response.toString()));
            }
            return this;
        }

        @Override
        public JsonNode extract(String path) {
            // Reads the body stored by the last no-argument send, using the same dot and [index]
            // syntax as field edits.
            return extractNode(path, response);
        }

        @Override
        public Integer getStatus() {
            return status;
        }

        @Override
        public String getPayload() {
            return payload;
        }

        @Override
        public Response saveBase64FieldAsFile(String field) {
            // The target directory comes from configuration, with "target/downloads" as the
            // default.
            String downloadsPath = endpoint.getStore().getConfig("harness.downloads.path", "target/downloads");
            try {
                // Expects a data URI such as "data:application/pdf;base64,<data>". The limit of 2
                // keeps any later commas inside the data part, and the text before the comma is
                // stripped down to the MIME type. If there is no comma, reading index 1 throws,
                // and the catch below reports it.
                String[] base64Text = extract(field).asText().split(",", 2);
                AllowedContentTypes type = AllowedContentTypes
                        .getByMimeType(base64Text[0].replace("data:", "").replace(";base64", ""));
                // The file name joins the test's short id, the current epoch milliseconds and the
                // extension mapped from the MIME type.
                String finalFileName = endpoint.getStore().get(HarnessConfigConstants.TEST_SHORT_ID) + "-" + System.currentTimeMillis() + "." + type.getExtension();
                File file = Paths.get(downloadsPath, finalFileName).toFile();
                // FileUtils creates any missing parent directories. Invalid Base64 throws
                // IllegalArgumentException, which neither catch handles.
                FileUtils.writeByteArrayToFile(file, Base64.getDecoder().decode(base64Text[1]));
            } catch (IndexOutOfBoundsException e) {
                throw new IllegalStateException("Unable to parse input Base64 text", e);
            } catch (IOException e) {
                throw new IllegalStateException("Unable to save downloaded file to " + downloadsPath, e);
            }
            return this;
        }

        @Override
        public <RESP> RESP mapResponseIntoObject(Class<RESP> responseObjectClass) {
            // Serializes the stored tree back to text and maps that into the requested type with
            // the builder's mapper.
            String responseString = response.toString();
            try {
                return jackson.readValue(responseString, responseObjectClass);
            } catch (IOException possiblyErrorResponse) {
                throw new AssertionError(String.format("HTTP POST response looks different than expected: %s",
                        responseString), possiblyErrorResponse);
            }
        }

        @Override
        public JsonAssert.ConfigurableJsonAssert andAssertWithAssertJ() {
            // Hands the stored tree to JsonUnit's AssertJ API for assertions richer than the
            // path-based ones above.
            return JsonAssertions.assertThatJson(this.response);
        }
    }

    /**
     * Sending step for GET, reached from Request.
     */
    public interface Get {
        Response get();

        <RESP> RESP get(Class<RESP> responseType);
    }

    public interface Delete {
        Response delete();

        <RESP> RESP delete(Class<RESP> responseType);
    }

    /**
     * Payload steps: each setter leads to Post, except withPayloadPatch, which leads to Patch.
     */
    public interface Json {
        Post withPayload(String payload);

        Patch withPayloadPatch(String payload);

        Post withPojoPayload(Object payload);

        Post withPayloadFromFile(String path);

        Post withPayloadFromTemplate(Template template);

        String getPayload();
    }

    /**
     * Reached after a payload is set. Field edits work on the current payload text, so they must
     * follow a payload setter.
     */
    public interface Post {
        Post addField(String path, String fieldName, Object value);

        Post addField(String fieldName, Object value);

        Post appendToArray(String path, Object value);

        Response post();

        Response postExtended();

        <RESP> RESP post(Class<RESP> responseType);

        <RESP> ExtendedRestResponse<RESP> postExtended(Class<RESP> responseType);
    }

    /**
     * Only reached through withPayloadPatch.
     */
    public interface Patch {
        Response patch();

        <RESP> RESP patch(Class<RESP> responseType);
    }

    /**
     * Reached from withPath. Headers and params must be added here, because Post and Patch do not
     * offer them.
     */
    public interface Request extends Json, Get, Delete {

        Request withHeader(String key, Object value);

        Request withPathParam(String name, Object value);

        Request withParam(String name, Object value);
    }

    /**
     * Assertion and extraction step. Its methods read the state stored by the last no-argument
     * send.
     */
    public interface Response {
        Response andAssertFieldValue(String path, String value);

        Response andAssertPresent(String path);

        Response andAssertNotPresent(String path);

        List<Object> getHeader(String header);

        Response assertHeaderPresent(String header);

        Response andAssertStatus(int expected);

        JsonNode extract(String path);

        Integer getStatus();

        String getPayload();

        Response saveBase64FieldAsFile(String field);

        <RESP> RESP mapResponseIntoObject(Class<RESP> responseObjectClass);

        JsonAssert.ConfigurableJsonAssert andAssertWithAssertJ();
    }

    /**
     * Entry step returned by every factory. setPathPrefix stays on this step, so it can only be
     * called before withPath.
     */
    public interface Path {
        Request withPath(String path);

        Path setPathPrefix(String pathPrefix);
    }
}
