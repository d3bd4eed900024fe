// Stand-in for the Lobi SDK's base of the screens its path router opens: a plain activity here.
package com.melvodor.lobi.libnakamap;

import android.app.Activity;

public class PathRoutedActivity extends Activity {
}
