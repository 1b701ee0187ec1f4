package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public final class ShapeModel {

    public Set<Polygon2> shapes = new LinkedHashSet<>();
    public final Set<Polygon2> loops = shapes, polygons = shapes;
    public double cutHeight = 1.1;
    public boolean cutEnabled = false;
    public boolean includeLocked = true;

    public final Set<Polygon2> enabledShapes() {
        return new LinkedHashSet<>(CollectionUtils.filter(shapes, shape -> {
            return ((Polygon2) shape).enabled && (includeLocked || !((Polygon2) shape).locked);
        }));
    }

    public final void clearSelection() {
        shapes.forEach((Consumer<Polygon2>) shape -> shape.selected = false);
    }

    public final void setShapes(List list) {
        shapes.clear();
        shapes.addAll(list);
    }

    public final List<Polygon2> getSelected() {
        var list = new ArrayList();
        shapes.forEach((Consumer<Polygon2>) shape -> {
            if (shape.isSelected())
                list.add(shape);
        });

        return list;
    }

    public final List getActive() {
        var list = new ArrayList();
        shapes.forEach((Consumer<Polygon2>) shape -> {
            if (shape.isSelected())
                list.add(shape);
        });

        return list;
    }

    public final void selectAll() {
        shapes.forEach((Consumer<Polygon2>) shape -> shape.selected = true);
    }

    public final void invertSelection() {
        shapes.forEach((Consumer<Polygon2>) shape -> shape.selected = !shape.isSelected());
    }
}
