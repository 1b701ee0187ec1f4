package unnamed;

public final class GbxmlOpening extends Face {
    public OpeningType2 type;

    public String id;
    public String label;

    public GbxmlOpening(OpeningType2 type) {
        this.type = type;
    }
}
