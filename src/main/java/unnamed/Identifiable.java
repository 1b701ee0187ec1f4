/*
 * Supplies a numeric id; BuildingModel casts components to it when saving and restoring id maps.
 */
package unnamed;

public interface Identifiable {
    long getId();
}
