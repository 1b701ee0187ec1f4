/*
 * Builds JDOM element trees fluently. Each constructor creates one element, and the with methods
 * set attributes, text or children on it and return the same builder. Calls can therefore chain,
 * and nested builders form a tree.
 */
package unnamed;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.Namespace;

public final class ElementBuilder {
    public Element element;

    /**
     * No prefix is given, so the element takes the namespace as its default namespace.
     */
    public ElementBuilder(String name, String namespaceUri) {
        element = new Element(name);
        element.setNamespace(Namespace.getNamespace(namespaceUri));
    }

    public ElementBuilder(String name, String prefix, String namespaceUri) {
        element = new Element(name, prefix, namespaceUri);
    }

    public final ElementBuilder withAttribute(String name, String value) {
        element.setAttribute(new Attribute(name, value));
        return this;
    }

    public final ElementBuilder withIntText(int value) {
        return withText(String.valueOf(value));
    }

    public final ElementBuilder withDoubleText(double value) {
        return withText(String.valueOf(value));
    }

    /**
     * String.valueOf turns a null into the text "null" rather than clearing the element, and
     * setText replaces any content already there.
     */
    public final ElementBuilder withText(Object value) {
        element.setText(String.valueOf(value));
        return this;
    }

    /**
     * Each builder's element is appended in argument order after any existing content.
     */
    public final ElementBuilder withChildren(ElementBuilder... builders) {
        for (ElementBuilder builder : builders) {
            element.addContent(builder.element);
        }
        return this;
    }

    public final ElementBuilder withChild(ElementBuilder child) {
        element.addContent(child.element);
        return this;
    }
}
