package com.welderia.smartcenter.domain.entities

/**
 * A stored TV as the "My TVs" list shows it. isOnline is true for the TV the app is connected to.
 */
class UserTv(val tvName: String, val ipAddress: String, var isOnline: Boolean)
