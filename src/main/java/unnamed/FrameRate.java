/*
 * Bare holder of three package-private fields, with no methods.
 */
package unnamed;

public final class FrameRate {

    long periodStart;
    float framesPerSecond;
    int count;
}
