/*
 * Axis-aligned box held as six public bounds, with corner vectors, an overlap test and in-place
 * growth.
 */
package unnamed;

public final class BoundingBox {
    public double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public Vector3 min() {
        return new Vector3(minX, minY, minZ);
    }

    public Vector3 max() {
        return new Vector3(maxX, maxY, maxZ);
    }

    /**
     * Inclusive on every axis, so boxes that only touch at a face, edge or corner count as
     * intersecting.
     */
    public boolean intersects(BoundingBox b) {
        return minX <= b.maxX && b.minX <= maxX && minY <= b.maxY && b.minY <= maxY && minZ <= b.maxZ && b.minZ <= maxZ;
    }

    /**
     * Mutates this box and returns it for chaining; a negative d shrinks it, so an X range of
     * [0,2] with d = -1 becomes [1,1].
     */
    public BoundingBox expand(double d) {
        minX -= d;
        minY -= d;
        minZ -= d;
        maxX += d;
        maxY += d;
        maxZ += d;
        return this;
    }
}
