/*
 * Feature support is either advertised with evidence, unavailable with a reason, or unknown.
 */
package org.sybevio.dashcamviewer.protocol

sealed interface FeatureSupport {
    data class Advertised(val evidence: EvidenceLevel) : FeatureSupport
    data class Unavailable(val reason: String) : FeatureSupport
    data object Unknown : FeatureSupport
}
