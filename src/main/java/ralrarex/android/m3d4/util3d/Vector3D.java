/*
 * Mutable 3D vector with public float components, all zero when constructed.
 */
package ralrarex.android.m3d4.util3d;

public class Vector3D {
	public float x;
	public float y;
	public float z;

	public Vector3D() {
		this.x = 0.0f;
		this.y = 0.0f;
		this.z = 0.0f;
	}
}
