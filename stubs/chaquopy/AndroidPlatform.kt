// Stand-in for Chaquopy's AndroidPlatform (tests and the start command only): python3 needs no app assets.
package com.chaquo.python.android

import android.content.Context
import com.chaquo.python.Python

/**
 * The context is unused here, unlike Chaquopy, which uses it to set up Python from the app's
 * files.
 */
class AndroidPlatform(context: Context) : Python.Platform()
