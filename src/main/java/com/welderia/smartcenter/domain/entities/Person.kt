package com.welderia.smartcenter.domain.entities

/** A member of a programme's cast: name, part played (contribution) and photo URL. */
data class Person(val name: String, val contribution: String, val picture_url: String)
