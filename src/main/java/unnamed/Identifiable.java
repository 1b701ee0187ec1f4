package unnamed;

public interface Identifiable extends Placeable {
}
