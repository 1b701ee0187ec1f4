package unnamed;

public final class Measurement {

    long timestamp2;
    float weight;
    int count;
}
