/*
 * Holds a mutable integer 2D point whose equality and hash depend only on x and y.
 */
package util;

public final class Vector2D {
	public int x = 0;
	public int y = 0;
	
	public Vector2D() {
		this((byte) 0);
	}
	
	private Vector2D(byte b){}
	
	@Override
	public final boolean equals(Object o) {
		boolean flag;
		if (!(o instanceof Vector2D)) {
			return false;
		}
		Vector2D vect = (Vector2D) o;
		
		flag = x == vect.x && y == vect.y;
		return flag;
	}

	@Override
	public final int hashCode() {
		// For example, (1, 2) hashes to 31*1+2 = 33.
		return 31 * x + y;
	}
}
