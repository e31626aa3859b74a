package com.welderia.smartcenter.utilities

import com.welderia.supertvcommunicator.TV
import com.welderia.supertvcommunicator.VSSuperTVCommunicator

/** The current TV, or null. */
fun getTVInstance(): TV? = VSSuperTVCommunicator.getInstance().tv

/** True when there is a current TV and the app has reached it. */
fun isTVActive(): Boolean = getTVInstance()?.isOnline == true

/** True when the current TV has Alexa. */
fun isAlexaEnabled(): Boolean = getTVInstance()?.alexaEnabled == true
