/*
 * Holds the shapes in insertion order, along with cut and filter settings, and applies selection
 * changes across every shape. enabledShapes keeps shapes whose enabled flag is set and drops
 * locked ones when includeLocked is false.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public final class ShapeModel {

    public Set<Shape> shapes = new LinkedHashSet<>();
    public double cutHeight = 1.1;
    public boolean cutEnabled = false;
    public boolean includeLocked = true;

    public final Set<Shape> enabledShapes() {
        // Returns a new set, so later edits to it do not change shapes.
        return new LinkedHashSet<>(CollectionUtils.filter(shapes, shape -> {
            return ((Shape) shape).enabled && (includeLocked || !((Shape) shape).locked);
        }));
    }

    public final void clearSelection() {
        shapes.forEach((Consumer<Shape>) shape -> shape.selected = false);
    }

    public final void setShapes(List list) {
        // Replaces the contents rather than the set object, so existing references to shapes stay
        // valid; duplicates in list collapse.
        shapes.clear();
        shapes.addAll(list);
    }

    public final List<Shape> getSelected() {
        var list = new ArrayList();
        shapes.forEach((Consumer<Shape>) shape -> {
            if (shape.isSelected())
                list.add(shape);
        });

        return list;
    }

    /**
     * Same filter as getSelected, returning the selected shapes in set order.
     */
    public final List getActive() {
        var list = new ArrayList();
        shapes.forEach((Consumer<Shape>) shape -> {
            if (shape.isSelected())
                list.add(shape);
        });

        return list;
    }

    public final void selectAll() {
        shapes.forEach((Consumer<Shape>) shape -> shape.selected = true);
    }

    public final void invertSelection() {
        shapes.forEach((Consumer<Shape>) shape -> shape.selected = !shape.isSelected());
    }
}
