/*
 * Pairs generated XML text with a BiMultiMap that links Components and Strings.
 */
package unnamed;

public final class XmlResult {
    public final String xml;
    public final BiMultiMap<Component, String> idMap;

    public XmlResult(String xml, BiMultiMap<Component, String> idMap) {
        this.xml = xml;
        this.idMap = idMap;
    }
}
