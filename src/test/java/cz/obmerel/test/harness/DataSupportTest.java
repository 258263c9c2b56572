/*
 * Tests data builders, templates and XML helpers inside one scenario run. Client is an interface:
 * Builders.newDataBuilder returns an object that answers its abstract methods from annotations
 * (generators, fixed values and dates). Its default methods combine those answers and reach the
 * context's config and store.
 */
package cz.obmerel.test.harness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.obmerel.test.harness.annotations.TestCase;
import cz.obmerel.test.harness.annotations.TestScenario;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.support.data.Builders;
import cz.obmerel.test.harness.support.data.DataProvider;
import cz.obmerel.test.harness.support.data.Date;
import cz.obmerel.test.harness.support.data.Generate;
import cz.obmerel.test.harness.support.data.GeneratorType;
import cz.obmerel.test.harness.support.data.Persists;
import cz.obmerel.test.harness.support.data.Value;
import cz.obmerel.test.harness.support.util.FileReader;
import cz.obmerel.test.harness.support.util.Template;
import cz.obmerel.test.harness.support.xml.XmlUtils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;

import org.apache.commons.lang3.tuple.Triple;
import org.junit.jupiter.api.Test;

class DataSupportTest {

    @Test
    void dataTemplatesAndXmlWorkInsideAScenario() {
        // Sets core.system.value to x for the run and requires all four DataScenario cases to
        // pass.
        Scenarios.run(DataScenario.class, "core.properties", Map.of("core.system.value", "x"))
                .testEvents().assertStatistics(s -> s.succeeded(4).failed(0));
    }
}

interface Client extends DataProvider<Client>, StoreAccessor {

    Client withFirstName(String firstName);

    @Generate(GeneratorType.FIRST_NAME)
    String firstName();

    @Generate(GeneratorType.LAST_NAME)
    String lastName();

    @Value("42")
    Integer age();

    /**
     * minusDays is subtracted from the annotated day, so the result lies five days before it, as
     * the scenario checks.
     */
    @Date(year = 2014, month = 10, dayOfMonth = 9, minusDays = 5)
    java.util.Date registered();

    default String fullName() {
        return firstName() + " " + lastName();
    }

    /**
     * Copies core.origin into client.origin in the shared config and returns the copy, so the
     * harness sees the write as well.
     */
    default String origin() {
        putConfig("client.origin", getConfig("core.origin"));
        return getConfig("client.origin");
    }

    @Persists
    default Client persist() {
        store("client", fullName());
        return this;
    }
}

@TestScenario
class DataScenario {

    @TestCase
    void buildsDataThroughAnnotationsGeneratorsAndDefaults(ScenarioContext harness) {
        Client client = Builders.newDataBuilder(Client.class, harness);
        assertEquals("Jana Novbkova", client.fullName());
        assertEquals(42, client.age());
        assertEquals(LocalDate.of(2014, 10, 4), client.registered().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        // A number given to generate is appended to the generated first name, so 7 gives "Jana 7".
        assertEquals("Jana 7", harness.generate(GeneratorType.FIRST_NAME, 7));
        assertEquals("base", client.origin());
        assertEquals("base", harness.getConfig("client.origin"));

        // withFirstName replaces the generated first name, so persist stores Eva with the
        // generated last name.
        Client named = Builders.newDataBuilder(Client.class, harness).withFirstName("Eva").persist();
        assertEquals("Eva Novbkova", harness.get("client"));
        assertThrows(IllegalStateException.class, () -> named.withFirstName("Ida"));
    }

    @TestCase
    void rendersTemplatesFromTheClasspath() {
        // set inserts a value as it is, while setQuoted wraps it in double quotes, as the expected
        // text shows.
        assertEquals("Hello Jana, your id is \"7\".", Template.fromFilepath("templates/greeting.st")
                .set("name", "Jana").setQuoted("id", "7").render());
        assertTrue(FileReader.readFileFromResources("xml/item.xml").startsWith("<item>"));
        assertThrows(IllegalArgumentException.class, () -> FileReader.readFileFromResources("templates/missing.st"));
    }

    @TestCase
    void fillsXmlTemplatesAndComparesDocuments() {
        // The Triple names the element to fill, the item template and the item's values; the
        // filled item ends up inside items.
        String order = XmlUtils.resolveTemplate("xml/order.xml", Map.of("ORDER_ID", "42"),
                Triple.of("items", "xml/item.xml", Map.of("SKU", "A-1", "QTY", "2")));
        assertTrue(XmlUtils.documentsEqual("<order><id>42</id><items><item><sku>A-1</sku><qty>2</qty></item></items></order>", order));
        // a parent whose whole text is a key takes the value, and the elements after it are still filled
        assertTrue(XmlUtils.documentsEqual("<client><name>Jana</name><city>Brno</city></client>",
                XmlUtils.resolveTemplate("xml/client.xml", Map.of("NAME", "Jana", "CITY", "Brno"))));
        // Attribute order and whitespace between elements do not count as differences.
        assertTrue(XmlUtils.documentsEqual("<a x=\"1\" y=\"2\"><b>1</b></a>", "<a y=\"2\" x=\"1\">\n  <b>1</b>\n</a>"));
        assertFalse(XmlUtils.documentsEqual("<a><b>1</b></a>", "<a><b>2</b></a>"));
    }

    @TestCase
    void xmlTemplateErrors() {
        // Both an unknown target element and a missing template file throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> XmlUtils.resolveTemplate("xml/order.xml", Map.of(),
                Triple.of("missing", "xml/item.xml", Map.of())));
        assertThrows(IllegalArgumentException.class, () -> XmlUtils.resolveTemplate("xml/none.xml", Map.of()));
    }
}
