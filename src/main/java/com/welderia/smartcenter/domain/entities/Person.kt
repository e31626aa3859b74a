package com.welderia.smartcenter.domain.entities

/** A member of a programme's cast: name, part played ("cotribution") and photo URL. */
data class Person(val name: String, val cotribution: String, val picture_url: String)
