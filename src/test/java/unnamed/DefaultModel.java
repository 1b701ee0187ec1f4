package unnamed;

import java.lang.reflect.Field;

// The model that MainWindow's constructor builds: one 10 x 10 block, 2.4 high
final class DefaultModel {
    /**
     * Reads the private model field, so the test works on the window's own instance.
     */
    static BuildingModel of(MainWindow window) throws ReflectiveOperationException {
        Field field = MainWindow.class.getDeclaredField("model");
        field.setAccessible(true);
        return (BuildingModel) field.get(window);
    }
}
