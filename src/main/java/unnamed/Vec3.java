/*
 * Mutable three-component double vector whose operations build new Vec3 instances and leave both
 * operands unchanged.
 */
package unnamed;

final class Vec3 {
    double x, y, z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 copy() {
        return new Vec3(this.x, this.y, this.z);
    }

    public Vec3 negate() {
        return new Vec3(-this.x, -this.y, -this.z);
    }

    public Vec3 subtract(Vec3 b) {
        return new Vec3(this.x - b.x, this.y - b.y, this.z - b.z);
    }

    /**
     * For example, [1, 2, 3] dot [4, 5, 6] gives 4 + 10 + 18 = 32.
     */
    public double dot(Vec3 b) {
        return this.x * b.x + this.y * b.y + this.z * b.z;
    }

    @Override
    public String toString() {
        return "[" + this.x + ", " + this.y + ", " + this.z + "]";
    }

    /**
     * Delegates to copy() rather than super.clone(), so no CloneNotSupportedException can arise.
     */
    @Override
    public Object clone() {
        return this.copy();
    }
}
