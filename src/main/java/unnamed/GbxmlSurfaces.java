/*
 * Reads gbXML content through JDOM. buildLibrary copies the Construction, Material, WindowType and
 * Layer children of a gbXML element into a new gbXML root, adding a Name child taken from the id
 * to the first three kinds when it is missing. parseSurfaces walks each Campus's Surface elements
 * and their Opening children into Polygon3D records. It fills each record's vertices from
 * parsePoints and its adjacent space ids from parseAdjacentSpaceIds.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.jdom2.Element;
import org.jdom2.Namespace;

public final class GbxmlSurfaces {
	/**
	 * Every child lookup uses this namespace, so elements in another namespace or none are not
	 * matched.
	 */
	private static Namespace gbxmlNamespace = Namespace.getNamespace("http://www.gbxml.org/schema");
	public final BuildingModel model;

	public GbxmlSurfaces( BuildingModel model ) {
		this.model = model;
	}

	/**
	 * Children are cloned because JDOM content can have only one parent, and the source document
	 * stays unchanged.
	 */
	public static Element buildLibrary(final Element gbxml) {
		final Element newDoc = new Element("gbXML", gbxmlNamespace);
		for (Element child : gbxml.getChildren("Construction", gbxmlNamespace)) {
			Element clonedChild = child.clone();
			// Example: a Construction with id "c1" and no Name gets a Name element with text "c1"
			// appended as its last child.
			if (clonedChild.getChild("Name", gbxmlNamespace) == null) {
				Element nameElement;
				(nameElement = new Element("Name", gbxmlNamespace)).setText(clonedChild.getAttributeValue("id"));
				clonedChild.addContent(nameElement);
			}
			newDoc.addContent(clonedChild);
		}
		for (Element child : gbxml.getChildren("Material", gbxmlNamespace)) {
			Element clonedChild = child.clone();
			if (clonedChild.getChild("Name", gbxmlNamespace) == null) {
				Element nameElement;
				(nameElement = new Element("Name", gbxmlNamespace)).setText(clonedChild.getAttributeValue("id"));
				clonedChild.addContent(nameElement);
			}
			newDoc.addContent(clonedChild);
		}
		for (Element child : gbxml.getChildren("WindowType", gbxmlNamespace)) {
			Element clonedChild = child.clone();
			if (clonedChild.getChild("Name", gbxmlNamespace) == null) {
				Element nameElement;
				(nameElement = new Element("Name", gbxmlNamespace)).setText(clonedChild.getAttributeValue("id"));
				clonedChild.addContent(nameElement);
			}
			newDoc.addContent(clonedChild);
		}
		// Layer elements are copied as they are, without a Name check.
		for (Element child : gbxml.getChildren("Layer", gbxmlNamespace)) {
			newDoc.addContent(child.clone());
		}
		return newDoc;
	}

	/**
	 * SneakyThrows lets the checked IOException leave the method without a throws clause.
	 */
	@SneakyThrows
	public static List parseSurfaces(final Element root) {
		final List surfaces = new ArrayList<>();
		// getName returns the local name only, so the root's namespace is not checked here, though
		// its children must be in the gbXML namespace.
		if (!root.getName().equals("gbXML")) {
			throw new IOException("Invalid XML format: Root element is not 'gbXML'");
		}
		// Each surface is added before its openings, so every opening follows its parent surface
		// in the result.
		for (final Element campus : root.getChildren("Campus", gbxmlNamespace)) {
			for (final Element surface : campus.getChildren("Surface", gbxmlNamespace)) {
				final Polygon3D surfacePoly = new Polygon3D();
				surfacePoly.vertices = parsePoints(surface);
				surfacePoly.gbxmlId = surface.getAttributeValue("id");
				surfacePoly.gbxmlSpaces = parseAdjacentSpaceIds(surface);
				surfacePoly.gbxmlType = surface.getAttributeValue("surfaceType");
				surfacePoly.label = surface.getAttributeValue("constructionIdRef");
				surfacePoly.notes = surface.getAttributeValue("windowTypeIdRef");
				surfaces.add(surfacePoly);
				// Openings take their spaces, construction and window type from the parent surface
				for (final Element opening : surface.getChildren("Opening", gbxmlNamespace)) {
					final Polygon3D openingPoly = new Polygon3D();
					openingPoly.vertices = parsePoints(opening);
					openingPoly.gbxmlId = opening.getAttributeValue("id");
					openingPoly.gbxmlSpaces = parseAdjacentSpaceIds(surface);
					// The parent surface id is what links an opening back to its surface.
					openingPoly.gbxmlParentSurface = surface.getAttributeValue("id");
					openingPoly.gbxmlType = opening.getAttributeValue("openingType");
					openingPoly.label = surface.getAttributeValue("constructionIdRef");
					openingPoly.notes = surface.getAttributeValue("windowTypeIdRef");
					surfaces.add(openingPoly);
				}
			}
		}
		return surfaces;
	}

	/**
	 * The first three Coordinate children are read as x, y and z; fewer than three raise
	 * IndexOutOfBoundsException, and text that is not a number raises NumberFormatException.
	 */
	static List parsePoints( final Element cartesianParent ) {
		final List points = new ArrayList<>();
		for ( final Element pointNode : (List<Element>) XmlUtils.selectNodes( cartesianParent, "gbxml:PlanarGeometry/gbxml:PolyLoop/gbxml:CartesianPoint" ) ) {
			final List children = pointNode.getChildren( "Coordinate", gbxmlNamespace );
			points.add( new Vector3( Double.parseDouble( ( (Element) children.get( 0 ) ).getText() ),
								   Double.parseDouble( ( (Element) children.get( 1 ) ).getText() ),
							 Double.parseDouble( ( (Element) children.get( 2 ) ).getText() ) ) );
		}
		return points;
	}

	/**
	 * One entry per AdjacentSpaceId, in document order; an element without spaceIdRef adds null.
	 */
	private static List parseAdjacentSpaceIds( final Element parent ) {
		final List spaceIds = new ArrayList<>();
		for ( final Element adjacentSpace : parent.getChildren( "AdjacentSpaceId", gbxmlNamespace ) ) {
			spaceIds.add( adjacentSpace.getAttributeValue( "spaceIdRef" ) );
		}
		return spaceIds;
	}
}
