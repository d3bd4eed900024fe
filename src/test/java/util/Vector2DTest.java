/*
 * Checks that a HashSet finds a separate Vector2D with equal x and y, which needs equals and
 * hashCode both to go by those coordinates.
 */
package util;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class Vector2DTest {

	@Test
	public void anEqualVectorIsFoundInAHashSet() {
		Vector2D kept = new Vector2D();
		kept.x = 3;
		kept.y = 4;
		Set<Vector2D> set = new HashSet<Vector2D>();
		set.add(kept);
		Vector2D sought = new Vector2D();
		sought.x = 3;
		sought.y = 4;
		assertTrue(set.contains(sought));
	}
}
