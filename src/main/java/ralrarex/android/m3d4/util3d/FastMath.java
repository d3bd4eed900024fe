/*
 * Degree-based cosine and sine that convert to radians and narrow Math's double result to float.
 */
package ralrarex.android.m3d4.util3d;

public class FastMath {
	private FastMath() {
	}
	
	public static float cosDeg(float degree) {
		return (float)Math.cos(Math.toRadians(degree));
	}
	
	public static float sinDeg(float degree) {
		return (float)Math.sin(Math.toRadians(degree));
	}
}
