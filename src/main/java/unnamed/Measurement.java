package unnamed;

public final class Measurement {

    long timestamp;
    float weight;
    int count;
}
