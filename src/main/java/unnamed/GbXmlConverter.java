/*
 * Builds gbXML spaces, surfaces, openings and shades from building-model components, and
 * post-processes gbXML text. convertSpace turns building blocks, prisms, meshes, skylights and
 * floors into spaces with bounding surfaces. convertSurfaces turns explicitly typed polygons into
 * surfaces and openings. addOpeningsAndShades attaches the remaining polygons as openings or
 * shades, and createInteriorSurfaces replaces coplanar faces of neighbouring components with
 * shared interior surfaces. These methods share the instance counters that name each new element,
 * and the BiMultiMap arguments linking components, surfaces, spaces and openings, which later
 * steps read and rewrite.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public final class GbXmlConverter
{
  /**
   * Running counters that are never reset and give each new space, surface and opening a numbered
   * name such as "Surface-7"; names are unique only within one converter instance, because each
   * instance starts from zero.
   */
  public int spaceCount;
  public int surfaceCount;
  public int openingCount;
  /**
   * Elements are kept by filterNamespace only when their namespace matches this one; JDOM compares
   * namespaces by URI, so the prefix used in the input does not matter.
   */
  private static Namespace GBXML_NAMESPACE = Namespace.getNamespace("http://www.gbxml.org/schema");

  /**
   * The root element itself is never checked; only its descendants are pruned before the document
   * is pretty-printed back to a string.
   */
  public static String filterNamespace(String input)
  {
    Document document = XmlUtils.parseXml(input);
    removeForeignChildren(document.getRootElement());
    return new XMLOutputter(Format.getPrettyFormat()).outputString(document);
  }

  /**
   * A child in the gbXML namespace is kept and then pruned recursively, while any other child is
   * dropped together with its whole subtree, so nothing below a foreign element survives. removeIf
   * edits the live child list in place.
   */
  private static void removeForeignChildren(final Element element)
  {
    element.getChildren().removeIf(child -> {
      if (child.getNamespace().equals(GBXML_NAMESPACE)) {
        removeForeignChildren(child);
        return false;
      } else {
        return true;
      }
    });
  }

  /**
   * Each child is cloned because a JDOM element can have only one parent; appending the original
   * would detach it from, or clash with, the passed element. Clones go to the end of the root in
   * the order given.
   */
  public static String appendChildren(final String xml, final Element children)
  {
    Document document = XmlUtils.parseXml(xml);

    children.getChildren().forEach(child -> {
      document.getRootElement().addContent(child.clone());
    });
    return new XMLOutputter(Format.getPrettyFormat()).outputString(document);
  }

  /**
   * The result maps each component to the names of its surfaces, added first, and then its
   * openings; whether repeated names are kept depends on BiMultiMap.
   */
  public static BiMultiMap<Component, String> merge(final BiMultiMap<Component, Surface> surfaces,
                                 final BiMultiMap<Component, GbxmlOpening> openings) {
    BiMultiMap<Component, String> merged = new BiMultiMap<>();

    surfaces.forEachEntry((space, surface) -> {
      merged.put(space,surface.name);
    });

    openings.forEachEntry((space, opening) -> {
      merged.put(space,opening.name);
    });

    return merged;
  }

  /**
   * A building block is split into zones, each becoming a space with a floor, a ceiling and walls.
   * Prisms, meshes and skylights become one space with one surface per loop, and a Floor recurses
   * into its children. Any other component adds nothing. Every surface made is recorded against
   * the component in surfaces and against its space in surfaceSpaces, and each space is added to
   * the model.
   */
  public final void convertSpace(
    final Component spaceComponent,
    final ModelItem model,
    final BiMultiMap<Component, Surface> surfaces,
    final BiMultiMap<Surface, Space> surfaceSpaces)
  {
    if (spaceComponent instanceof BuildingBlock building) {
      // Exterior walls by wall segment, so a wall shared by two zones becomes an interior wall
      Map<WallSegment, Surface> walls = new HashMap<>();
      // The walls map lives for one call only, so walls are shared only between zones of the same
      // building block.
      List<List<Edge>> merged = new SurfaceMerger().merge(building);

      for (List<Edge> zone : merged) {
        Space space = new Space();
        // The counter is read before it is incremented, so the first space is "Space-0".
        space.id="Space-" + spaceCount++;

        List<Surface> spaceSurfaces = new ArrayList<>();
        List<Surface> floorSurfaces = new ArrayList<>();
        {
          // Floor
          List<Surface> surfaceList = new ArrayList<>();
          {
            List<Point3> points = new ArrayList<>();
            Matrix4 transform = building.getTransform();

            for (Edge edge : zone) {
              // The floor polygon has one vertex per edge, taken at each edge's start in local
              // coordinates at z 0 and then moved into world coordinates by the building
              // transform.
              points.add(transform.transform(new Vector3(edge.start().coords[0], edge.start().coords[1], 0)).toPoint3());
            }

            Surface surface = new Surface(SurfaceType.SlabOnGrade);
            surface.name = "Surface-" + surfaceCount++;
            surface.setPoints(points);
            surfaceList.add(surface);
          }
          spaceSurfaces.addAll(surfaceList);
        }

        {
          // Ceiling
          List<Surface> surfaceList = new ArrayList<>();
          {
            List<Point3> points = new ArrayList<>();
            Matrix4 transform = building.getTransform();

            for (Edge edge : zone) {
              // Same outline as the floor, but lifted to the building height and typed Roof.
              points.add(transform.transform(new Vector3(edge.start().coords[0], edge.start().coords[1], building.height)).toPoint3());
            }

            Surface surface = new Surface(SurfaceType.Roof);
            surface.name = "Surface-" + surfaceCount++;
            surface.setPoints(points);
            surfaceList.add(surface);
          }
          spaceSurfaces.addAll(surfaceList);
        }

        {
          // Walls
          List<Surface> surfaceList = new ArrayList<>();

          for (Edge edge : zone) {
            Surface surface;
            // When an earlier zone already built a surface for this wall segment, the same Surface
            // object is retyped InteriorWall and added to this zone too, so it ends up in both
            // spaces; no new openings are made for it. For example, zone 0 creates ExteriorWall
            // "Surface-5" for a segment, and zone 1, meeting that segment, reuses "Surface-5" as
            // InteriorWall.
            if ((surface = walls.get(edge.wall)) != null) {
              surface.type = SurfaceType.InteriorWall;
              surfaceList.add(surface);
            } else {
              List<Point3> points = new ArrayList<>();
              Point2 start = edge.start();
              Point2 end = edge.end;
              Matrix4 transform = building.getTransform();
              // The wall quad runs start-bottom, end-bottom, end-top, start-top.
              points.add(transform.transform(new Vector3(start.coords[0], start.coords[1], 0)).toPoint3());
              points.add(transform.transform(new Vector3(end.coords[0], end.coords[1], 0)).toPoint3());
              points.add(transform.transform(new Vector3(end.coords[0], end.coords[1], building.height)).toPoint3());
              points.add(transform.transform(new Vector3(start.coords[0], start.coords[1], building.height)).toPoint3());

              surface = new Surface(SurfaceType.ExteriorWall);
              surface.name = "Surface-" + surfaceCount++;
              surface.setPoints(points);

              for (Opening wallOpening : ((WallSegment)edge.wall).openings) {
                WallSegment fragment = (WallSegment)edge.wall;

                GbxmlOpeningType openingType;
                switch (wallOpening.type) {
                  case DOOR:
                    openingType = GbxmlOpeningType.NonSlidingDoor;
                    break;
                  case WINDOW:
                    openingType = GbxmlOpeningType.OperableWindow;
                    break;
                  default:
                    // Opening types other than door and window abort the whole conversion.
                    throw new IllegalArgumentException("Unknown type: " + wallOpening.type);
                }

                GbxmlOpening
                  opening = new GbxmlOpening(openingType);
                // a is the segment's direction vector; c lies at the fraction position along it,
                // and d and e sit half the opening width either side of c. For a segment from
                // (0,0) to (4,0) with position 0.5 and width 1: a is (4,0), c is (2,0), d is
                // (1.5,0) and e is (2.5,0).
                Point2 a = fragment.end.start().minus(fragment.getStartVector());
                Point2 c = a.scale(wallOpening.position).plus(fragment.getStartVector());
                Point2 d = c.minus(a.normalize().scale(wallOpening.width / 2.0));
                Point2 e = c.plus(a.normalize().scale(wallOpening.width / 2.0));
                double sillHeight = wallOpening.getSillHeight();
                double topHeight = wallOpening.getTopHeight();
                List<Point3> openingPoints = new ArrayList<>();
                // The opening rectangle spans from the sill height to the top height, in the same
                // vertex order as the wall quad.
                openingPoints.add(transform.transform(new Vector3(d.coords[0], d.coords[1], sillHeight)).toPoint3());
                openingPoints.add(transform.transform(new Vector3(e.coords[0], e.coords[1], sillHeight)).toPoint3());
                openingPoints.add(transform.transform(new Vector3(e.coords[0], e.coords[1], topHeight)).toPoint3());
                openingPoints.add(transform.transform(new Vector3(d.coords[0], d.coords[1], topHeight)).toPoint3());
                opening.name = "Opening-" + openingCount++;
                opening.setPoints(openingPoints);
                surface.addOpening(opening);
              }

              surfaceList.add(surface);
              // Recording the segment only after the surface is complete lets a later zone find it
              // with all its openings attached.
              walls.put((WallSegment)edge.wall, surface);
            }
          }
          spaceSurfaces.addAll(surfaceList);
        }
        // A reused shared wall is added to this space as well, so each space lists all of its
        // bounding surfaces.
        spaceSurfaces.forEach(space::addSurface);

        spaceSurfaces.forEach(surface ->{
          surfaces.put(spaceComponent,surface);
          surfaceSpaces.put(surface,space);
        });

        model.addSpace(space);
      }
    } else if ((spaceComponent instanceof Prism) || (spaceComponent instanceof Mesh) || (
                 spaceComponent instanceof Skylight)) {
      Space space = new Space();
      space.id="Space-" + spaceCount++;

      List<Surface> spaceSurfaces = new ArrayList<>();

      for (Shape spaceLoop : spaceComponent.getLoops()) {
        Vector3 normal = PolygonUtils.computeNormal(spaceLoop.getPoints());
        SurfaceType surfaceType;
        // Loops are classified by the vertical part of their normal: below -0.1 gives Roof, above
        // 0.1 gives SlabOnGrade, and anything nearer horizontal is a wall. A normal of (0,0,-1)
        // therefore gives Roof.
        if (normal.z()<-0.1) {
          surfaceType = SurfaceType.Roof;
        } else if (normal.z()>0.1) {
          surfaceType = SurfaceType.SlabOnGrade;
        } else {
          surfaceType = SurfaceType.ExteriorWall;
        }

        Surface surface = new Surface(surfaceType);
        surface.name = "Surface-" + surfaceCount++;
        surface.setPoints(CollectionUtils.map(spaceLoop.getPoints(),s->new Hit(s)));

        spaceSurfaces.add(surface);
      }

      spaceSurfaces.forEach(space::addSurface);
      spaceSurfaces.forEach(surface->{
        surfaces.put(spaceComponent,surface);
        surfaceSpaces.put(surface,space);
      });

      model.addSpace(space);
    } else if (spaceComponent instanceof Floor) {
      ((Floor)spaceComponent).children.forEach(child -> convertSpace(child, model, surfaces, surfaceSpaces));
    }
  }

  /**
   * Every unordered pair of components in surfaces is checked for coplanar exterior faces. Faces
   * of both components lying in the same plane are united, each resulting polygon becomes a new
   * surface, and the original faces are removed from their spaces and from both maps.
   */
  public final void createInteriorSurfaces(final BiMultiMap<Component, Surface> surfaces, final BiMultiMap<Surface, Space> surfaceSpaces)
  {
    // Bounds are computed once per component before pairing. The box is expanded after it is
    // stored, which still works because the map holds the same object, and the 0.01 margin lets
    // components that merely touch count as intersecting.
    Map<Component, BoundingBox> bounds = new HashMap<>();
    surfaces.keys().forEach(component -> {
      double x0 = Double.MAX_VALUE;
      double x1 = -Double.MAX_VALUE;
      double y0 = Double.MAX_VALUE;
      double y1 = -Double.MAX_VALUE;
      double z0 = Double.MAX_VALUE;
      double z1 = -Double.MAX_VALUE;
      for (Shape loop : component.getLoops()) {
        for (Vector3 s : loop.getPoints()) {
          x0 = Math.min(x0, s.x());
          x1 = Math.max(x1, s.x());
          y0 = Math.min(y0, s.y());
          y1 = Math.max(y1, s.y());
          z0 = Math.min(z0, s.z());
          z1 = Math.max(z1, s.z());
        }
      }
      BoundingBox bound;
      bounds.put(component, bound = new BoundingBox(x0, y0, z0, x1, y1, z1));
      bound.expand(0.01);
    });

    BiConsumer<Component, Component> createInteriorBetween = (first, second) -> {
      Set<Surface> firstSurfaces = surfaces.valuesOf(first);
      Set<Surface> secondSurfaces = surfaces.valuesOf(second);

      if (!bounds.get(first).intersects(bounds.get(second))) {
        // Early bail out if no intersection between bounds
        return;
      }

      // The vertical axis is always tested so floors and roofs can be matched; horizontal normals
      // of the first component's exterior faces add the wall directions.
      List<Vector3> xyAxisNormals = new ArrayList<>();
      xyAxisNormals.add(new Vector3(0, 0, 1));
      firstSurfaces.forEach(firstSurface -> {
        if (!isExteriorType(firstSurface.type)) {
          return;
        }

        Vector3 normal = PolygonUtils.computeNormal(firstSurface.getPoints());
        if (Math.abs(normal.z()) < 0.001) {
          xyAxisNormals.add(normal);
        }
      });

      for (Vector3 axis : CollectionUtils.distinctBy(xyAxisNormals, s -> {
        // The key folds opposite normals together where the sign flip allows it: (1,0,0) flips to
        // (-1,0,0), and both give the key [-100,0,0]. Truncating to hundredths merges normals that
        // differ only by rounding.
        if ((s.x() > 0) ^ (s.y() > 0) ^ (s.z() > 0)) {
          s = s.scale(-1);
        }
        // Darned numerical rounding errors. We round them off
        return List.of((int)(s.x() * 100), (int)(s.y() * 100), (int)(s.z() * 100));
      })) {
        SortedMap<Double, List<Surface>> firstProjections = sortByOffset(firstSurfaces, axis);
        SortedMap<Double, List<Surface>> secondProjections = sortByOffset(secondSurfaces, axis);
        // Receives the coplanar exterior faces of both components at one matched offset. Each loop
        // from the union becomes a new surface, with its type taken from the loop's normal.
        BiConsumer<List<Surface>, List<Surface>> intersectFunc = (firstInt, secondInt) -> {
          List<Loop> intersect;
          for (Loop loop1 : (intersect = PolygonClipper.union(
            CollectionUtils.map(firstInt, l -> new Loop(CollectionUtils.map(l.getPoints(), s -> s.point()), l)),
            CollectionUtils.map(secondInt, l -> new Loop(CollectionUtils.map(l.getPoints(), s -> s.point()), l)))
            )) {
            SurfaceType type;
            if (PolygonUtils.computeNormal(loop1.getPoints()).z() > 0.99) {
              type = SurfaceType.InteriorFloor;
            } else {
              type = SurfaceType.InteriorWall;
            }
            Surface interior = new Surface(type);
            List<Hit> toConvert = CollectionUtils.map(loop1.getPoints(), point -> new Hit(point));
            // Loops with fewer than three points produce no surface, but their source faces are
            // still removed by the second loop below.
            if (toConvert.size() >= 3) {
              interior.setPoints(toConvert);
              interior.name = "Surface-" + surfaceCount++;

              List<Space> spaces = CollectionUtils.flatMap(loop1.surfaces, s -> surfaceSpaces.valuesOf(s));
              SurfaceType originalType = loop1.surfaces.iterator().next().type;
              // Both sides are interior and belong to multiple spaces. Otherwise the surface must be one with an external side.
              interior.type = spaces.size() > 1 ? type : originalType;

              for (Surface surface : loop1.surfaces) {
                for (GbxmlOpening op : surface.openings) {
                  // Each opening of a source face is clipped to the new polygon, and every clipped
                  // piece becomes a separately numbered opening.
                  List<Vector3> clipPoly = CollectionUtils.map(op.getPoints(), o -> new Vector3(o));
                  List<List<Vector3>> clipped = PolygonClipper.intersect(CollectionUtils.map(interior.getPoints(), s -> new Vector3(s)), clipPoly);
                  for (List<Vector3> poly : clipped) {
                    GbxmlOpening opening = new GbxmlOpening(op.type);
                    opening.name = "Opening-" + openingCount++;
                    opening.setPoints(CollectionUtils.map(poly, p -> new Hit(p)));
                    interior.addOpening(opening);
                  }
                }

                // The keys are iterated over a copy so the put calls cannot disturb the key set
                // being walked.
                new ArrayList<>(surfaces.keysOf(surface)).forEach(component -> {
                  surfaces.put(component, interior);
                });
              }

              for (Space space : spaces) {
                space.surfaces.add(interior);
                surfaceSpaces.put(interior, space);
              }
            }
          }

          // Removal runs only after every union loop has been processed, so the lookups above
          // still find the original faces and their spaces.
          for (Loop loop : intersect) {
            for (Surface surface : loop.surfaces) {
              surfaceSpaces.valuesOf(surface).forEach(space -> {
                space.surfaces.remove(surface);
              });
              new ArrayList<>(surfaces.keysOf(surface)).forEach(component -> surfaces.remove(component, surface));
              surfaceSpaces.removeKey(surface);
            }
          }
        };
        // With no parallel faces on one side there is nothing to pair for this axis.
        if (secondProjections.isEmpty() || firstProjections.isEmpty()) {
          continue;
        }

        Iterator<Map.Entry<Double, List<Surface>>> firstIter = firstProjections.entrySet().iterator();
        Iterator<Map.Entry<Double, List<Surface>>> secondIter = secondProjections.entrySet().iterator();

        // The two sorted offset lists are walked like a merge. Offsets within 0.01 are paired and
        // both sides advance; otherwise the smaller side advances. For first [-3.0, 2.0] and
        // second [2.005, 5.0], -3.0 is skipped, 2.0 pairs with 2.005, and the walk stops when the
        // first list runs out.
        Map.Entry<Double, List<Surface>> fit = firstIter.next();
        Map.Entry<Double, List<Surface>> sit = secondIter.next();
        while (true) {
          if (fit == null || sit == null) {
            break;
          }

          double fp = fit.getKey();
          double sp = sit.getKey();
          if (Math.abs(fp - sp) <= 0.01) {
            intersectFunc.accept(fit.getValue(), sit.getValue());
            fit = firstIter.hasNext() ? firstIter.next() : null;
            sit = secondIter.hasNext() ? secondIter.next() : null;
          } else if (fp<sp) {
            fit = firstIter.hasNext() ? firstIter.next() : null;
          } else {
            sit = secondIter.hasNext() ? secondIter.next() : null;
          }
        }
      }
    };

    // Each pair is visited once, so n components give n(n-1)/2 calls.
    List<Component> components = new ArrayList<>(surfaces.keys());
    for (int i = 0; i < components.size(); i++) {
      for (int j = i + 1; j < components.size(); j++) {
        createInteriorBetween.accept(components.get(i), components.get(j));
      }
    }
  }

  /**
   * Groups exterior surfaces whose normal is parallel to the axis, keyed by a signed offset. The
   * offset is the length of the surface origin minus the axis vector, negated when that difference
   * points along the axis. For axis (0,0,1), an origin at (0,0,3) gives -2 and an origin at
   * (0,0,-1) gives 2. Keys are exact doubles, so the 0.01 tolerance is applied only by the
   * caller's walk.
   */
  private static SortedMap<Double, List<Surface>> sortByOffset(
    final Set<Surface> surfaces, final Vector3 axis)
  {
    SortedMap<Double, List<Surface>> projections = new TreeMap<>();
    surfaces.forEach(surface -> {
      if (!isExteriorType(surface.type)) {
        // skip surfaces that are currently interior
        return;
      }

      Vector3 surfaceOrigin = new Vector3(surface.getOrigin());
      Vector3 normal = PolygonUtils.computeNormal(surface.getPoints());
      if (normal.isParallel(axis)) {
        Vector3 planePoint = surfaceOrigin.subtract(axis);
        double offset = Math.sqrt(planePoint.lengthSquared());
        if (axis.dot(planePoint)>0) {
          offset = -offset;
        }
        projections.computeIfAbsent(offset, d -> new ArrayList<>()).add(surface);
      }
    });

    SortedMap<Double,List<Surface>> safeCopy = new TreeMap<>();
    for (Map.Entry<Double, List<Surface>> p : projections.entrySet()) {
      safeCopy.put(p.getKey(), new ArrayList<>(p.getValue()));
    }
    return safeCopy;
  }

  /**
   * Any type besides the five listed, Shade included, throws, so such surfaces must not reach this
   * check.
   */
  private static boolean isExteriorType(final SurfaceType type)
  {
    switch (type) {
      case ExteriorWall: return true;
      case SlabOnGrade: return true;
      case Roof: return true;
      case InteriorWall: return false;
      case InteriorFloor: return false;
      default: throw new IllegalArgumentException("Unknown type:" + type);
    }
  }

  /**
   * Polygons that are untyped, or typed as openings without an explicit parent surface, are tested
   * against every surface of a space whose bounds, grown by 0.1, overlap the polygon's bounds.
   * Matching polygons become openings, and untyped polygons that never match become shades.
   */
  public final void addOpeningsAndShades(
    final BuildingModel doc,
    final BiMultiMap<Component, Surface> surfaces,
    final BiMultiMap<Component, GbxmlOpening> openings,
    final BiMultiMap<Surface, Space> surfaceSpaces,
    final ModelItem model)
  {
    Set<Polygon3D> used = new HashSet<>();
    List<Component> polyComponents = CollectionUtils.filter(doc.elements, s -> s instanceof Polygon3D);

    SpatialIndex<Surface> index = new SpatialIndex<>();
    surfaceSpaces.keys().forEach(surface->{
      BoundingBox bounds;
      (bounds=PolygonUtils.computeBounds(surface.getPoints())).expand(0.1);

      index.insert(bounds,surface);
    });

    for (Component polyComponent : polyComponents) {
      if ((polyComponent instanceof Polygon3D)) {
        Polygon3D thisPoly = (Polygon3D)polyComponent;
        // Typed surfaces and parented openings are built by convertSurfaces instead.
        if ((thisPoly.gbxmlType != null) && (!isOpeningType(thisPoly.gbxmlType) || (thisPoly.gbxmlParentSurface != null))) {
          // If the polygon is a surface it's taken care of somewhere else.
          // Same if it is a subtype but has an explicit assignment
          continue;
        }

        // A polygon can overlap several candidate parents, and each parent it fits gets its own
        // opening.
        index.query(PolygonUtils.computeBounds(thisPoly.getWorldVertices())).forEach(parent->{
          List<Vector3> thisPolyPoints = thisPoly.getWorldVertices();
          GbxmlOpeningType type;
          {
            if (thisPoly.gbxmlType!=null) {
              // A typed opening is attached to every overlapping candidate without any geometric
              // test.
              type = isOpeningType(thisPoly.gbxmlType) ? GbxmlOpeningType.valueOf(thisPoly.gbxmlType) : null;
            } else {
              List<Hit> parentPoints = parent.getPoints();
              Vector3 normal1 = PolygonUtils.computeNormal(thisPolyPoints);
              Vector3 normal2 = PolygonUtils.computeNormal(parentPoints);
              // An untyped polygon must be parallel to the parent and, judged by its first vertex,
              // lie within 0.01 of the parent's plane.
              if (!normal1.isParallel(normal2)) {
                type = null;
              } else {
                Vector3 start = thisPolyPoints.get(0);
                Vector3 pivot = parentPoints.get(0).point();
                if (Math.abs(start.subtract(pivot).dot(normal2))>0.01) {
                  type = null;
                } else {
                  // A vertex on an edge of the parent makes it a door, otherwise it is a window.
                  // Every vertex must lie on an edge or inside the parent.
                  boolean anyVertexOnEdge = false;
                  boolean allVerticesInside = true;
                  for (Vector3 vertex : thisPolyPoints) {
                    List<Hit> edges = new ArrayList<>(parent.getPoints());
                    boolean onEdge = false;
                    for (int i = 0; i<edges.size(); ++i) {
                      Hit e1 = edges.get(i);
                      Hit e2 = edges.get((i + 1) % edges.size());

                      // The vertex lies on the edge from e1 to e2 when the vector from e1 to the
                      // vertex and the vector from the vertex to e2 point the same way.
                      if (vertex.subtract(new Vector3(e1)).isSameDirection(new Vector3(e2).subtract(vertex))) {
                        onEdge = true;
                        break;
                      }
                    }
                    anyVertexOnEdge |= onEdge;
                    if (!onEdge && !PolygonUtils.containsPoint(parentPoints, vertex)) {
                      allVerticesInside = false;
                      break;
                    }
                  }
                  if (!allVerticesInside) {
                    type = null;
                  } else {
                    // For example, a rectangle whose bottom vertices lie on a wall's lower edge
                    // becomes a door, while one wholly inside the wall becomes a window.
                    type = anyVertexOnEdge ? GbxmlOpeningType.NonSlidingDoor : GbxmlOpeningType.OperableWindow;
                  }
                }
              }
            }
          }

          if (type != null) {
            GbxmlOpening opening = new GbxmlOpening(type);
            opening.name = "Opening-" + openingCount++;
            opening.setPoints(CollectionUtils.map(
              thisPoly.getWorldVertices(),
              s -> new Hit(s)));
            // The polygon's notes become the window type id and its label the construction id.
            opening.windowTypeId = thisPoly.notes;
            opening.constructionId = thisPoly.label;
            parent.addOpening(opening);
            openings.put(polyComponent, opening);

            // Marking the polygon keeps the second loop from also turning it into a shade.
            used.add(thisPoly);
          }
        });
      }
    }

    for (Component polyComponent : polyComponents) {
      if (!(polyComponent instanceof Polygon3D p) || (p.gbxmlType!=null) || used.contains(p)) {
        // typed polygons and polygons used as openings are no shades
        continue;
      }

      Surface shade = new Surface(SurfaceType.Shade);
      shade.name = "Surface-" + surfaceCount++;
      shade.setPoints(CollectionUtils.map(
        p.getWorldVertices(),
        s -> new Hit(s)));
      shade.constructionId = p.label;
      model.shades.add(shade);

      // The shade is recorded in surfaces but not in surfaceSpaces. Because isExteriorType rejects
      // Shade, calling createInteriorSurfaces later on the same map would throw once any shade had
      // been added.
      surfaces.put(polyComponent,shade);
    }
  }

  private static boolean isOpeningType(final String type)
  {
    // A constant matches when its toString equals the given string; a null type matches nothing.
    return CollectionUtils.anyMatch(Arrays.asList(GbxmlOpeningType.values()),s -> s.toString().equals(type));
  }

  /**
   * Runs two passes over the elements: the first builds surfaces from polygons whose type names a
   * SurfaceType, and the second builds openings. Openings are attached through gbxmlParentSurface,
   * so all parents must already exist, which is why the passes run in this order.
   */
  public final void convertSurfaces(
    final BuildingModel doc,
    final ModelItem model,
    final BiMultiMap<Component, Surface> surfaces,
    final BiMultiMap<Surface, Space> surfaceSpaces,
    final BiMultiMap<Component, GbxmlOpening> openings)
  {
    Map<String,Space> spaces = new HashMap<>();
    Map<String,Surface> surfacesById = new HashMap<>();

    for (Component surfaceComponent : doc.elements) {
      if ((surfaceComponent instanceof Polygon3D)) {
        Polygon3D polygon = (Polygon3D)surfaceComponent;
        if ((polygon.gbxmlType==null)) {
          continue;
        }
        String type = polygon.gbxmlType;

        SurfaceType surfaceType =
          CollectionUtils.find(Arrays.asList(SurfaceType.values()), s -> s.toString().equals(type));
        if (surfaceType==null) {
          continue;
        }

        Surface surface = new Surface(surfaceType);
        surface.name = "Surface-" + surfaceCount++;
        surface.setPoints(CollectionUtils.map(polygon.getWorldVertices(), s -> new Hit(s)));
        surface.constructionId = polygon.label;
        // Surfaces are indexed by their gbXML id; a repeated id keeps only the last surface for
        // parent lookups.
        surfacesById.put(polygon.gbxmlId,surface);

        for (String zone : polygon.gbxmlSpaces) {
          final Space space;
          // Spaces are keyed by zone name within this call only; the first surface naming a zone
          // creates its space and adds it to the model.
          if (spaces.containsKey(zone)) {
            space = spaces.get(zone);
            surfaceSpaces.put(surface,space);
          } else {
            space = new Space();
            space.id = "Space-" + spaceCount++;
            spaces.put(zone, space);

            model.addSpace(space);
          }
          space.addSurface(surface);
          surfaceSpaces.put(surface,space);
        }

        surfaces.put(surfaceComponent,surface);
      }
    }

    for (Component surfaceComponent : doc.elements) {
      if (!(surfaceComponent instanceof Polygon3D)) {
        // not a surface
        continue;
      }

      Polygon3D polygon = (Polygon3D)surfaceComponent;
      if (polygon.gbxmlType==null) {
        // not a surface
        continue;
      }

      if (!isOpeningType(polygon.gbxmlType)) {
        // Not an opening
        continue;
      }


      GbxmlOpening opening = new GbxmlOpening(GbxmlOpeningType.valueOf(polygon.gbxmlType));
      opening.name= "Opening-"+openingCount++;
      opening.windowTypeId = polygon.notes;
      opening.constructionId = polygon.label;
      opening.setPoints(CollectionUtils.map(
        polygon.getWorldVertices(),
        s->new Hit(s)));
      // The opening is built and numbered before its parent is looked up, so an unknown parent
      // discards it and leaves a gap in the opening numbers.
      Surface parentSurf = surfacesById.get(polygon.gbxmlParentSurface);
      if (parentSurf==null) {
        continue;
      }

      parentSurf.addOpening(opening);
      openings.put(surfaceComponent,opening);
    }
  }

}
