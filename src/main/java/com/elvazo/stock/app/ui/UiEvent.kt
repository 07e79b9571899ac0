/*
 * Lists the requests the interface can raise for work outside it, such as opening a link, picking
 * or saving a file, or taking a photo.
 */
package com.elvazo.stock.app.ui

import com.elvazo.stock.app.core.Photos

/** Events of the interface. */
sealed interface UiEvent {
    data class OpenUrl(val url: String) : UiEvent
    data class PickFile(val purpose: String) : UiEvent
    /**
     * Two SaveFile events compare equal only when they share the same byte array object, because
     * generated data-class equality uses the array's identity-based equals.
     */
    data class SaveFile(val name: String, val mime: String, val bytes: ByteArray) : UiEvent
    data object Gallery : UiEvent
    data object AskNotifications : UiEvent
    /** The system's notification settings. */
    data object NotificationSettings : UiEvent
    data object ConfirmIdentity : UiEvent
    data class Camera(val capture: Photos.Capture, val key: String) : UiEvent
}
