package com.welderia.smartcenter.data.repos

import com.welderia.smartcenter.data.db_entities.DBProgram

/** Order of the recommended programmes: highest RANK first, then the earliest start. */
internal fun appendToOutputsComparator(): Comparator<DBProgram> =
    compareByDescending<DBProgram> { it.RANK }.thenBy { it.startMsUTC }
