/*
 * Models one building block: exterior walls, interior walls and measure lines kept in local plan
 * coordinates, placed in space by a location and three rotation angles that getTransform composes
 * into one Matrix4. Edits given in world space (transform, movePoint, moveFace) go through that
 * matrix or its inverse before they change wall corners, location or height. getShapes and
 * getFootprintShapes turn the walls, their openings and the outline into world-space Shape quads
 * plus floor and ceiling polygons. readXml and writeXml use the same element and attribute names,
 * and readXml ends by decoding the Base64 background bytes through loadBackgroundImage. Each new
 * or copied block takes its id from the static nextId counter, which it then increments.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.jdom2.Element;

public final class BuildingBlock extends Component implements Identifiable, Rotatable {

    /**
     * readXml overwrites this with the "name" attribute, so the default only holds for blocks
     * built in code.
     */
    public String name = "Block";

    /** The walls along the outline of the block. */
    public List<WallSegment> exteriorWalls = new ArrayList<>();
    /**
     * getShapes draws these walls with their openings as locked shapes, and the exterior walls as
     * unlocked ones.
     */
    public List<WallSegment> interiorWalls = new ArrayList<>();

    /**
     * Kept in local coordinates: transform moves them with the walls, and the XML stores only
     * their start and end x/y.
     */
    public List<MeasureLine> measureLines = new ArrayList<MeasureLine>();

    /** The origin point of the building block. */
    @Override
    public Vector3 getLocation() {
        return location;
    }

    @Override
    public void setLocation(Vector3 loc) {
        this.location = loc;
    }

    /**
     * Translation part of getTransform. The copy constructor and createRooms hand the same Vector3
     * reference to the new objects.
     */
    public Vector3 location = new Vector3();
    /**
     * Set from nextId when the block is built; readXml replaces it with the stored id attribute.
     */
    private long blockId;
    /**
     * Rotation angles are stored in degrees; getTransform converts them to radians.
     */
    private double rotationX = 0;
    private double rotationY = 0;
    private double rotationZ = 0;

    /**
     * Top z of every wall in local coordinates. setHeight rejects values that are not positive,
     * but transform, moveFace and readXml assign it directly.
     */
    public double height;

    /** The decoded background image. */
    public ImageData backgroundImage = null;
    /** The encoded background image. */
    public byte[] backgroundImageBytes;
    /**
     * Only stored, copied and written to XML here.
     */
    public double backgroundImageWidth;

    public BuildingBlock() {
        // Post-increment: this block gets the current counter value and the next block gets the
        // one after it.
        this((BuildingBlock.nextId++));
    }

    private BuildingBlock(long i) {
        this.blockId = i;
    }

    /** Get ID. */
    @Override
    public long getId() {
        return blockId;
    }

    /** Get Name. */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Outline vertices in wall order, one per exterior wall.
     */
    public List<Point2> getExteriorStartPoints() {
        return CollectionUtils.map(exteriorWalls, WallSegment::getStartPosition);
    }

    /**
     * Builds a closed ring where wall i runs from point i to point i+1 and the last wraps back to
     * the first: A,B,C gives AB, BC, CA. An empty list leaves no walls, and a single point gives
     * one zero-length wall.
     */
    public void setExteriorPoints(List<Point2> exteriorPoints) {
        this.exteriorWalls = new ArrayList<>();
        for (int i = 0; i < exteriorPoints.size(); i++) {
            Point2 start = exteriorPoints.get(i);
            Point2 end = exteriorPoints.get((i + 1) % exteriorPoints.size());
            this.exteriorWalls.add(new WallSegment(start, end));
        }
    }

    /**
     * Despite the name, this returns each exterior wall's start PlanPoint; the floor and ceiling
     * outlines are built from these.
     */
    public List<PlanPoint> getExteriorEndPoints() {
        return CollectionUtils.map(exteriorWalls, WallSegment::getStart);
    }

    public void setInteriorWalls(List<WallSegment> interiorWalls) {
        // Copies the list so later changes to the caller's list don't reach the block; the wall
        // objects themselves are shared.
        this.interiorWalls = new ArrayList<>(interiorWalls);
    }

    public void setExteriorWalls(List<WallSegment> exteriorWalls) {
        this.exteriorWalls = new ArrayList<>(exteriorWalls);
    }

    @Override
    public double getRotationX() {
        return this.rotationX;
    }

    @Override
    public void setRotationX(double rotationX) {
        this.rotationX = rotationX;
    }

    @Override
    public double getRotationY() {
        return this.rotationY;
    }

    @Override
    public void setRotationY(double rotationY) {
        this.rotationY = rotationY;
    }

    @Override
    public double getRotationZ() {
        return rotationZ;
    }

    @Override
    public void setRotationZ(double rotationZ) {
        this.rotationZ = rotationZ;
    }

    public void setHeight(double height) {
        // Zero and negative heights are silently ignored, so the previous height stays.
        if (height > 0) {
            this.height = height;
        }
    }

    public Matrix4 getTransform() {
        // Composed as identity·Rx·Ry·Rz·T, with each angle converted from degrees. Every
        // world-space shape and every inverse mapping in this class depends on this order.
        return Matrix4.identity()
                .multiply(Matrix4.rotationX(Math.toRadians(this.rotationX)))
                .multiply(Matrix4.rotationY(Math.toRadians(this.rotationY)))
                .multiply(Matrix4.rotationZ(Math.toRadians(this.rotationZ)))
                .multiply(Matrix4.translation(this.location));
    }

    @Override
    public void transform(Matrix4 transformMatrix) {
        // Wraps the given matrix between the block transform and its inverse, then applies the
        // result to the locally stored geometry; location and rotations are left unchanged.
        Matrix4 m = getTransform().multiply(transformMatrix).multiply(getTransform().inverse());
        exteriorWalls.forEach(w -> w.applyTransform(m));
        interiorWalls.forEach(w -> w.applyTransform(m));
        measureLines.forEach(l -> l.applyTransform(m));

        // Height is taken as the z of the transformed point (0,0,height); a matrix that scales z
        // by 2 turns a height of 3 into 6.
        this.height = m.transform(new Vector3(0, 0, height)).getZ();
    }

    /** Moves every wall end whose bottom or top corner lies on the given point to the target. */
    @Override
    public void movePoint(Vector3 point, Vector3 target) {
        Matrix4 m = getTransform();
        // Only x and y of the local target are used, because walls are 2D; any z part of the
        // target is dropped.
        Vector3 localTarget = m.inverse().transform(target);
        for (WallSegment w : CollectionUtils.concat(exteriorWalls, interiorWalls)) {
            // Each wall end is checked at both its floor (z=0) and top (z=height) corner, so
            // picking either corner of a vertical edge moves it.
            Vector3 bottomStart = m.transform(new Vector3(w.getStartPosition().coords[0], w.getStartPosition().coords[1], 0.0));
            Vector3 bottomEnd = m.transform(new Vector3(w.end.getPosition().coords[0], w.end.getPosition().coords[1], 0.0));
            Vector3 topStart = m.transform(new Vector3(w.getStartPosition().coords[0], w.getStartPosition().coords[1], height));
            Vector3 topEnd = m.transform(new Vector3(w.end.getPosition().coords[0], w.end.getPosition().coords[1], height));
            if (bottomStart.matches(point) || topStart.matches(point)) {
                // Replaces the point inside the PlanPoint object, so other walls that share this
                // PlanPoint after joinWallCorners move along with it.
                w.getStart().point = new Point2(localTarget.getX(), localTarget.getY());
            }
            // Start and end are tested independently, so a wall whose two ends both match has both
            // set to the target.
            if (!bottomEnd.matches(point) && !topEnd.matches(point)) {
                continue;
            }
            w.end.point = new Point2(localTarget.getX(), localTarget.getY());
        }
    }

    /**
     * Moves the face outlined by the given points by the offset. Walls whose bottom edge is part of the
     * face are shifted; if only bottom or only top edges were hit, the height changes instead.
     */
    @Override
    public void moveFace(List<Vector3> face, Vector3 offset) {
        Matrix4 m = getTransform();
        Matrix4 inverse = m.inverse();
        // Subtracting the inverse image of the origin removes the translation and keeps only the
        // direction change: with no rotation and location (5,0,0), the offset (1,0,0) maps to
        // (-4,0,0) minus (-5,0,0), which is (1,0,0).
        Vector3 localOffset = inverse.transform(offset).subtract(inverse.transform(new Vector3(0.0, 0.0, 0.0)));
        // Joining corners first means a shifted wall drags its neighbours' shared corners too,
        // instead of tearing away from them.
        joinWallCorners();
        boolean movedBottom = false;
        boolean movedTop = false;
        for (WallSegment w : CollectionUtils.concat(exteriorWalls, interiorWalls)) {
            Vector3 bottomStart = m.transform(new Vector3(w.getStartPosition().coords[0], w.getStartPosition().coords[1], 0.0));
            Vector3 bottomEnd = m.transform(new Vector3(w.end.getPosition().coords[0], w.end.getPosition().coords[1], 0.0));
            Vector3 topStart = m.transform(new Vector3(w.getStartPosition().coords[0], w.getStartPosition().coords[1], height));
            Vector3 topEnd = m.transform(new Vector3(w.end.getPosition().coords[0], w.end.getPosition().coords[1], height));
            // Walks the face edges in pairs, including the wrap from the last point to the first,
            // and accepts each wall edge in either direction.
            for (int i = 0; i < face.size(); i++) {
                Vector3 p1 = face.get(i);
                Vector3 p2 = face.get((i + 1) % face.size());
                if (p1.matches(bottomStart) && p2.matches(bottomEnd) || p1.matches(bottomEnd) && p2.matches(bottomStart)) {
                    // A bottom edge on the face shifts the whole wall in plan by the x/y part of
                    // the local offset.
                    w.getStart().point = w.getStartPosition().add(new Point2(localOffset));
                    w.end.point = w.end.getPosition().add(new Point2(localOffset));
                    movedBottom = true;
                }
                if (p1.matches(topStart) && p2.matches(topEnd) || p1.matches(topEnd) && p2.matches(topStart)) {
                    movedTop = true;
                }
            }
        }
        // Height changes only when exactly one of the bottom and top edges was hit. A face holding
        // both, such as a wall face, only shifts walls sideways.
        if (movedBottom && !movedTop || !movedBottom && movedTop) {
            double dz = localOffset.getZ();
            if (movedTop) {
                // Top face: with height 10 and dz 2 the block becomes 12 tall and its floor stays
                // in place.
                height += dz;
                return;
            }
            // Bottom face: height 10 and dz 2 gives 8, and location moves 2 units along the
            // block's own z, mapped to world space, so the top stays where it was.
            height -= dz;
            location = location.add(m.transform(new Vector3(0.0, 0.0, dz)).subtract(m.transform(new Vector3(0.0, 0.0, 0.0))));
        }
    }

    /**
     * Builds one world-space quad per wall (bottom start, top start, top end, bottom end) tagged
     * with the wall and this block. With includeOpenings, each opening also gets a highlighted
     * quad from its sill height to its top height.
     */
    private List<Shape> createWallSolids(List<WallSegment> wallSegments, boolean includeOpenings, boolean locked) {
        List<Shape> solids = new ArrayList<>();

        Matrix4 m = getTransform();

        wallSegments.forEach(w -> {
            Point2 start = w.getStartPosition();
            Point2 end = w.end.getPosition();
            List<Vector3> points = new ArrayList<>();
            points.add(m.transform(new Vector3(start.coords[0], start.coords[1], 0)));
            points.add(m.transform(new Vector3(start.coords[0], start.coords[1], height)));
            points.add(m.transform(new Vector3(end.coords[0], end.coords[1], height)));
            points.add(m.transform(new Vector3(end.coords[0], end.coords[1], 0)));

            solids.add(new Shape(points, List.of(w, this), this.visible, locked));

            if (includeOpenings) {
                w.openings.forEach(o -> {
                    Point2 direction = w.end.getPosition().subtract(w.getStartPosition());
                    // o.position is a fraction of the wall length and the width is centred on it.
                    // For wall (0,0)→(4,0) with position 0.5 and width 1, the centre is (2,0) and
                    // the quad spans x 1.5 to 2.5.
                    Point2 center = w.getStartPosition().add(direction.scale(o.position));
                    Point2 left = center.subtract(direction.normalize().scale(o.width / 2));
                    Point2 right = center.add(direction.normalize().scale(o.width / 2));
                    double sillHeight = o.getSillHeight();
                    double topHeight = o.getTopHeight();

                    Matrix4 m2 = this.getTransform();

                    List<Vector3> pts = new ArrayList<>();
                    pts.add(m2.transform(new Vector3(left.coords[0], left.coords[1], sillHeight)));
                    pts.add(m2.transform(new Vector3(right.coords[0], right.coords[1], sillHeight)));
                    pts.add(m2.transform(new Vector3(right.coords[0], right.coords[1], topHeight)));
                    pts.add(m2.transform(new Vector3(left.coords[0], left.coords[1], topHeight)));
                    Shape openingPolygon = new Shape(pts, List.of(this, o), this.visible, locked);
                    openingPolygon.highlighted = true;
                    solids.add(openingPolygon);
                });
            }
        });

        return solids;
    }

    /**
     * Floor at z=0 and ceiling at z=height, both traced through the exterior wall starts in wall
     * order.
     */
    private List<Shape> createFloorAndCeiling() {

        Matrix4 m = getTransform();

        List<Shape> surfaces = new ArrayList<>();
        // Add floor
        surfaces.add(new Shape(
                CollectionUtils.map(getExteriorEndPoints(), p -> m.transform(new Vector3(p.point.coords[0], p.point.coords[1], 0.0))), this, this.visible, false));
        // Add ceiling
        surfaces.add(new Shape(
                CollectionUtils.nonNull(CollectionUtils.map(getExteriorEndPoints(), p -> m.transform(new Vector3(p.point.coords[0], p.point.coords[1], height)))), this, this.visible, false));
        return surfaces;
    }

    /** Read BuildingBlock. */
    public void readXml(Element buildingBlockElement) {
        // Reading ID
        this.blockId = Long.parseLong(buildingBlockElement.getAttributeValue("id"));
        // Reading name
        this.name = buildingBlockElement.getAttributeValue("name");

        // ExteriorWalls, InteriorWalls and MeasureLines must all be present; a missing child or a
        // missing or malformed numeric attribute makes parsing throw.
        Element wallsElement = buildingBlockElement.getChild("ExteriorWalls");
        List<WallSegment> walls = new ArrayList<>();
        for (Element wallElement : wallsElement.getChildren("ExteriorWall")) {
            WallSegment v = new WallSegment();
            v.readXml(wallElement);
            walls.add(v);
        }
        this.exteriorWalls = walls;

        wallsElement = buildingBlockElement.getChild("InteriorWalls");
        List<WallSegment> iwalls = new ArrayList<>();
        for (Element wallElement : wallsElement.getChildren("InteriorWall")) {
            WallSegment v = new WallSegment();
            v.readXml(wallElement);
            iwalls.add(v);
        }
        this.interiorWalls = iwalls;

        // Reading measure lines
        Element measureLinesElement = buildingBlockElement.getChild("MeasureLines");
        List<MeasureLine> measureLs = new ArrayList<>();
        for (Element measureLineElement : measureLinesElement.getChildren("MeasureLine")) {
            MeasureLine measureline = new MeasureLine();

            {
                // Measure lines store only the two plan coordinates of each end.
                double x = Double.parseDouble(measureLineElement.getAttributeValue("startX"));
                double y = Double.parseDouble(measureLineElement.getAttributeValue("startY"));
                measureline.start = new PlanPoint(x, y);
                x = Double.parseDouble(measureLineElement.getAttributeValue("endX"));
                y = Double.parseDouble(measureLineElement.getAttributeValue("endY"));
                measureline.end = new PlanPoint(x, y);
            }


            measureLs.add(measureline);
        }
        this.measureLines = measureLs;

        // Reading location and rotation
        double x = Double.parseDouble(buildingBlockElement.getAttributeValue("locationX"));
        double y = Double.parseDouble(buildingBlockElement.getAttributeValue("locationY"));
        double z = Double.parseDouble(buildingBlockElement.getAttributeValue("locationZ"));
        this.location = new Vector3(x, y, z);
        this.rotationX = Double.parseDouble(buildingBlockElement.getAttributeValue("rotationX"));
        this.rotationY = Double.parseDouble(buildingBlockElement.getAttributeValue("rotationY"));
        this.rotationZ = Double.parseDouble(buildingBlockElement.getAttributeValue("rotationZ"));

        // Reading height
        this.height = Double.parseDouble(buildingBlockElement.getAttributeValue("height"));

        // Reading background information, image etc.
        Element backgroundImageElement = buildingBlockElement.getChild("BackgroundImage");

        // With a BackgroundImage child, its width and Base64 text are read. Without one, both
        // image fields are cleared so no image from before the load survives.
        if (backgroundImageElement != null) {
            this.backgroundImageWidth = Double.parseDouble(backgroundImageElement.getAttributeValue("backgroundImageWidth"));
            this.backgroundImageBytes = Base64.getDecoder().decode(backgroundImageElement.getText());
        } else {
            this.backgroundImage = null;
            this.backgroundImageBytes = null;
        }

        // Rebuilds backgroundImage from the bytes just read, or leaves it null.
        loadBackgroundImage();
    }

    public void writeXml(Element buildingBlockElement) {
        // Writes the same element and attribute names that readXml expects, so a written block
        // reads back with the same id.
        buildingBlockElement.setAttribute("id", String.valueOf(blockId));
        buildingBlockElement.setAttribute("name", name);

        Element wallsElement = new Element("ExteriorWalls");
        for (WallSegment w : this.exteriorWalls) {
            Element wallElement = new Element("ExteriorWall");
            w.writeXml(wallElement);
            wallsElement.addContent(wallElement);
        }
        buildingBlockElement.addContent(wallsElement);

        wallsElement = new Element("InteriorWalls");
        for (WallSegment w : this.interiorWalls) {
            Element wallElement = new Element("InteriorWall");
            w.writeXml(wallElement);
            wallsElement.addContent(wallElement);
        }
        buildingBlockElement.addContent(wallsElement);

        Element measureLinesElement = new Element("MeasureLines");
        for (MeasureLine m : this.measureLines) {
            Element measureLineElement = new Element("MeasureLine");
            {
                measureLineElement.setAttribute("startX", String.valueOf(m.start.point.coords[0]));
                measureLineElement.setAttribute("startY", String.valueOf(m.start.point.coords[1]));
                measureLineElement.setAttribute("endX", String.valueOf(m.end.point.coords[0]));
                measureLineElement.setAttribute("endY", String.valueOf(m.end.point.coords[1]));
            }
            measureLinesElement.addContent(measureLineElement);
        }

        buildingBlockElement.addContent(measureLinesElement);

        buildingBlockElement.setAttribute("locationX", String.valueOf(location.getX()));
        buildingBlockElement.setAttribute("locationY", String.valueOf(location.getY()));
        buildingBlockElement.setAttribute("locationZ", String.valueOf(location.getZ()));
        buildingBlockElement.setAttribute("rotationX", String.valueOf(rotationX));
        buildingBlockElement.setAttribute("rotationY", String.valueOf(rotationY));
        buildingBlockElement.setAttribute("rotationZ", String.valueOf(rotationZ));

        buildingBlockElement.setAttribute("height", String.valueOf(height));

        // Omitted when there are no bytes; readXml then clears the image.
        if (backgroundImageBytes != null) {
            Element backgroundImageElement = new Element("BackgroundImage");
            backgroundImageElement.setAttribute("backgroundImageWidth", String.valueOf(this.backgroundImageWidth));
            backgroundImageElement.setText(Base64.getEncoder().encodeToString(this.backgroundImageBytes));
            buildingBlockElement.addContent(backgroundImageElement);
        }
    }

    /**
     * Only joins wall corners; it does nothing else.
     */
    public void mergeSpaces() {
        joinWallCorners();
    }

    public void joinWallCorners() {
        // Index keyed by 2D position. The first wall end seen at a position supplies its
        // PlanPoint, and later walls ending at a matching position are given that same object.
        PointIndex2D<PlanPoint> points = new PointIndex2D<>();

        // Join wall corners...
        CollectionUtils.concat(interiorWalls, exteriorWalls).forEach(w -> {
            // Obtain existing point for wall ends if available
            PlanPoint p1 = points.getOrCompute(w.getStartPosition(), point -> w.getStart());
            PlanPoint p2 = points.getOrCompute(w.end.getPosition(), point -> w.end);
            w.start = p1;
            w.end = p2;
        });
    }

    public void removeDuplicateWalls() {
        // Groups interior walls by start position so walls with the same endpoints can be found
        // without comparing every pair.
        PointIndex2D<List<WallSegment>> points = new PointIndex2D<>();
        interiorWalls.forEach(w -> {
            List<WallSegment> ws = points.get(w.getStartPosition());
            if (ws == null) {
                ws = new ArrayList<>();
                ws.add(w);
                points.put(w.getStartPosition(), ws);
            } else
                ws.add(w);
        });

        List<WallSegment> newInteriorWalls = new ArrayList<>();
        Set<WallSegment> toRemove = new HashSet<>();
        // The first wall of each duplicate group is kept, and every later wall with the same ends
        // in either direction is flagged. For A (0,0)→(1,0), B (0,0)→(1,0) and C (1,0)→(0,0), only
        // A remains. A also flags itself, but it has already been added.
        interiorWalls.forEach(w -> {
            if (!toRemove.contains(w)) {
                List<WallSegment> ws1 = points.get(w.getStartPosition());
                List<WallSegment> ws2 = points.get(w.end.getPosition());
                if (ws1 != null)
                    for (WallSegment w2 : ws1) {
                        if (w2.end.getPosition().matches(w.end.getPosition()))
                            toRemove.add(w2);
                    }

                if (ws2 != null)
                    for (WallSegment w2 : ws2) {
                        if (w2.end.getPosition().matches(w.getStartPosition()))
                            toRemove.add(w2);
                    }

                newInteriorWalls.add(w);
            }
        });
        this.interiorWalls = newInteriorWalls;
    }

    /* Creates a prism for each outline returned by the surface merger. */
    public List<Prism> createRooms() {

        List<Prism> prismList = new ArrayList<>();

        // Each outline from SurfaceMerger becomes one prism whose base vertices are the outline's
        // edge points.
        List<List<Edge>> rooms = SurfaceMerger.merge(this);

        for (List<Edge> edges : rooms) {
            Prism subBlock = new Prism();
            subBlock.baseVertices = CollectionUtils.map(CollectionUtils.map(edges, Edge::getPoint),
                    Vector3::new
            );
            // Each prism takes this block's height, rotations and location reference, so it sits
            // exactly where the block does.
            subBlock.height = this.height;
            subBlock.location = this.location;
            subBlock.rotationX = this.rotationX;
            subBlock.rotationY = this.rotationY;
            subBlock.rotationZ = this.rotationZ;
            prismList.add(subBlock);
        }

        return prismList;
    }


    /**
     * Must be called after backgroundImageBytes is changed by hand, since nothing else refreshes
     * the decoded image.
     */
    public void loadBackgroundImage() {
        if (backgroundImageBytes == null) {
            this.backgroundImage = null;
        } else {
            // ImageLoader.load returns one ImageData per frame; only the first frame is kept.
            this.backgroundImage = new ImageLoader().load(new ByteArrayInputStream(backgroundImageBytes))[0];
        }
    }

    @Override
    public Component duplicate() {
        // Both duplicate and clone go through the copy constructor, so every copy gets a fresh id.
        return copyBlock();
    }

    private BuildingBlock copyBlock() {
        return new BuildingBlock(this);
    }

    public BuildingBlock(BuildingBlock block) {
        this.blockId = BuildingBlock.nextId++;

        // Walls and measure lines are copied one element at a time through their copy
        // constructors. Location and both background image fields keep the original references.
        this.exteriorWalls = CollectionUtils.map(block.exteriorWalls, WallSegment::new);
        this.interiorWalls = CollectionUtils.map(block.interiorWalls, WallSegment::new);
        this.measureLines = CollectionUtils.map(block.measureLines,
                MeasureLine::new
        );
        this.name = block.name;
        this.location = block.location;
        this.rotationX = block.rotationX;
        this.rotationY = block.rotationY;
        this.rotationZ = block.rotationZ;

        this.height = block.height;
        this.backgroundImage = block.backgroundImage;
        this.backgroundImageBytes = block.backgroundImageBytes;
        this.backgroundImageWidth = block.backgroundImageWidth;
    }

    @Override
    public Collection<Shape> getFootprintShapes() {
        // The outline comes from the exterior wall starts, filtered by removeCollinearPoints and
        // closed into a temporary ring of walls.
        List<Vector3> outline = PolygonUtils.removeCollinearPoints(CollectionUtils.map(getExteriorStartPoints(), Vector3::new));
        List<WallSegment> outlineWalls = new ArrayList<>();
        for (int i = 0; i < outline.size(); i++) {
            Vector3 p1 = outline.get(i);
            Vector3 p2 = outline.get((i + 1) % outline.size());
            outlineWalls.add(new WallSegment(new Point2(p1.getX(), p1.getY()), new Point2(p2.getX(), p2.getY())));
        }
        // Footprint walls are drawn without openings and unlocked, with floor and ceiling added;
        // interior walls are not included.
        return CollectionUtils.concat(
                createWallSolids(outlineWalls, false, false),
                createFloorAndCeiling());
    }

    @Override
    public Collection<Shape> getShapes() {
        // Interior walls come out locked and exterior walls unlocked, both with their openings,
        // followed by floor and ceiling.
        return CollectionUtils.concat(createWallSolids(interiorWalls, true, true), createWallSolids(exteriorWalls, true, false), createFloorAndCeiling());
    }

    @Override
    public Object clone() {
        return copyBlock();
    }
}
