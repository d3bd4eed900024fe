package ralrarex.android.graph;

import ralrarex.android.m3d4.util3d.FastMath;

public class Graph {
  
  private Graph () {
    return;
  }
  
  
  // Linear ramp from start to end plus a sine bulge scaled by range, clamped to the two ends.
  public static float easeFloat (float startValue, float endValue, float totalTime, float shiftTime, float range) {
    if (shiftTime < 0f) { return startValue; }
    if (shiftTime >= totalTime) { return endValue; }
      
    // Reached only when 0 <= shiftTime < totalTime, so totalTime is positive here.
    float t = shiftTime / totalTime;
    float
      x = t + FastMath.sinDeg(3.1415927f * t * 180f / 3.1415927f) * (range / 314.15927f),
      xx = ((endValue - startValue) * x) + startValue;
    
    if (startValue < endValue) {
      if (xx < startValue) { xx = startValue; }
      if (xx > endValue)   { return endValue; }
    } else {
      if (xx > startValue) { xx = startValue; }
      if (xx < endValue)   { return endValue; }
    }
    
    return xx;
  }
  
  public static int easeInt (int s, int e, int totalTime, int shiftTime, int range) {
    if (shiftTime < 0) { return s; }
    if (shiftTime >= totalTime) { return e; }
    
    // The early returns leave totalTime positive. sinDeg receives t * 180 degrees, a bulge peaking
    // at mid-time; range = 100 adds about 0.32 there. With s = 0, e = 100, totalTime = 10,
    // shiftTime = 5, range = 0 the result is 50.
    float t = (float)shiftTime / totalTime;
    float
      x = t + FastMath.sinDeg(3.1415927f * t * 180f / 3.1415927f) * (range / 314.15927f);
    int
      xx = (int)(((e - s) * x) + s);
    
    // Clamped between s and e in either direction.
    if (s < e) {
      if (xx < s) { xx = s; }
      if (xx > e) {
        xx = e;
      }
    } else {
      if (xx > s) { xx = s; }
      if (xx < e) {
        xx = e;
      }
    }
    
    return xx;
  }
  
  // Progress of shiftTime within totalTime as a percentage from 0 to 100.
  public static long easeLongPercent (long totalTime, long shiftTime) {
    if (shiftTime < 0) { return 0L; }
    if (shiftTime >= totalTime) { return 100L; }
    // Zero range removes the sine term, making it linear: totalTime = 200, shiftTime = 50 gives 25.
    final long range = 0;
    
    float t = (float)shiftTime / totalTime;
    float
      x = t + FastMath.sinDeg(3.1415927f * t * 180f / 3.1415927f) * (range / 314.15927f);
    long
      xx = (long)(0L + (100L * x));
    
    if (0L < 100L) {
      if (xx < 0L) { return 0L; }
      if (xx > 100L) { return 100L; }
    } else {
      if (xx > 0L) { return 0L; }
      if (xx < 100L) { return 100L; }
    }
    
    return xx;
  }
  
}
