/*
 * Three constants grading evidence, from verified through advertised-only to experimental.
 */
package org.sybevio.dashcamviewer.protocol

enum class EvidenceLevel { VerifiedOnA13, AdvertisedOnly, Experimental }
