package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ModelItem {
    public String name;
    public String description;

    public double originX;
    public double originY;
    public double extentX;
    public double extentY;

    public boolean hidden;
    public String label;
    public int count;
    public boolean enabled = true;
    public double frontAbsorptance = 0.5;
    public double backAbsorptance = 0.5;
    public double frontEmittance = 0.5;
    public double backEmittance = 0.5;
    public boolean locked;
    public boolean selectable;
    public boolean visible;

    public List items = new ArrayList<>();
    public List extras = new ArrayList<>();

    public ModelItem(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public final void addItem(Space instance) {
        items.add(instance);
    }
}
