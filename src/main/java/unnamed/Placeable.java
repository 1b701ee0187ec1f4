package unnamed;

public interface Placeable {
    long getId();
}
