// Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform; see com.chaquo.python.Python.
package com.chaquo.python.android;

import android.content.Context;
import com.chaquo.python.Python;

public class AndroidPlatform extends Python.Platform {
    public AndroidPlatform(Context context) {}
}
