package com.welderia.smartcenter.domain.entities

/**
 * An app the TV offers: url is what the TV is told to open, logo the address of its icon.
 */
data class Application(val id: Int, val name: String, val url: String, val logo: String)
