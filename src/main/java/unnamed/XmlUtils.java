/*
 * Parses XML text into JDOM documents and runs XPath queries against JDOM nodes. The builder
 * rejects any document with a DOCTYPE declaration and does not load external entities, and parse
 * errors are rethrown as an unchecked RuntimeException. selectNodes turns positional ? marks into
 * XPath variables and keeps only element results.
 */
package unnamed;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.filter.Filter;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPathBuilder;
import org.jdom2.xpath.XPathFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlUtils {
  private static final Logger logger = LoggerFactory.getLogger(XmlUtils.class);

  public static SAXBuilder newSaxBuilder() {
    var result = new SAXBuilder();
    result.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    result.setFeature("http://xml.org/sax/features/external-general-entities", false);
    result.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    result.setExpandEntities(false);
    return result;
  }

  public static Document parseXml(String xmlString) {
    try {
      return newSaxBuilder().build(new StringReader(xmlString));
    } catch (IOException | JDOMException e) {
      throw new RuntimeException("Error building xml", e);
    }
  }

  public static List selectNodes(Object node, String query, Object... vars) {
    var transformedQuery = new StringBuilder();
    int param = 0;
    // Every ?, even one inside a quoted literal, becomes the next variable: "//a[@id=?]" with one
    // argument becomes "//a[@id=$param0]", with $param0 bound to that argument.
    for (char c : query.toCharArray()) {
      if (c == '?') {
        transformedQuery.append("$param").append(param++);
      } else {
        transformedQuery.append(c);
      }
    }
    var expression = transformedQuery.toString();
    Filter filter = Filters.element();
    XPathBuilder xPathBuilder = new XPathBuilder(expression, filter);
    // Binds three fixed namespace prefixes that queries can use.
    xPathBuilder.setNamespace("sbm", "http://www.greenspaceresearch.com/sbem/schema/0-01");
    xPathBuilder.setNamespace("r", "http://www.building-model.example/");
    xPathBuilder.setNamespace("gbxml", "http://www.gbxml.org/schema");
    int limit = vars.length;
    for (int i = 0; i < limit; i++) {
      xPathBuilder.setVariable("param" + i, vars[i]);
    }
    return xPathBuilder.compileWith(XPathFactory.instance()).evaluate(node);
  }
}
