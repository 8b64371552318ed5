/*
 * Nine constants naming camera actions, such as tap, parking or erase all.
 */
package org.sybevio.dashcamviewer.protocol

enum class ConfirmationKind {
    TAP,
    STOP_RECORDING,
    LOCK_CURRENT,
    SWITCH_CAMERA,
    PARKING,
    EXPERIMENTAL,
    EXPERIMENTAL_TYPED_FILENAME,
    ERASE_ALL,
    RESET_CAMERA,
}
