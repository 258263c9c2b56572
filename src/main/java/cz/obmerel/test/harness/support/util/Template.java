package cz.obmerel.test.harness.support.util;

import org.stringtemplate.v4.ST;

/**
 * Handles String templates.
 * Underlying String templating library is StringTemplate 4.
 */
public class Template {

    /**
     * Attributes accumulate: ST add appends, so setting the same name twice produces a
     * multi-valued attribute rather than a replacement.
     */
    ST template;

    /**
     * Reads template file from classpath folder.
     * @param filePath path to template file relative to classpath folder
     * @return template object
     */
    public static Template fromFilepath(String filePath) {
        // The file is read with the default charset.
        return new Template(FileReader.readFileFromResources(filePath));
    }

    /**
     * Creates a new Template object further configurable using Template::set and Template::setQuoted methods
     * @param templateString String template
     */
    public Template(String templateString) {
        this.template = new ST(templateString);
    }

    /**
     * Sets value of attribute in the template to a string (no quotes by default)
     * @param variable  name of attribute in the template
     * @param value value set in the template
     * @return this {@link Template}
     */
    public Template set(String variable, String value) {
        template.add(variable, value);
        return this;
    }

    /**
     * Renders the given template and sets its value into a given variable in the Template
     * @param variable  name of attribute in the template
     * @param value value set in the template
     * @return this {@link Template}
     */
    public Template set(String variable, Template value) {
        // The nested template is rendered now, so later changes to it are not reflected here.
        template.add(variable, value.render());
        return this;
    }

    /**
     * Sets value of attribute in the template to a string (double quoted)
     * @param variable  name of attribute in the template
     * @param value value set in the template
     * @return this {@link Template}
     */
    public Template setQuoted(String variable, String value) {
        // A null value stays null and is never quoted; "abc" becomes "\"abc\"". Quotes inside the
        // value are not escaped.
        return set(variable, value != null? String.format("\"%s\"", value): null);
    }

    /**
     * Renders the given template, quotes it and sets its value into a given variable in the Template
     * @param variable  name of attribute in the template
     * @param value value set in the template
     * @return this {@link Template}
     */
    public Template setQuoted(String variable, Template value) {
        // The nested template is rendered once at this call and then quoted.
        return setQuoted(variable, value.render());
    }

    /**
     * Sets the value of an attribute to any object - passed as is
     * Use this method if you need to set template rules by yourself or if you want to validate attribute type yourself
     * @param variable name of variable to be set
     * @param value value to set
     * @return this {@link Template}
     */
    public Template setRawAttribute(String variable, Object value) {
        template.add(variable, value);
        return this;
    }

    /**
     * Renders the value of the underlying template
     * @return resulting String template value
     */
    public String render() {
        return template.render();
    }

}
