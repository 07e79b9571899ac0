package com.elvazo.stock.app.ui.screens

import androidx.compose.ui.text.input.KeyboardType
import com.elvazo.stock.app.ui.B
import com.elvazo.stock.app.ui.Body
import com.elvazo.stock.app.ui.Foot
import com.elvazo.stock.app.ui.FootBtn
import com.elvazo.stock.app.ui.Screen
import com.elvazo.stock.app.ui.Tone

// The password screen — forced (temporary password) or voluntary.
fun S.passwordScreen(forced: Boolean = false): Screen {
    // These keys must match the ones each field's onValue writes back.
    val cur = ds("pwCur")
    val new = ds("pwNew")
    val conf = ds("pwConf")
    // Save unlocks only when all three rules hold. The 8 here must stay equal to the 8 in the
    // hint, or the button and the message will disagree.
    val canSave = cur.isNotEmpty() && new.length >= 8 && new == conf
    // Error hint — shows as soon as the user breaks a rule, no Save press needed.
    val hint = when {
        // Empty fields give no hint, so a fresh screen stays quiet. The length rule wins over the
        // mismatch rule when both fail.
        new.isNotEmpty() && new.length < 8 -> "Use at least 8 characters."
        conf.isNotEmpty() && new != conf -> "The new passwords don't match."
        else -> ""
    }

    // A forced change cannot be closed, so Save or Sign Out are the only exits.
    return Screen(
        title = "Change password",
        subtitle = if (forced) "Required after a password reset" else "",
        closeable = !forced,
        foot = Foot(FootBtn("Save Password", ifOk(canSave) {
            // The qualified this passes the screen's own receiver, not the lambda's.
            st.online("Saving…") { changePasswordHandler(this@passwordScreen, cur, new, forced) }
        }, !canSave),
            secondary = if (forced) FootBtn("Sign Out", { st.signOut() }) else null,
            hintText = hint),
        body = Body.Blocks(
            listOfNotNull(
                if (forced) B.H1("Welcome, ${(me?.name ?: "").substringBefore(' ')}") else null,
                if (forced) B.Banner(
                    Tone.Info, "key",
                    "Choose your own password",
                    "Admin gave you a temporary password. Set a new one to continue.",
                ) else null,
                B.Input("Current password", cur,
                    hint = if (forced) "The temporary password" else "Enter current password",
                    onValue = { st.d = "pwCur" to it }, keyboard = KeyboardType.Password),
                B.Input("New password", new, hint = "At least 8 characters",
                    onValue = { st.d = "pwNew" to it }, keyboard = KeyboardType.Password),
                B.Input("Repeat new password", conf, hint = "Type it again",
                    onValue = { st.d = "pwConf" to it }, keyboard = KeyboardType.Password),
            )
        ),
    )
}
