package unnamed;

public final class CollectionOps extends CollectionUtil {
}
