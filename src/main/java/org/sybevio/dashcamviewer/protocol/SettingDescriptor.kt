/*
 * Describes one setting as parallel lists of option labels and integer values, plus a nullable
 * current raw value.
 */
package org.sybevio.dashcamviewer.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SettingDescriptor(
    val key: String,
    val optionLabels: List<String>,
    val optionValues: List<Int>,
    val rawCurrentValue: Int?,
) {
    init {
        // Throws IllegalArgumentException unless the lists match in length, so an index means the
        // same option in both.
        require(optionLabels.size == optionValues.size)
    }

    /**
     * Uses the first matching value; e.g. values [0, 5] and labels [Off, On] give On for 5 and
     * null for 3.
     */
    fun labelFor(value: Int): String? = optionValues.indexOf(value).takeIf { it >= 0 }?.let { optionLabels[it] }
}
