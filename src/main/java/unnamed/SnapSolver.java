package unnamed;

import com.jogamp.opengl.GL3;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Snaps picked points onto existing points, axis lines and shape edges
 * and draws the snap feedback.
 */
public final class SnapSolver {
    private final SceneCanvas canvas;
    private final ShapeModel document;

    // Components whose shapes snapping ignores.
    private final Set excluded = new HashSet();

    // During snapping: world points the current snap aligns with.
    private java.util.List selectedPoints = new ArrayList();

    // During snapping: shape edges the current snap lies on.
    private java.util.List highlightedEdges = new ArrayList();

    /**
     * The current snap result. It also decides which points the guides start from and which point
     * is highlighted.
     */
    private Vector3 anchor = null;

    // Recently snapped points, newest last.
    private java.util.ArrayList recentPoints = new java.util.ArrayList();

    public SnapSolver(SceneCanvas canvas, ShapeModel document) {
        this.canvas = canvas;
        this.document = document;
    }

    /**
     * Clears the current snap state.
     */
    public final void reset() {
        this.selectedPoints.clear();
        this.highlightedEdges.clear();
        this.anchor = null;
    }

    /**
     * Replaces the set of excluded components.
     */
    public final void setExcluded(Set components) {
        this.excluded.clear();
        this.excluded.addAll(components);
    }

    /**
     * Snaps a hit, using an optional reference point and depth limit.
     */
    public final Hit snap(Hit hit, Vector3 referencePoint, Double targetDepth) {
        return snapFull(hit, referencePoint == null ? java.util.List.<Vector3>of() : java.util.List.of(referencePoint), targetDepth, null, null, null);
    }

    /**
     * Like snap, but may also snap onto the line through drawN along the
     * normal of the drawn polygon.
     */
    public final Hit snapOnShape(Hit hit, Vector3 referencePoint, Double targetDepth,
                                  Shape drawn, Vector3 drawN) {
        return snapFull(hit, referencePoint == null ? java.util.List.<Vector3>of() : java.util.List.of(referencePoint), targetDepth, null, drawn, drawN);
    }

    /**
     * Snaps a hit in stages: onto a nearby existing point, onto the normal
     * line through drawN, onto axis lines through reference points and their
     * crossings, and onto shape edges. The points and edges involved are kept
     * for drawing.
     */
    public final Hit snapFull(Hit hit, java.util.List referencePoints,
            Double targetDepth, Plane acceptPlane, Shape drawn, Vector3 drawN) {
        // World-space tolerance shared by all stages: point distance, line crossing, plane
        // distance and edge distance.
        double threshold = 0.3;

        // New lists on every call, so guides and markers only show this call's snap.
        this.selectedPoints = new java.util.ArrayList();
        this.highlightedEdges = new java.util.ArrayList();
        this.anchor = null;

        Segment hitRay = viewRay(hit);

        // Snap onto a nearby existing point.
        Vector3 nearest = nearestCandidate(hit);
        if (nearest != null) {
            double distance = Math.sqrt(nearest.subtract(new Vector3(hit)).lengthSquared());

            if (distance < threshold) {
                hit = new Hit(nearest);
                this.selectedPoints.add(nearest);
                this.anchor = nearest;
                rememberPoint(nearest);
            }
        }

        // A point snap wins outright. The axis and edge stages are skipped.
        if (this.anchor != null) {
            return this.anchor.toHit();

        }

        // Snap onto the line through drawN along the drawn polygon's normal.
        if (drawn != null && drawN != null) {
            Vector3 nv = PolygonUtils.computeNormal(drawn.getPoints());

            Vector3 nbase = drawN;
            // Line through drawN along the drawn polygon's normal. A hit there returns at once.
            Segment ray = new Segment(nbase, nbase.add(nv));
            Vector3 nhit = ray.intersect(hitRay, true, threshold);
            if (nhit != null) {
                this.selectedPoints.add(new Vector3(nbase));
                this.anchor = nhit;

                return new Hit(nhit);
            }
        }

        java.util.List matched = new java.util.ArrayList();

        for (Point3 candidate : (java.util.List<Point3>) CollectionUtils.concat(candidatePoints(), referencePoints)) {
            // Only recently snapped points and reference points give axis rays. Other vertices are
            // only candidates for the first stage.
            if (this.isRecentOrReference(candidate, referencePoints)) {
                java.util.List axes = axisRays(new Vector3(candidate));
                for (Segment ray : (java.util.List<Segment>) axes) {
                    Vector3 axisHit = new Segment(ray.start, ray.end).intersect(hitRay, true, threshold);
                    // Found something to snap to.

                    if (axisHit == null
                            // Not in front of the picked depth.
                            || (targetDepth != null && !(Math.sqrt(canvas.getCamera().getPosition().subtract(axisHit).lengthSquared()) + 0.01 < targetDepth))
                            // Not on the accepting plane.
                            || (acceptPlane != null && acceptPlane.distanceTo(axisHit) > threshold)) {
                        continue;
                    }
                    
                    hit = new Hit(axisHit);
                    // A new snap location drops the guides of the previous one. Rays meeting at
                    // the same point add to each other.
                    if (this.anchor == null || !this.anchor.isSamePoint(axisHit)) {
                        this.selectedPoints.clear();
                        this.highlightedEdges.clear();
                    }
                    this.selectedPoints.add(new Vector3(candidate));
                    this.anchor = axisHit;
                    matched.add(ray);
                }
            }
        }

        // An axis line is keyed by its axis and the two coordinates that stay fixed along it. For
        // example, the x ray through (2,3,4) gets the key [0,3,4,1,3,4], and every x ray through
        // (5,3,4) shares it. Axis rays are one unit long, so the 0.1 test finds the single
        // changing coordinate.
        java.util.List distinctRegions = CollectionUtils.distinctBy(matched, (edge) -> {
            Vector3 start = ((Segment) edge).start;
            Vector3 end = ((Segment) edge).end;
            // Key an axis line by its direction and the two coordinates that stay fixed along it.
            if (Math.abs(start.x() - end.x()) > 0.1) {
                return java.util.List.of(0, start.y(), start.z(), 1, start.y(), start.z());

            } else if (Math.abs(start.y() - end.y()) > 0.1) {
                return java.util.List.of(start.x(), 0, start.z(), start.x(), 1, start.z());

            } else if (Math.abs(start.z() - end.z()) > 0.1) {
                return java.util.List.of(start.x(), start.y(), 0, start.x(), start.y(), 1);

            } else {
                throw new IllegalArgumentException("Invalid axis edge: " + edge);

            }
        });

        // Every ordered pair of distinct axis lines is tried for a crossing. Pairs with the same
        // start are skipped, which covers a line with itself and the rays of one candidate, which
        // meet only at that candidate.
        for (Segment a : (java.util.List<Segment>) distinctRegions) {
            for(Segment b : (java.util.List<Segment>) distinctRegions) {
                if(a.getStart().isSamePoint(b.getStart())) {
                    continue;
                }

                Vector3 intersectionPoint = a.intersect(b, true, threshold);
                if(intersectionPoint == null) {
                    continue;
                }

                // The crossing must lie close to the view ray.
                Vector3 projectedCollission = projectPoint(intersectionPoint, hitRay.start, hitRay.end);

                double projectionDistance = Math.sqrt(projectedCollission.subtract(intersectionPoint).lengthSquared());
                if(!(projectionDistance < threshold)) {
                    continue;

                }

                // Found something to snap to.
                // Not in front of the picked depth.
                if((targetDepth != null && !(Math.sqrt(canvas.getCamera().getPosition().subtract(intersectionPoint).lengthSquared()) + 0.01 < targetDepth))
                // Not on the accepting plane.
                || (acceptPlane != null && acceptPlane.distanceTo(intersectionPoint) > threshold)) {
                    continue;

                }

                hit = new Hit(intersectionPoint);
                if (this.anchor == null || !this.anchor.isSamePoint(intersectionPoint)) {
                    this.selectedPoints.clear();
                    this.highlightedEdges.clear();
                }
                // Both candidates that make the crossing are recorded for the guide lines.
                this.selectedPoints.add(a.start);
                this.selectedPoints.add(b.start);
                this.anchor = intersectionPoint;
            }
        }

        // Snap onto lines. Search in every edge of every visible shape body
        for (Segment edge : (java.util.List<Segment>) polygonEdges()) {
            Vector3 snappedPoint = projectPoint(new Vector3(hit), edge.start, edge.end);
            double distance = Math.sqrt(new Vector3(snappedPoint).subtract(new Vector3(hit)).lengthSquared());

            if (distance < threshold
                    && (this.isRecentOrReference(edge.start, referencePoints) || this.isRecentOrReference(edge.end, referencePoints) || edge.containsPoint(snappedPoint))) {

                hit = new Hit(snappedPoint);
                if (this.anchor == null || !this.anchor.isSamePoint(snappedPoint)) {
                    this.selectedPoints.clear();
                    this.highlightedEdges.clear();

                }
                this.highlightedEdges.add(edge);
                this.selectedPoints.add(edge.start);
                this.selectedPoints.add(edge.end);

                this.anchor = snappedPoint;
            }
        }

        return hit;
    }

    /**
     * True if the point is a recently snapped point or one of the given
     * points.
     */
    private boolean isRecentOrReference(Point3 pivot, java.util.List referencePoints) {
        if(CollectionUtils.anyMatch(recentPoints, (point) -> ((Vector3) point).isSamePoint(new Vector3(pivot)))) {
            return true;
        }

        if(CollectionUtils.anyMatch(referencePoints, (point) -> new Vector3((Point3) point).isSamePoint(new Vector3(pivot)))) {
            return true;
        }

        return false;
    }

    /**
     * Moves the point to the back of the recent points, keeping at most
     * five.
     */
    private void rememberPoint(Vector3 pivot) {
        // Near-duplicates are removed first so the point moves to the end. Past five entries the
        // oldest is dropped.
        this.recentPoints = new ArrayList(CollectionUtils.filter(this.recentPoints, (point) -> !((Vector3) point).isSamePoint(pivot)));
        this.recentPoints.remove(pivot);
        this.recentPoints.add(pivot);
        if (this.recentPoints.size() > 5) {
            this.recentPoints.removeFirst();
        }
    }

    /**
     * The world ray through the hit's screen position, from the near to the
     * far plane.
     */
    private Segment viewRay(Hit hit) {
        // Window depths 0 and 1 give the near and far ends of the ray through the hit's pixel.
        Vector3 window = canvas.toScreen(hit.getPoint());
        Vector3 sViewNear = canvas.toWorld(new Vector3(window.x(), window.y(), 0.));
        Vector3 sViewFar = canvas.toWorld(new Vector3(window.x(), window.y(), 1.));

        return new Segment(sViewNear, sViewFar);
    }

    /**
     * The candidate point chosen by its distance to the hit, or null.
     */
    private Vector3 nearestCandidate(Hit hit) {
        // The origin is always a candidate, so the list is never empty.
        return (Vector3) CollectionUtils.minBy(candidatePoints(), (point) -> {
            return Math.sqrt(((Vector3) point).subtract(new Vector3(hit)).lengthSquared());
        });
    }

    /**
     * Every vertex plus world origin: snap candidates.
     */
    private java.util.List candidatePoints() {
        // The world origin is a candidate too.
        return CollectionUtils.concat(CollectionUtils.flatMap(visibleShapes(), (shape) -> ((Shape) shape).getPoints()),
                java.util.List.of(new Vector3(0, 0, 0)));
    }

    /**
     * X/Y/Z rays through a point, one per axis.
     */
    private static java.util.List axisRays(Vector3 point) {
        return java.util.List.of(
                new Segment(point, point.add(new Vector3(1, 0, 0))),
                new Segment(point, point.add(new Vector3(0, 1, 0))),
                new Segment(point, point.add(new Vector3(0, 0, 1))));
    }

    /**
     * Perpendicular foot of a point onto a segment's full line.
     */
    private static Vector3 projectPoint(Vector3 point, Vector3 from, Vector3 to) {
        Vector3 segmentAxis = to.subtract(from);
        // Parameter of the foot along from→to, not clamped. Example: point (1,1,0) on
        // (0,0,0)→(2,0,0) gives 2/4 = 0.5 and the foot (1,0,0). A zero-length segment divides by
        // zero.
        double lineRatio = segmentAxis.dot(point.subtract(from)) / segmentAxis.dot(segmentAxis);

        return from.add(to.subtract(from).scale(lineRatio));
    }

    /**
     * Edges of every visible shape's outline.
     */
    private List polygonEdges() {
        java.util.List rings = new java.util.ArrayList();

        visibleShapes().forEach((shape) -> {
            java.util.List points = ((Shape) shape).getPoints();
            int ringSize = points.size();

            for (int index = 0; index < ringSize; ++index) {
                Vector3 start = (Vector3) points.get(index);
                // The modulo closes the ring from the last point back to the first.
                Vector3 end = (Vector3) points.get((index + 1) % ringSize);

                rings.add(new Segment(start, end));
            }

        });
        return rings;
    }

    /**
     * Shapes snapping should see: enabled shapes without any excluded
     * component.
     */
    private Set visibleShapes() {
        // A shape is hidden if any member is an excluded component. Elements that are not Shapes
        // are kept.
        return (Set) this.document.enabledShapes().stream().filter((shape) -> {
            if (shape instanceof Shape) {
                for (Object member : ((Shape) shape).members) {
                    if (member instanceof Component && this.excluded.contains((Component) member)) {
                        return false;
                    }
                }
            }
            return true;
        }).collect(Collectors.toSet());
    }

    /**
     * Draws the edges snapped onto and stippled lines from the snap point to
     * the points it aligns with, coloured by axis.
     */
    public final void drawGuides(GL3 gl, ShaderProgram shaders) {
        for (Segment edge : (java.util.List<Segment>) highlightedEdges) {
            Vector3 start = edge.start;
            Vector3 end = edge.end;

            // Edges are 3 px wide, then the width goes back to 1 px.
            gl.glLineWidth(3.0F);
            shaders.drawLineStrip(gl, java.util.List.of(start, end), new Color(0, 0, 0, 1));
            gl.glLineWidth(1.0F);
        }

        // One guide line runs from the anchor to each selected point. Nothing is drawn without an
        // anchor.
        this.selectedPoints.forEach((Consumer<Vector3>) (point) -> {
            if (this.anchor != null) {
                // World coordinate.
                Vector3 source = this.anchor;
                Vector3 target = point;

                // Colour the line by the axis it runs along.
                Vector3 direction = target.subtract(source);
                Color lineColor;

                if (direction.isParallel(new Vector3(1, 0, 0))) {
                    lineColor = new Color(1, 0, 0);
                } else if (direction.isParallel(new Vector3(0, 1, 0))) {
                    lineColor = new Color(0, 1, 0);
                } else if (direction.isParallel(new Vector3(0, 0, 1))) {
                    lineColor = new Color(0, 0, 1);
                } else {
                    lineColor = new Color(0, 0, 0);
                }

                gl.glLineWidth(2.0F);
                java.util.List lineRing = java.util.List.of(source, target);
                Color lockColor = lineColor;

                java.util.List hatchedRing = lineRing;
                GL3 renderContext = gl;
                ShaderProgram shaderProgram = shaders;
                // Stroke the lock line stippled; blend state is restored afterwards.
                int uStipple = renderContext.glGetUniformLocation(shaderProgram.programId, "enableStippling");
                renderContext.glUniform1i(uStipple, 1);
                boolean blendWasOn = renderContext.glIsEnabled(GL3.GL_BLEND);
                renderContext.glDisable(GL3.GL_DEPTH_TEST);
                renderContext.glEnable(GL3.GL_BLEND);
                renderContext.glBlendFunc(GL3.GL_SRC_ALPHA, GL3.GL_ONE_MINUS_SRC_ALPHA);
                renderContext.glPolygonOffset(0.0F, 0.0F);
                shaderProgram.drawPrimitives(renderContext, GL3.GL_LINES, hatchedRing, new Vector3(1, 0, 0), lockColor);
                renderContext.glUniform1i(uStipple, 0);
                renderContext.glPolygonOffset(0.4F, 0.4F);
                if (!blendWasOn) {
                    renderContext.glDisable(GL3.GL_BLEND);
                }
                renderContext.glEnable(GL3.GL_DEPTH_TEST);
                gl.glLineWidth(1.0F);
            }
        });
    }

    /**
     * Draws the snap points as screen-space squares, the current snap
     * highlighted.
     */
    public final void drawSnapPoints(GL3 gl, ShaderProgram shaders) {
        // Each point gets a black 6 px square. The anchor also gets an 8 px black square under a 6
        // px white one, which shows as a black-bordered white marker.
        this.selectedPoints.forEach((Consumer<Vector3>) (point) -> {
            Vector3 screen = canvas.toScreen(new Vector3(point));
            float arm = 3.0F;

            shaders.drawQuads(gl, java.util.List.of(
                    new Vector3(screen.x() - arm, screen.y() - arm, 0.),
                    new Vector3(screen.x() - arm, screen.y() + arm, 0.),
                    new Vector3(screen.x() + arm, screen.y() + arm, 0.),
                    new Vector3(screen.x() + arm, screen.y() - arm, 0.)), new Color(0, 0, 0, 1));
            if (this.anchor != null && point.isSamePoint(this.anchor)) {
                arm = 4.0F;
                shaders.drawQuads(gl, java.util.List.of(
                        new Vector3(screen.x() - arm, screen.y() - arm, 0.),
                        new Vector3(screen.x() - arm, screen.y() + arm, 0.),
                        new Vector3(screen.x() + arm, screen.y() + arm, 0.),
                        new Vector3(screen.x() + arm, screen.y() - arm, 0.)), new Color(0, 0, 0, 1));
                arm = 3.0F;
                shaders.drawQuads(gl, java.util.List.of(
                        new Vector3(screen.x() - arm, screen.y() - arm, 0.),
                        new Vector3(screen.x() - arm, screen.y() + arm, 0.),
                        new Vector3(screen.x() + arm, screen.y() + arm, 0.),
                        new Vector3(screen.x() + arm, screen.y() - arm, 0.)), new Color(1, 1, 1, 1));
            }

        });
    }
}
