package com.welderia.smartcenter

/**
 * The kind of a shared media file, told from its extension.
 */
enum class MediaType {
    VIDEO
}
