/*
 * Holds the editable building: a top-level component list, a gbXML library element, an optional
 * gbXML document and a map from components to reference strings. Editing calls such as add, remove
 * and setBlocks work on the list. write and read turn the whole model into one XML tree and back
 * through toXml and fromXml, which dispatch on the component class and on the element name. read
 * must restore the components before the id map, because map entries are rebuilt by looking up the
 * ids of the freshly loaded components. fromXml also raises the shared Component.nextId past every
 * loaded id.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public final class BuildingModel extends Component {
    public final List<Component> elements = new ArrayList<>();
    public Units units = Units.SI;
    public Document document;
    public BiMultiMap<Component, String> idMap = new BiMultiMap<>();
    /**
     * Starts as an empty gbXML root element in the gbXML namespace; clear resets to the same kind
     * of element.
     */
    public Element library = emptyLibrary();

    private static Element emptyLibrary() {
        return new Element("gbXML", Namespace.getNamespace("http://www.gbxml.org/schema"));
    }

    public void add(Component component) {
        elements.add(component);
    }

    public void addAll(Collection<? extends Component> components) {
        elements.addAll(components);
    }

    public void remove(Collection<? extends Component> components) {
        remove(elements, components);
    }

    /**
     * After removal from this list, each surviving block has the removed items stripped from the
     * openings of its exterior and interior walls, and each group is searched recursively, so a
     * deleted opening or a component nested at any group depth disappears too.
     */
    private static void remove(List<Component> list, Collection<? extends Component> components) {
        list.removeAll(components);
        for (Component c : list) {
            if (c instanceof BuildingBlock b) {
                CollectionUtils.concat(b.exteriorWalls, b.interiorWalls).forEach(w -> w.openings.removeAll(components));
            } else if (c instanceof Group g) {
                remove(g.children, components);
            }
        }
    }

    public void setBlocks(List<? extends Component> components) {
        elements.clear();
        elements.addAll(components);
    }

    public void setElements(List<Component> components) {
        setBlocks(components);
    }

    public List<Component> getComponents() {
        return elements;
    }

    public List<Shape> items() {
        return CollectionUtils.flatMap(elements, Component::getShapes);
    }

    public void clear() {
        elements.clear();
        document = null;
        idMap = new BiMultiMap<>();
        library = emptyLibrary();
    }

    public String getUnitLabel() {
        // Any value other than Units.SI is labelled as feet.
        return units == Units.SI ? "m" : "ft";
    }

    public String getUnit() {
        return getUnitLabel();
    }

    public String getUnits() {
        return getUnitLabel();
    }

    public String lengthUnit() {
        return getUnitLabel();
    }

    public String unitSuffix() {
        return getUnitLabel();
    }

    @Override
    public String getName() {
        return "Building";
    }

    @Override
    public Component duplicate() {
        // Returns the model itself rather than a copy.
        return this;
    }

    public void write(OutputStream out) throws IOException {
        // The output root holds, in order: one element per component, the Library wrapper, the
        // optional Gbxml wrapper and the IdMap; read finds the wrappers by name.
        Element root = new Element("Model").setAttribute("units", units.name());
        elements.forEach(c -> root.addContent(toXml(c)));
        // Cloned so the live library element is not attached to this output tree, since a JDOM
        // element can have only one parent.
        root.addContent(new Element("Library").addContent(library.clone()));
        if (document != null) {
            root.addContent(new Element("Gbxml").addContent(document.getRootElement().clone()));
        }
        Element ids = new Element("IdMap");
        // One Entry per pair visited, pairing the component's id with its ref string; the cast
        // requires every mapped component to implement Identifiable.
        idMap.forEachEntry((c, ref) -> ids.addContent(new Element("Entry")
                .setAttribute("id", String.valueOf(((Identifiable) c).getId())).setAttribute("ref", ref)));
        root.addContent(ids);
        // Raw format adds no indentation or line breaks.
        new XMLOutputter(Format.getRawFormat()).output(new Document(root), out);
    }

    public void read(InputStream in) throws IOException {
        Element root;
        try {
            // Parsing runs before clear, so malformed XML surfaces as an IOException and leaves
            // the current model untouched.
            root = XmlUtils.newSaxBuilder().build(in).getRootElement();
        } catch (JDOMException e) {
            throw new IOException(e);
        }
        clear();
        units = Units.valueOf(root.getAttributeValue("units"));
        // Every root child goes through fromXml, whose default case returns null, so the Library,
        // Gbxml and IdMap wrappers are skipped here and read separately below.
        for (Element e : root.getChildren()) {
            Component c = fromXml(e);
            if (c != null) {
                elements.add(c);
            }
        }
        // Expects a Library element with at least one child, as write always produces; without one
        // this throws.
        library = root.getChild("Library").getChildren().get(0).clone();
        Element gbxml = root.getChild("Gbxml");
        if (gbxml != null) {
            document = new Document(gbxml.getChildren().get(0).clone());
        }
        // Entries whose id matches no loaded component, at any group depth, are dropped.
        Map<String, Component> byId = new HashMap<>();
        index(elements, byId);
        for (Element e : root.getChild("IdMap").getChildren()) {
            if (byId.containsKey(e.getAttributeValue("id"))) {
                idMap.put(byId.get(e.getAttributeValue("id")), e.getAttributeValue("ref"));
            }
        }
    }

    public void readFrom(InputStream in) throws IOException {
        read(in);
    }

    private static void index(List<Component> list, Map<String, Component> byId) {
        for (Component c : list) {
            // Ids are keyed as decimal strings to match the id attribute text that write stores.
            byId.put(String.valueOf(((Identifiable) c).getId()), c);
            if (c instanceof Group g) {
                index(g.children, byId);
            }
        }
    }

    static Element toXml(Component c) {
        // The element is named after the runtime simple class name, which fromXml maps back; a
        // Floor or Skylight is written through the Group case but keeps its own class name.
        Element e = new Element(c.getClass().getSimpleName()).setAttribute("visible", String.valueOf(c.visible));
        switch (c) {
            case BuildingBlock b -> b.writeXml(e);
            case Line l -> l.writeXml(e);
            case Mesh m -> m.writeXml(e);
            case Prism p -> p.writeXml(e);
            case Polygon3D p -> p.writeXml(e);
            case Group g -> g.writeXml(e);
            // Any other component class cannot be saved, and write fails.
            default -> throw new IllegalArgumentException(c.getClass().getName());
        }
        return e;
    }

    static Component fromXml(Element e) {
        Component c;
        switch (e.getName()) {
            case "BuildingBlock" -> { BuildingBlock b = new BuildingBlock(); b.readXml(e); c = b; }
            case "Line" -> { Line l = new Line(); l.readXml(e); c = l; }
            case "Mesh" -> { Mesh m = new Mesh(); m.readXml(e); c = m; }
            case "Prism" -> { Prism p = new Prism(); p.readXml(e); c = p; }
            case "Polygon3D" -> { Polygon3D p = new Polygon3D(); p.readXml(e); c = p; }
            case "Floor" -> { Floor f = new Floor(); f.readXml(e); c = f; }
            case "Skylight" -> { Skylight s = new Skylight(); s.readXml(e); c = s; }
            // Unknown element names yield null instead of an error.
            default -> { return null; }
        }
        c.visible = Boolean.parseBoolean(e.getAttributeValue("visible"));
        // Keeps new components from reusing a loaded id: loading id 41 raises nextId to at least
        // 42.
        nextId = Math.max(nextId, ((Identifiable) c).getId() + 1);
        return c;
    }
}
