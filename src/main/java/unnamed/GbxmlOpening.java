package unnamed;

public final class GbxmlOpening extends Face {
    public GbxmlOpeningType type;

    public String id;
    public String label;

    public GbxmlOpening(GbxmlOpeningType type) {
        this.type = type;
    }
}
