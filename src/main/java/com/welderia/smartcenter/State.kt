/*
 * Enumerates app states: idle, plus connection, Alexa, timeout and DLNA media errors.
 */
package com.welderia.smartcenter

enum class State {
    IDLE,
    NO_CONNECTION,
    ALEXA_NOT_ENABLED,
    TIMEOUT,
    DLNA_FORMAT_ERROR,
    DLNA_IMAGE_ERROR,
    DLNA_VIDEO_ERROR
}
