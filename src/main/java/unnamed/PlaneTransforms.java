package unnamed;

import java.util.List;

public final class PlaneTransforms {
	/**
	 * Corners must be Point3, and each result carries a fourth component of 1.0.
	 */
	public static List transformAll( final List corners, final Matrix4 m ) {
		return CollectionUtils.map( corners, c -> {
			final Point3 corner = (Point3) c;
			final Vector3 transformed = m.transformPoint( new Vector3( corner.x(), corner.y(), corner.z() ) );
			return new Vector3( transformed.x(), transformed.y(), transformed.z(), 1.0 );
		} );
	}

	// Rotation about normal x up; identity when the normal is nearly parallel to the z axis
	private static Matrix4 rotationTo( final Vector3 normal ) {
		final Vector3 up = new Vector3( 0.0, 0.0, 1.0 );
		final double cosAngle = normal.dot( up );
		final double sinAngle = Math.sqrt( ( normal.cross( up ) ).lengthSquared() );
		final Vector3 cross = normal.cross( up );
		// For a unit normal this covers about 5.7 degrees around the z axis in either direction,
		// so a normal near -z keeps pointing down.
		if ( Math.sqrt( cross.lengthSquared() ) < 0.1 ) {
			return Matrix4.identity();
		}
		return Matrix4.rotation( cosAngle, sinAngle, cross.normalize() );
	}

	// Rotates the plane's normal onto the z axis and moves the plane to z = 0
	public static Matrix4 planeTransform( final Vector3 normal, final Vector3 origin ) {
		final Matrix4 r = rotationTo( normal );
		final double z = r.transformPoint( origin ).z();
		return r.multiply( Matrix4.translation( new Vector3( 0.0, 0.0, -z ) ) );
	}
}
