/*
 * Stand-in for the ILODS test-data server, which cannot be had here (it drives the bank's
 * middleware, databases and mail). It reads serialized ObjectTransferToServer requests from a
 * socket, checks each request's action and the objects it must carry, keeps what it was sent and
 * answers with an ObjectTransferToClient holding the objects the harness reads:
 *   TEST               TestString
 *   ODS_SET_SCORE      UNI_PT_SC_DATA, ODS_SET_TURNOVERS FLX_BUS_DATA,
 *   ODS_SET_INFOLIMIT  UNI_PT_INFOLIMIT_DATA, ODS_SET_SEGMENT UNI_PT_SEGM_DATA: the object sent,
 *                      with error code 0, 1 (an object or value is missing) or 2 (unknown party)
 *   MWF                MQ_RESPONSE: each requested output parameter, taken from the definition's
 *                      <output name="..."> element with ${input} placeholders filled from PARAMS
 *   UTILS_SEND_MAIL    nothing; the mail is kept
 * A plain HTTP "GET /recorded" on the same port returns what was received, one JSON object a
 * request, for tests to read back.
 *
 * Run with the itSodTesting classes on the class path:
 *   java -cp <sod-testing jar> stubs/ilods/IlodsStub.java <port, 0 for any> <known party keys, comma separated>
 * It prints "port <n>" once it listens.
 */
import itSodTesting.sharedResources.objects.dataTransfer.IlodsServerAction;
import itSodTesting.sharedResources.objects.dataTransfer.IlodsServerRequestType;
import itSodTesting.sharedResources.objects.dataTransfer.ObjectTransferToClient;
import itSodTesting.sharedResources.objects.dataTransfer.ObjectTransferToServer;
import itSodTesting.sharedResources.objects.ilods.odsDataContainers.FlxData;
import itSodTesting.sharedResources.objects.ilods.odsDataContainers.OdsData;
import itSodTesting.sharedResources.objects.ilods.odsDataContainers.UniPtInfolimitData2;
import itSodTesting.sharedResources.objects.ilods.odsDataContainers.UniPtScData;
import itSodTesting.sharedResources.objects.ilods.odsDataContainers.UniPtSegmData;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IlodsStub {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private final Set<Long> parties;
    private final List<String> recorded = new CopyOnWriteArrayList<>();

    IlodsStub(Set<Long> parties) {
        this.parties = parties;
    }

    public static void main(String[] args) throws IOException {
        Set<Long> parties = Arrays.stream(args.length > 1 ? args[1].split(",") : new String[0])
                .filter(s -> !s.isBlank()).map(String::trim).map(Long::valueOf).collect(Collectors.toSet());
        IlodsStub ilods = new IlodsStub(parties);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("port " + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> ilods.serve(socket)).start();
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            in.mark(2);
            int first = in.read();
            in.reset();
            if (first != 0xAC) {
                sendRecorded(in, socket.getOutputStream());
                return;
            }
            ObjectTransferToServer request = (ObjectTransferToServer) new ObjectInputStream(in).readObject();
            ObjectTransferToClient response = answer(request);
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(response);
            out.flush();
        } catch (Exception e) {
            System.err.println("ILODS stand-in: " + e);
        }
    }

    private void sendRecorded(BufferedInputStream in, OutputStream out) throws IOException {
        while (in.available() > 0) {
            in.read();
        }
        byte[] body = recorded.stream().collect(Collectors.joining(",", "[", "]")).getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private ObjectTransferToClient answer(ObjectTransferToServer request) throws Exception {
        ObjectTransferToClient response = new ObjectTransferToClient();
        IlodsServerAction action = request.getAction();
        switch (action) {
            case TEST:
                response.addObject("TestString", "ILODS test server is running (request " + request.getSrcSysLogId() + ")");
                break;
            case ODS_SET_SCORE:
                dataAnswer(request, response, "UNI_PT_SC_DATA", UniPtScData.class,
                        d -> notBlank(d.getScTpCode()) && d.getEnvironment() != null);
                break;
            case ODS_SET_TURNOVERS:
                dataAnswer(request, response, "FLX_BUS_DATA", FlxData.class,
                        d -> notBlank(d.getAccNum()) && notBlank(d.getInstPtCif()));
                break;
            case ODS_SET_INFOLIMIT:
                dataAnswer(request, response, "UNI_PT_INFOLIMIT_DATA", UniPtInfolimitData2.class,
                        d -> notBlank(d.getBusProdClassCode()) && notBlank(d.getInfolimitTpCode()) && d.getInfolimitAmt() > 0);
                break;
            case ODS_SET_SEGMENT:
                dataAnswer(request, response, "UNI_PT_SEGM_DATA", UniPtSegmData.class,
                        d -> notBlank(d.getSegmCode()) && notBlank(d.getSegCode()) && notBlank(d.getSrcRole()));
                break;
            case MWF:
                require(request.getRequestType() == IlodsServerRequestType.MWF, "MWF requests need request type MWF");
                response.addObject("MQ_RESPONSE", mwf(request));
                break;
            case UTILS_SEND_MAIL:
                require(request.getRequestType() == IlodsServerRequestType.WF, "Mail requests need request type WF");
                for (String key : List.of("FROM_EMAIL", "RECIPIENTS", "SUBJECT", "MESSAGE_BODY")) {
                    require(request.getObject(key) != null, "Mail request without " + key);
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported action " + action);
        }
        record(request);
        return response;
    }

    private interface Check<T> {
        boolean valid(T data);
    }

    /** The data object comes back with its error code: 0, 1 for missing values, 2 for an unknown party. */
    private <T extends OdsData> void dataAnswer(ObjectTransferToServer request, ObjectTransferToClient response, String key,
                                                Class<T> type, Check<T> check) {
        Object object = request.getObject(key);
        T data;
        if (type.isInstance(object)) {
            data = type.cast(object);
            boolean partyKnown = type == FlxData.class || parties.contains(data.getUniPtKey());
            data.setErrorCode(!check.valid(data) ? "1" : partyKnown ? "0" : "2");
        } else {
            data = newInstance(type);
            data.setErrorCode("1");
        }
        response.addObject(key, data);
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            return type == FlxData.class ? type.cast(new FlxData(false)) : type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> mwf(ObjectTransferToServer request) throws Exception {
        Map<String, Object> params = (Map<String, Object>) request.getObject("PARAMS");
        Collection<String> outputs = (Collection<String>) request.getObject("OUT_PARAMS");
        String definition = (String) request.getObject("MWF_DEFINITION");
        require(params != null && outputs != null && notBlank(definition), "MWF request without PARAMS, OUT_PARAMS or MWF_DEFINITION");
        require(notBlank((String) request.getObject("MWF_NAME")) && notBlank((String) request.getObject("MWF_VERSION")), "MWF request without name or version");
        NodeList outputNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(definition.getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagName("output");
        Map<String, Object> answer = new HashMap<>();
        for (int i = 0; i < outputNodes.getLength(); i++) {
            Element output = (Element) outputNodes.item(i);
            if (outputs.contains(output.getAttribute("name"))) {
                Matcher m = PLACEHOLDER.matcher(output.getTextContent().trim());
                StringBuilder value = new StringBuilder();
                while (m.find()) {
                    m.appendReplacement(value, Matcher.quoteReplacement(String.valueOf(params.get(m.group(1)))));
                }
                m.appendTail(value);
                answer.put(output.getAttribute("name"), value.toString());
            }
        }
        return answer;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    private static boolean notBlank(String value) {
        return value != null && !value.isBlank();
    }

    private void record(ObjectTransferToServer request) {
        Map<String, Object> objects = new TreeMap<>();
        for (String key : List.of("TestString", "UNI_PT_SC_DATA", "FLX_BUS_DATA", "UNI_PT_INFOLIMIT_DATA", "UNI_PT_SEGM_DATA",
                "PARAMS", "OUT_PARAMS", "TIF_CLIENT", "MWF_NAME", "MWF_VERSION", "SUBJECT", "MESSAGE_BODY", "RECIPIENTS")) {
            if (request.getObject(key) != null) {
                objects.put(key, describe(request.getObject(key)));
            }
        }
        recorded.add("{\"action\":" + json(request.getAction().name()) + ",\"srcSysLogId\":" + json(request.getSrcSysLogId())
                + ",\"objects\":" + json(objects) + "}");
    }

    /** A data container as its getters' values; other values as they are. */
    private static Object describe(Object value) {
        if (!(value instanceof OdsData)) {
            return value;
        }
        Map<String, Object> fields = new TreeMap<>();
        for (Method m : value.getClass().getMethods()) {
            if (m.getName().startsWith("get") && m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class) {
                try {
                    fields.put(m.getName().substring(3), m.invoke(value));
                } catch (ReflectiveOperationException e) {
                    fields.put(m.getName().substring(3), e.toString());
                }
            }
        }
        return fields;
    }

    private static String json(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream().map(e -> json(String.valueOf(e.getKey())) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(IlodsStub::json).collect(Collectors.joining(",", "[", "]"));
        }
        if (value instanceof Object[]) {
            return json(Arrays.asList((Object[]) value));
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }
}
