package com.welderia.supertvcommunicator.common

import android.content.pm.ApplicationInfo
import com.welderia.supertvcommunicator.VSSuperTVCommunicator

/** The brand this build of the library is made for: one of "welderia", "toshiba", "oem". */
private const val BUILD_BRAND = "welderia"

/** True when the app that set up the library (VSSuperTVCommunicator.init) is debuggable. */
fun isDebugBuild(): Boolean =
    (VSSuperTVCommunicator.getInstance().context?.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE != 0

fun isWelderiaBuild(): Boolean = BUILD_BRAND == "welderia"

fun isToshibaBuild(): Boolean = BUILD_BRAND == "toshiba"

fun isOEMBuild(): Boolean = BUILD_BRAND == "oem"
