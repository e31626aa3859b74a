package com.welderia.smartcenter.utilities

import com.welderia.smartcenter.R

/** A programme category: the EPG's category id and the name shown. */
data class ProgramType(val id: String, val name: String)

/** The EPG's category ids (IPGCATEGORY_L1_ID / L2_ID) and their names. */
val programTypes: Map<String, Int> = mapOf(
    "1" to R.string.program_type_movie,
    "2" to R.string.program_type_series,
    "3" to R.string.program_type_news,
    "4" to R.string.program_type_sports,
    "5" to R.string.program_type_kids,
    "6" to R.string.program_type_documentary,
    "7" to R.string.program_type_music,
    "8" to R.string.program_type_entertainment,
    "9" to R.string.program_type_drama,
    "10" to R.string.program_type_comedy
)
