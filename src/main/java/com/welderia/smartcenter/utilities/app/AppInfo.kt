package com.welderia.smartcenter.utilities.app

import android.content.pm.ApplicationInfo
import android.os.Build
import com.welderia.smartcenter.TheApp

/**
 * True when the installed app is a debug build (debuggable). The caller is only for the call sites
 * that pass themselves; it does not change the answer.
 */
fun isDebugBuild(caller: Any? = null): Boolean =
    TheApp.applicationContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

fun isNotDebugBuild(): Boolean = !isDebugBuild()

fun isOreoOrAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
