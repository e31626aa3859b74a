/*
 * Lists five brand constants; start-up code compares a constant's name case-insensitively.
 */
package com.welderia.smartcenter

enum class Brand {
    WELDERIA, REGAL, MEDION, TOSHIBA, OEM
}
