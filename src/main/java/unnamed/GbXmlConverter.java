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
  public int spaceCount;
  public int surfaceCount;
  public int openingCount;
  private static Namespace GBXML_NAMESPACE = Namespace.getNamespace("http://www.gbxml.org/schema");

  public static String filterNamespace(String input)
  {
    Document document = XmlUtils.parseXml(input);
    removeForeignChildren(document.getRootElement());
    return new XMLOutputter(Format.getPrettyFormat()).outputString(document);
  }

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

  public static String appendChildren(final String xml, final Element children)
  {
    Document document = XmlUtils.parseXml(xml);

    children.getChildren().forEach(xContact -> {
      document.getRootElement().addContent(xContact.clone());
    });
    return new XMLOutputter(Format.getPrettyFormat()).outputString(document);
  }

  public static BiMultiMap<Component, String> merge(final BiMultiMap<Component, Surface> openingsAndWindowsSpaces,
                                 final BiMultiMap<Component, Opening2> openingSpaces) {
    BiMultiMap<Component, String> merged = new BiMultiMap<>();

    openingsAndWindowsSpaces.forEachEntry((space, surface) -> {
      merged.put(space,surface.name);
    });

    openingSpaces.forEachEntry((space, surface) -> {
      merged.put(space,surface.name);
    });

    return merged;
  }

  public final void convertSpace(
    final Component spaceComponent,
    final ModelItem model,
    final BiMultiMap<Component, Surface> surfaces,
    final BiMultiMap<Surface, Space> map)
  {
    if (spaceComponent instanceof BuildingBlock building) {
      // Exterior walls by wall segment, so a wall shared by two zones becomes an interior wall
      Map<WallSegment, Surface> walls = new HashMap<>();
      List<List<Edge>> merged = new SurfaceMerger().merge(building);

      for (List<Edge> zone : merged) {
        Space space = new Space();
        space.id="Space-" + spaceCount++;

        List<Surface> spaceSurfaces = new ArrayList<>();
        List<Surface> floorSurfaces = new ArrayList<>();
        {
          // Floor
          List<Surface> surfaceList = new ArrayList<>();
          {
            List<Point3> points = new ArrayList<>();
            Matrix4 transform = building.getTransform();

            for (Edge rowData : zone) {
              points.add(transform.transform(new Vector3(rowData.start().coords[0], rowData.start().coords[1], 0)).toPoint3());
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

            for (Edge rowData : zone) {
              points.add(transform.transform(new Vector3(rowData.start().coords[0], rowData.start().coords[1], building.height)).toPoint3());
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

          for (Edge rowData : zone) {
            Surface surface;
            if ((surface = walls.get(rowData.wall)) != null) {
              surface.type = SurfaceType.InteriorWall;
              surfaceList.add(surface);
            } else {
              List<Point3> points = new ArrayList<>();
              Point2 start = rowData.start();
              Point2 end = rowData.end;
              Matrix4 transform = building.getTransform();
              points.add(transform.transform(new Vector3(start.coords[0], start.coords[1], 0)).toPoint3());
              points.add(transform.transform(new Vector3(end.coords[0], end.coords[1], 0)).toPoint3());
              points.add(transform.transform(new Vector3(end.coords[0], end.coords[1], building.height)).toPoint3());
              points.add(transform.transform(new Vector3(start.coords[0], start.coords[1], building.height)).toPoint3());

              surface = new Surface(SurfaceType.ExteriorWall);
              surface.name = "Surface-" + surfaceCount++;
              surface.setPoints(points);

              for (Opening wallOpening : ((WallSegment)rowData.wall).openings) {
                WallSegment fragment = (WallSegment)rowData.wall;

                OpeningType2 type2;
                switch (wallOpening.type) {
                  case DOOR:
                    type2 = OpeningType2.NonSlidingDoor;
                    break;
                  case WINDOW:
                    type2 = OpeningType2.OperableWindow;
                    break;
                  default:
                    throw new IllegalArgumentException("Unknown type: " + wallOpening.type);
                }

                Opening2
                  opening = new Opening2(type2);
                Point2 a = fragment.end.start().minus(fragment.getStartVector());
                Point2 c = a.scale(wallOpening.position).plus(fragment.getStartVector());
                Point2 d = c.minus(a.normalize().scale(wallOpening.width / 2.0));
                Point2 e = c.plus(a.normalize().scale(wallOpening.width / 2.0));
                double sillHeightA = building.height;
                double sillHeight = wallOpening.getSillHeight();
                double topHeightA = building.height;
                double topHeight = wallOpening.getTopHeight();
                List<Point3> points1 = new ArrayList<>();
                Matrix4 transform1 = building.getTransform();
                points1.add(transform1.transform(new Vector3(d.coords[0], d.coords[1], sillHeight)).toPoint3());
                points1.add(transform1.transform(new Vector3(e.coords[0], e.coords[1], sillHeight)).toPoint3());
                points1.add(transform1.transform(new Vector3(e.coords[0], e.coords[1], topHeight)).toPoint3());
                points1.add(transform1.transform(new Vector3(d.coords[0], d.coords[1], topHeight)).toPoint3());
                opening.name = "Opening-" + openingCount++;
                opening.setPoints(points1);
                surface.addOpening(opening);
              }

              surfaceList.add(surface);
              walls.put((WallSegment)rowData.wall, surface);
            }
          }
          spaceSurfaces.addAll(surfaceList);
        }
        spaceSurfaces.forEach(space::addSurface);

        spaceSurfaces.forEach(surface ->{
          surfaces.put(spaceComponent,surface);
          map.put(surface,space);
        });

        model.addItem(space);
      }
    } else if ((spaceComponent instanceof Prism) || (spaceComponent instanceof Mesh) || (
                 spaceComponent instanceof Skylight)) {
      Space space = new Space();
      space.id="Space-" + spaceCount++;

      List<Surface> spaceSurfaces = new ArrayList<>();

      for (Shape spaceLoop : spaceComponent.getLoops()) {
        Vector3 normal = PolygonUtils.computeNormal(spaceLoop.getPoints());
        SurfaceType surfaceType;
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
      spaceSurfaces.forEach(columnDefStep->{
        surfaces.put(spaceComponent,columnDefStep);
        map.put(columnDefStep,space);
      });

      model.addItem(space);
    } else if (spaceComponent instanceof Floor) {
      ((Floor)spaceComponent).children.forEach(child -> convertSpace(child, model, surfaces, map));
    }
  }

  public final void createInteriorSurfaces(final BiMultiMap<Component, Surface> surfaces, final BiMultiMap<Surface, Space> spaceOrigins)
  {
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

    BiConsumer<Component, Component> comp2 = (first, second) -> {
      Set<Surface> firstSurfaces = surfaces.valuesOf(first);
      Set<Surface> secondSurfaces = surfaces.valuesOf(second);

      if (!bounds.get(first).intersects(bounds.get(second))) {
        // Early bail out if no intersection between bounds
        return;
      }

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

      for (Vector3 vec32 : CollectionUtils.distinctBy(xyAxisNormals, s -> {
        if ((s.x() > 0) ^ (s.y() > 0) ^ (s.z() > 0)) {
          s = s.scale(-1);
        }
        // Darned numerical rounding errors. We round them off
        return List.of((int)(s.x() * 100), (int)(s.y() * 100), (int)(s.z() * 100));
      })) {
        SortedMap<Double, List<Surface>> firstProjections = sortByOffset(firstSurfaces, vec32);
        SortedMap<Double, List<Surface>> secondProjections = sortByOffset(secondSurfaces, vec32);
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
            if (toConvert.size() >= 3) {
              interior.setPoints(toConvert);
              interior.name = "Surface-" + surfaceCount++;

              List<Space> sortedSpaces = CollectionUtils.flatMap(loop1.surfaces, s -> spaceOrigins.valuesOf(s));
              SurfaceType originalType = loop1.surfaces.iterator().next().type;
              // Both sides are interior and belong to multiple spaces. Otherwise the surface must be one with an external side.
              interior.type = sortedSpaces.size() > 1 ? type : originalType;

              for (Surface surface : loop1.surfaces) {
                for (Opening2 op : surface.openings) {
                  List<Vector3> clipPoly = CollectionUtils.map(op.getPoints(), o -> new Vector3(o));
                  List<List<Vector3>> clipped = PolygonClipper.intersect(CollectionUtils.map(interior.getPoints(), s -> new Vector3(s)), clipPoly);
                  for (List<Vector3> poly : clipped) {
                    Opening2 opening = new Opening2(op.type);
                    opening.name = "Opening-" + openingCount++;
                    opening.setPoints(CollectionUtils.map(poly, p -> new Hit(p)));
                    interior.addOpening(opening);
                  }
                }

                new ArrayList<>(surfaces.keysOf(surface)).forEach(component -> {
                  surfaces.put(component, interior);
                });
              }

              for (Space space : sortedSpaces) {
                space.surfaces.add(interior);
                spaceOrigins.put(interior, space);
              }
            }
          }

          for (Loop loop : intersect) {
            for (Surface surface : loop.surfaces) {
              spaceOrigins.valuesOf(surface).forEach(space -> {
                space.surfaces.remove(surface);
              });
              new ArrayList<>(surfaces.keysOf(surface)).forEach(component -> surfaces.remove(component, surface));
              spaceOrigins.removeKey(surface);
            }
          }
        };
        if (secondProjections.isEmpty() || firstProjections.isEmpty()) {
          continue;
        }

        Iterator<Map.Entry<Double, List<Surface>>> firstIter = firstProjections.entrySet().iterator();
        Iterator<Map.Entry<Double, List<Surface>>> secondIter = secondProjections.entrySet().iterator();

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

    List<Component> components = new ArrayList<>(surfaces.keys());
    for (int i = 0; i < components.size(); i++) {
      for (int j = i + 1; j < components.size(); j++) {
        comp2.accept(components.get(i), components.get(j));
      }
    }
  }

  private static SortedMap<Double, List<Surface>> sortByOffset(
    final Set<Surface> surfaces, final Vector3 vec32)
  {
    SortedMap<Double, List<Surface>> projections = new TreeMap<>();
    surfaces.forEach(firstSurface -> {
      if (!isExteriorType(firstSurface.type)) {
        // skip surfaces that are currently interior
        return;
      }

      Vector3 surfaceOrigin = new Vector3(firstSurface.getOrigin());
      Vector3 normal = PolygonUtils.computeNormal(firstSurface.getPoints());
      if (normal.isParallel(vec32)) {
        Vector3 planePoint = surfaceOrigin.subtract(vec32);
        double offset = Math.sqrt(planePoint.lengthSquared());
        if (vec32.dot(planePoint)>0) {
          offset = -offset;
        }
        projections.computeIfAbsent(offset, d -> new ArrayList<>()).add(firstSurface);
      }
    });

    SortedMap<Double,List<Surface>> safeCopy = new TreeMap<>();
    for (Map.Entry<Double, List<Surface>> p : projections.entrySet()) {
      safeCopy.put(p.getKey(), new ArrayList<>(p.getValue()));
    }
    return safeCopy;
  }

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

  public final void addOpeningsAndShades(
    final BuildingModel doc,
    final BiMultiMap<Component, Surface> surfaces,
    final BiMultiMap<Component, Opening2> openingsAndWindowsSpaces,
    final BiMultiMap<Surface, Space> openingSpaces,
    final ModelItem model)
  {
    Set<Polygon3D> used = new HashSet<>();
    List<Component> polyComponents = CollectionUtils.filter(doc.elements, s -> s instanceof Polygon3D);

    SpatialIndex<Surface> index = new SpatialIndex<>();
    openingSpaces.keys().forEach(surface->{
      BoundingBox bounds1;
      (bounds1=PolygonUtils.computeBounds(surface.getPoints())).expand(0.1);

      index.insert(bounds1,surface);
    });

    for (Component polyComponent : polyComponents) {
      if ((polyComponent instanceof Polygon3D)) {
        Polygon3D thisPoly = (Polygon3D)polyComponent;
        if ((thisPoly.gbxmlType != null) && (!isOpeningType(thisPoly.gbxmlType) || (thisPoly.gbxmlParentSurface != null))) {
          // If the polygon is a surface it's taken care of somewhere else.
          // Same if it is a subtype but has an explicit assignment
          continue;
        }

        index.query(PolygonUtils.computeBounds(thisPoly.getWorldVertices())).forEach(parent->{
          List<Vector3> thisPolyPoints = thisPoly.getWorldVertices();
          OpeningType2 type;
          {
            if (thisPoly.gbxmlType!=null) {
              type = isOpeningType(thisPoly.gbxmlType) ? OpeningType2.valueOf(thisPoly.gbxmlType) : null;
            } else {
              List<Hit> parentPoints = parent.getPoints();
              Vector3 normal1 = PolygonUtils.computeNormal(thisPolyPoints);
              Vector3 normal2 = PolygonUtils.computeNormal(parentPoints);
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
                  boolean anyEdgeExceeded = false;
                  boolean allVerticesInside = true;
                  for (Vector3 vertex : thisPolyPoints) {
                    List<Hit> edges = new ArrayList<>(parent.getPoints());
                    boolean onEdge = false;
                    for (int i = 0; i<edges.size(); ++i) {
                      Hit e1 = edges.get(i);
                      Hit e2 = edges.get((i + 1) % edges.size());

                      if (vertex.subtract(new Vector3(e1)).isSameDirection(new Vector3(e2).subtract(vertex))) {
                        onEdge = true;
                        break;
                      }
                    }
                    anyEdgeExceeded |= onEdge;
                    if (!onEdge && !PolygonUtils.containsPoint(parentPoints, vertex)) {
                      allVerticesInside = false;
                      break;
                    }
                  }
                  if (!allVerticesInside) {
                    type = null;
                  } else {
                    type = anyEdgeExceeded ? OpeningType2.NonSlidingDoor : OpeningType2.OperableWindow;
                  }
                }
              }
            }
          }

          if (type != null) {
            Opening2 opening = new Opening2(type);
            opening.name = "Opening-" + openingCount++;
            opening.setPoints(CollectionUtils.map(
              thisPoly.getWorldVertices(),
              s -> new Hit(s)));
            opening.id = thisPoly.notes;
            opening.label = thisPoly.label;
            parent.addOpening(opening);
            openingsAndWindowsSpaces.put(polyComponent, opening);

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

      Surface curve = new Surface(SurfaceType.Shade);
      curve.name = "Surface-" + surfaceCount++;
      curve.setPoints(CollectionUtils.map(
        p.getWorldVertices(),
        s -> new Hit(s)));
      curve.label = p.label;
      model.extras.add(curve);

      surfaces.put(polyComponent,curve);
    }
  }

  private static boolean isOpeningType(final String type)
  {
    return CollectionUtils.anyMatch(Arrays.asList(OpeningType2.values()),s -> s.toString().equals(type));
  }

  public final void convertSurfaces(
    final BuildingModel doc,
    final ModelItem model,
    final BiMultiMap<Component, Surface> surfaces,
    final BiMultiMap<Surface, Space> openingSpaces,
    final BiMultiMap<Component, Opening2> openingsAndWindowsSpaces)
  {
    Map<String,Space> spaces = new HashMap<>();
    Map<String,Surface> ids = new HashMap<>();

    for (Component surfaceComponent : doc.elements) {
      if ((surfaceComponent instanceof Polygon3D)) {
        Polygon3D surfaceComponent2 = (Polygon3D)surfaceComponent;
        if ((surfaceComponent2.gbxmlType==null)) {
          continue;
        }
        String type = surfaceComponent2.gbxmlType;

        SurfaceType castType =
          CollectionUtils.find(Arrays.asList(SurfaceType.values()), s -> s.toString().equals(type));
        if (castType==null) {
          continue;
        }

        Surface surface = new Surface(castType);
        surface.name = "Surface-" + surfaceCount++;
        surface.setPoints(CollectionUtils.map(surfaceComponent2.getWorldVertices(), s -> new Hit(s)));
        surface.label = surfaceComponent2.label;
        ids.put(surfaceComponent2.gbxmlId,surface);

        for (String zone : surfaceComponent2.gbxmlSpaces) {
          final Space space;
          if (spaces.containsKey(zone)) {
            space = spaces.get(zone);
            openingSpaces.put(surface,space);
          } else {
            space = new Space();
            space.id = "Space-" + spaceCount++;
            spaces.put(zone, space);

            model.addItem(space);
          }
          space.addSurface(surface);
          openingSpaces.put(surface,space);
        }

        surfaces.put(surfaceComponent,surface);
      }
    }

    for (Component surfaceComponent : doc.elements) {
      if (!(surfaceComponent instanceof Polygon3D)) {
        // not a surface
        continue;
      }

      Polygon3D surfaceComponent2 = (Polygon3D)surfaceComponent;
      if (surfaceComponent2.gbxmlType==null) {
        // not a surface
        continue;
      }

      if (!isOpeningType(surfaceComponent2.gbxmlType)) {
        // Not an opening
        continue;
      }


      Opening2 port = new Opening2(OpeningType2.valueOf(surfaceComponent2.gbxmlType));
      port.name= "Opening-"+openingCount++;
      port.id = surfaceComponent2.notes;
      port.label = surfaceComponent2.label;
      port.setPoints(CollectionUtils.map(
        surfaceComponent2.getWorldVertices(),
        s->new Hit(s)));
      Surface parentSurf = ids.get(surfaceComponent2.gbxmlParentSurface);
      if (parentSurf==null) {
        continue;
      }

      parentSurf.addOpening(port);
      openingsAndWindowsSpaces.put(surfaceComponent,port);
    }
  }

}
