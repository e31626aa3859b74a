package com.welderia.smartcenter.domain.entities

/**
 * What the music list asks of the player.
 */
sealed class AudioPlaybackCommand {
    /** Play items in order, beginning with the one at position. */
    data class Start(val items: List<Any>, val position: Int) : AudioPlaybackCommand()
}
