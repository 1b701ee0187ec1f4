package unnamed;

public final class Opening2 extends Face {
    public OpeningType2 type;

    public String id;
    public String label;

    public Opening2(OpeningType2 type) {
        this.type = type;
    }
}
