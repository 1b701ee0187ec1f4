/*
 * Converts a cursor position on the plan into a model point. It first tries the nearest wall
 * endpoint within 10 pixels. Failing that, it takes a 0.1-unit grid point, nudges it into line
 * with recently snapped endpoints and an optional from point, and then tries a projection onto a
 * nearby wall segment. It reads the selected block, coordinate conversions and scale from the
 * editor, ignores PlanPoints passed to setExcluded, and keeps up to five recent endpoint snaps as
 * history for later alignment. Each computeSnap call leaves snapped, snapPoint and snapSegment for
 * paint to draw; clear resets them.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public final class PlanSnapper {
   private final ModelCanvas editor;
   private List<Point2> snapPoints = new ArrayList<>();
   private Set<PlanPoint> excluded = new HashSet<>();
   /**
    * Points drawn as markers: the endpoint snapped to, or the history points the result was
    * aligned with.
    */
   private List<Point2> snapped = new ArrayList<>();
   public Point2 snapPoint = null;
   public Segment snapSegment = null;
   /**
    * Recently snapped endpoints, oldest first, at most five; only these serve as alignment guides.
    */
   private ArrayList<Point2> history = new ArrayList<>();

   public PlanSnapper(ModelCanvas pEditor) {
      this.editor = pEditor;
   }

   /**
    * Copied into a new set, so later changes to the caller's set do not affect snapping.
    */
   public final void setExcluded(Set pExcluded) {
      this.excluded = new HashSet<>(pExcluded);
   }

   public final void clear() {
      this.snapped.clear();
      this.snapPoint = null;
      this.snapSegment = null;
   }

   public final Point2 computeSnap(Point2 screenPos, Point2 from) {
      int screenX = (int)screenPos.coords[0];
      int screenY = (int)screenPos.coords[1];
      // Screen coordinates are truncated to int before conversion to model space.
      Point2 cursor = new Point2(this.editor.toModelX(screenX), this.editor.toModelY(screenY));
      BuildingBlock block = this.editor.selected;
      if (block != null) {
         Set<PlanPoint> candidates = new HashSet<>();
         candidates.addAll(
            CollectionUtils.flatMap(block.interiorWalls, (wall) -> List.of(wall.getStart(), wall.end))
         );
         candidates.addAll(block.getExteriorEndPoints());
         // Excluded points are compared by PlanPoint equality, before conversion to coordinates.
         candidates.removeAll(this.excluded);
         this.snapPoints = CollectionUtils.map(candidates, (p) -> p.getPoint());
         this.snapped = new ArrayList<>();
         this.snapSegment = null;
         Point2 nearest = (Point2)CollectionUtils.minBy(this.snapPoints, (p) -> Math.sqrt(p.subtract(cursor).lengthSquared()));
         if (nearest != null && this.isNearby(cursor, nearest)) {
            this.snapped.add(nearest);
            this.snapPoint = nearest;
            final Point2 snapCopy = nearest;
            // Keep the most recently snapped points, newest last.
            this.history = new ArrayList<>(CollectionUtils.filter(this.history, (p) -> !p.sameAs(snapCopy)));
            this.history.remove(snapCopy);
            this.history.add(snapCopy);
            if (this.history.size() > 5) {
               this.history.removeFirst();
            }

            return this.snapPoint;
         } else {
            Point2 snapCoord = snapToGrid(cursor);

            // History points align the grid point on one axis. For example, cursor (3.04, 7.98)
            // rounds to (3.0, 8.0); a history point (3.0, 5.0) gives xSnap (3.0, 8.0), about 4.5
            // pixels away at scale 100, so it is taken. Later matches override earlier ones.
            for (Point2 point : this.snapPoints) {
               if (CollectionUtils.anyMatch(this.history, (p) -> p.sameAs(point))) {
                  Point2 xSnap = new Point2(point.coords[0], snapCoord.coords[1]);
                  Point2 ySnap = new Point2(snapCoord.coords[0], point.coords[1]);
                  if (this.isNearby(cursor, xSnap)) {
                     snapCoord = xSnap;
                     this.snapped.add(point);
                  }

                  if (this.isNearby(cursor, ySnap)) {
                     snapCoord = ySnap;
                     this.snapped.add(point);
                  }
               }
            }

            // Alignment with from runs last, so it overrides history alignment on the same axis.
            if (from != null) {
               Point2 xSnap = new Point2(from.coords[0], snapCoord.coords[1]);
               Point2 ySnap = new Point2(snapCoord.coords[0], from.coords[1]);
               if (this.isNearby(cursor, xSnap)) {
                  snapCoord = xSnap;
               }

               if (this.isNearby(cursor, ySnap)) {
                  snapCoord = ySnap;
               }
            }

            final Point2 snapTarget = snapCoord;
            List<Segment> segments = new ArrayList<>();
            List exteriorEnds = block.getExteriorEndPoints();

            // Exterior endpoints form a closed ring, with the last joined back to the first;
            // segments touching an excluded point are skipped.
            for (int i = 0; i < exteriorEnds.size(); i++) {
               PlanPoint start = (PlanPoint)exteriorEnds.get(i);
               PlanPoint end = (PlanPoint)exteriorEnds.get((i + 1) % exteriorEnds.size());
               if (!this.excluded.contains(start) && !this.excluded.contains(end)) {
                  segments.add(new Segment(new Vector3(start.getPoint()), new Vector3(end.getPoint())));
               }
            }

            block.interiorWalls.forEach((wall) -> {
               PlanPoint start = wall.getStart();
               PlanPoint end = wall.end;
               if (!this.excluded.contains(start) && !this.excluded.contains(end)) {
                  segments.add(new Segment(new Vector3(start.getPoint()), new Vector3(end.getPoint())));
               }
            });
            // Project the target onto every segment and keep the closest projection that lies within its segment.
            Intersection bestIntersection = (Intersection)CollectionUtils.minBy(
               CollectionUtils.nonNull(CollectionUtils.map(segments, (seg) -> {
                  Vector3 ab = seg.end.subtract(seg.start);
                  // t is the projection parameter along the segment, kept only within [0, 1]. For
                  // example, segment (0,0)-(4,0) and target (1,2) give t = 4/16 = 0.25 and hit
                  // (1,0).
                  double t = ab.dot(new Vector3(snapTarget).subtract(seg.start)) / ab.dot(ab);
                  if (!(t < 0.0) && !(t > 1.0)) {
                     Vector3 hit = seg.start.add(seg.end.subtract(seg.start).scale(t));
                     return new Intersection(new Point2(hit.x(), hit.y()), seg);
                  } else {
                     return null;
                  }
               })), (p) -> Math.sqrt(p.point.subtract(snapTarget).lengthSquared())
            );
            // The projection must lie within 10 pixels of the aligned point, not of the raw
            // cursor.
            if (bestIntersection != null && this.isNearby(snapCoord, bestIntersection.point)) {
               this.snapPoint = bestIntersection.point;
               this.snapSegment = bestIntersection.segment;
            } else {
               this.snapPoint = snapCoord;
            }

            return this.snapPoint;
         }
      } else {
         // Without a selected block, only grid rounding applies.
         this.snapPoint = snapToGrid(cursor);
         return this.snapPoint;
      }
   }

   private boolean isNearby(Point2 a, Point2 b) {
      double dist = Math.sqrt(a.subtract(b).lengthSquared());
      // The model distance times editor.scale is compared with a radius of 10.
      return dist * this.editor.scale < 10.0;
   }

   private static Point2 snapToGrid(Point2 pt) {
      // Rounds to the nearest 0.1: 2.349 becomes 23.49, rounds to 23, giving 2.3.
      double sx = Math.round(pt.coords[0] * 10.0) / 10.0;
      double sy = Math.round(pt.coords[1] * 10.0) / 10.0;
      return new Point2(sx, sy);
   }

   /**
    * For each snapped marker, draws a dashed guide to snapPoint when they share an exact x or y,
    * and draws the snapped segment in bold. When the marker is snapPoint itself, it gets a
    * white-filled square; the segment appears only if snapped is non-empty.
    */
   public final void paint(GC g) {
      this.snapped.forEach((point) -> {
         g.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
         g.fillRectangle(this.editor.toScreenX(point.coords[0]) - 2, this.editor.toScreenY(point.coords[1]) - 2, 5, 5);
         if (this.snapPoint != null && (this.snapPoint.coords[0] == point.coords[0] || this.snapPoint.coords[1] == point.coords[1])) {
            g.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
            g.setLineDash(new int[]{2, 2});
            g.drawLine(this.editor.toScreenX(this.snapPoint.coords[0]), this.editor.toScreenY(this.snapPoint.coords[1]), this.editor.toScreenX(point.coords[0]), this.editor.toScreenY(point.coords[1]));
            g.setLineStyle(SWT.LINE_SOLID);
         }

         if (this.snapSegment != null) {
            g.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
            g.setLineWidth(2);
            Vector3 a = this.snapSegment.start;
            Vector3 b = this.snapSegment.end;
            g.drawLine(this.editor.toScreenX(a.x()), this.editor.toScreenY(a.y()), this.editor.toScreenX(b.x()), this.editor.toScreenY(b.y()));
            g.setLineWidth(1);
         }

         if (this.snapPoint != null && this.snapPoint.coords[0] == point.coords[0] && this.snapPoint.coords[1] == point.coords[1]) {
            g.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
            g.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
            g.fillRectangle(this.editor.toScreenX(point.coords[0]) - 2, this.editor.toScreenY(point.coords[1]) - 2, 5, 5);
            g.drawRectangle(this.editor.toScreenX(point.coords[0]) - 2, this.editor.toScreenY(point.coords[1]) - 2, 5, 5);
         }

      });
   }
}
