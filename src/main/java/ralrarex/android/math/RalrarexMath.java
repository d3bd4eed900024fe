/*
 * Static power-of-two helper plus private static scratch buffers.
 */
package ralrarex.android.math;

import ralrarex.android.m3d4.util3d.Vector3D;

public class RalrarexMath {
    private RalrarexMath()
    {
    }

    /**
     * 2のべき乗を取得する。
     * @param 	value	べき
     * @return			2のvalue乗(valueが0以下なら1)
     */
    public static final int nextPowerOfTwo(int value)
    {
		// A positive value gets one doubling here and value-1 more in the loop, so 3 gives 2, 4,
		// 8. From 31 the int overflows: 31 gives Integer.MIN_VALUE and 32 or more gives 0.
		int temp = 1;
		if (value > 0) {
			temp *= 2;
		}
		for (int i = 1; i < value; i++) {
			temp *= 2;
		}
		return temp;
    }

    /** 作業用バッファ */
    private static int[] intBuffer = new int[2];
    private static float[] floatBuffer2 = new float[2];
    private static float[] floatBuffer3 = new float[3];
    private static Vector3D tempVec = new Vector3D();
    private static Vector3D tempVecScratch = new Vector3D();
    private static Vector3D[] tempVecs = {new Vector3D(), new Vector3D()};
    private static float[] floatPair = new float[2];
}
