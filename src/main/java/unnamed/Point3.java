/*
 * Gives read access to three double coordinates: x, y and z.
 */
package unnamed;

public interface Point3 {
    double x();

    double y();

    double z();
}
