/*
 * Serializable pair of the current password and the new password for a change.
 */
package com.elvazo.stock.api

import kotlinx.serialization.Serializable

@Serializable
data class PasswordChange(val currentPassword: String, val newPassword: String)
