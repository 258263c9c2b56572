/*
 * Fills XML templates loaded from the classpath and compares XML strings structurally.
 * resolveTemplate parses a template and replaces the text of each element whose whole text equals
 * a parameter key. It then appends filled fragments under uniquely named parents and serialises
 * the result without indentation. documentsEqual parses both strings without loading external
 * entities or DTDs, strips whitespace-only text and compares the DOM trees. Checked parse, I/O and
 * transform failures become AssertionError, so the calling test fails at once.
 */
package cz.obmerel.test.harness.support.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.tuple.Triple;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class XmlUtils {

    private XmlUtils() {}

    /**
     * Each Triple holds a parent tag name, a fragment resource path and that fragment's own
     * parameters. Fragments are appended in argument order after the template's replacements run,
     * so fragment text is never matched against the template's params.
     */
    public static String resolveTemplate(String path,
                                         Map<String, String> params,
                                         Triple<String, String, Map<String, String>>... nodesToInsert) {
        // A missing resource gives a null stream, which parse rejects with an
        // IllegalArgumentException.
        try (final InputStream documentStream = XmlUtils.class.getClassLoader().getResourceAsStream(path)) {
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            final Document doc = dBuilder.parse(documentStream);
            doc.getDocumentElement().normalize();

            doReplacements(doc, params);

            Arrays.stream(nodesToInsert)
                    .forEach(t -> getParentNode(doc, t.getLeft())
                            .appendChild(getChildNode(doc, t.getMiddle(), t.getRight())));

            final DOMSource domSource = new DOMSource(doc);
            final StringWriter writer = new StringWriter();
            final StreamResult result = new StreamResult(writer);
            final TransformerFactory tf = TransformerFactory.newInstance();
            tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            final Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            transformer.transform(domSource, result);
            return writer.toString();
        } catch (IOException | ParserConfigurationException | SAXException | TransformerException e) {
            throw new AssertionError("failed to resolve definition for " + path, e);
        }
    }

    /**
     * Loads one fragment, fills it with its own params and deep-imports its root element into the
     * parent document. The import is needed because appendChild rejects a node owned by another
     * Document.
     */
    private static Node getChildNode(Document parentDoc, String nodeFile, Map<String, String> params) {
        try (final InputStream documentStream = XmlUtils.class.getClassLoader().getResourceAsStream(nodeFile)) {
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            final Document doc = dBuilder.parse(documentStream);
            doc.getDocumentElement().normalize();

            doReplacements(doc, params);

            return parentDoc.importNode(doc.getDocumentElement(), true);
        } catch (IOException | ParserConfigurationException | SAXException e) {
            throw new AssertionError("failed to resolve child node definition for " + nodeFile, e);
        }
    }

    /**
     * Matching is on an element's whole text, not on substrings. With params {"AMOUNT" -> "100"},
     * <n>AMOUNT</n> becomes <n>100</n>, but <n>Total AMOUNT</n> is left unchanged.
     */
    private static void doReplacements(Document doc, Map<String, String> params) {
        final NodeList tags = doc.getElementsByTagName("*");

        // getTextContent includes descendants, so a parent whose combined text matches a key has
        // its children replaced by plain text too. The live list shrinks then, so it is copied first.
        IntStream.range(0, tags.getLength())
                .mapToObj(tags::item)
                .collect(Collectors.toList())
                .stream()
                .filter(t -> t.getTextContent() != null && params.containsKey(t.getTextContent()))
                .forEach(t -> t.setTextContent(params.get(t.getTextContent())));
    }

    /**
     * Exactly one element with this tag must exist anywhere in the document. Otherwise an
     * IllegalArgumentException is thrown, which resolveTemplate does not catch, so it reaches the
     * caller unchanged.
     */
    private static Node getParentNode(Document doc, String parentTagName) {
        final NodeList tags = doc.getElementsByTagName(parentTagName);
        if (tags.getLength() != 1) {
            throw new IllegalArgumentException("Did not find exactly one matching parent element");
        }
        return tags.item(0);
    }

    /**
     * Both strings are encoded as UTF-8 bytes and cleaned the same way before comparison. As a
     * result, comments, CDATA versus plain text, and whitespace between elements do not affect the
     * outcome.
     */
    public static boolean documentsEqual(String document1, String document2) {
        try {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setCoalescing(true);
            dbf.setIgnoringElementContentWhitespace(true);
            dbf.setIgnoringComments(true);
            // compared documents may come from outside, so external entities and DTDs are not resolved
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            final DocumentBuilder db = dbf.newDocumentBuilder();

            final Document doc1 = db.parse(new ByteArrayInputStream(document1.getBytes(StandardCharsets.UTF_8)));
            // Merges adjacent text nodes, so the same text split into different nodes still
            // compares equal.
            doc1.normalizeDocument();
            removeWhitespaceText(doc1);

            final Document doc2 = db.parse(new ByteArrayInputStream(document2.getBytes(StandardCharsets.UTF_8)));
            doc2.normalizeDocument();
            removeWhitespaceText(doc2);

            // isEqualNode compares names, namespace URIs, prefixes and values, treats attributes
            // as a set, and compares children in order.
            return doc1.isEqualNode(doc2);
        } catch (IOException | ParserConfigurationException | SAXException | XPathExpressionException e) {
            throw new AssertionError("failed to compare xml documents", e);
        }
    }

    /**
     * Without a DTD the parser keeps whitespace between elements as text nodes; they are dropped
     * here so that formatting does not count.
     */
    private static void removeWhitespaceText(Document doc) throws XPathExpressionException {
        // Matches text nodes that are empty after trimming, wherever they are in the tree. A
        // leaf's blank text goes too, so <a> </a> ends up equal to <a/>.
        final NodeList blanks = (NodeList) XPathFactory.newInstance().newXPath()
                .evaluate("//text()[normalize-space()='']", doc, XPathConstants.NODESET);
        IntStream.range(0, blanks.getLength())
                .mapToObj(blanks::item)
                .forEach(n -> n.getParentNode().removeChild(n));
    }

}
