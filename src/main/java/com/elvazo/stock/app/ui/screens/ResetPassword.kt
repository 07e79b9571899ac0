package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.app.ui.DialogAction
import com.elvazo.stock.app.ui.DialogModel
import com.elvazo.stock.app.ui.Tone

/**
 * Resets the user's password on the server and shows the temporary
 * password it returns in a dialog.
 */
internal suspend fun S.resetPasswordAndShow(id: String?, name: String) {
    // A null id throws here, before any server call is made.
    val code = st.c.api.resetPassword(id!!).temporaryPassword
    showTemporaryPassword("Temporary password", name, code)
}

/** Shows a temporary password the server gave for [name], to be passed on by hand. */
internal fun S.showTemporaryPassword(title: String, name: String, code: String) {
    // An empty name makes the text read "Give them this password".
    val person = name.ifEmpty { "them" }
    st.dialog(
        DialogModel(
            icon = "key",
            tone = Tone.brand,
            title = title,
            body = "Give $person this password: $code\n\n" +
                "They'll be asked to choose their own when they sign in.",
            actions = listOf(DialogAction("Done", "p", { st.dialog(null) })),
        ),
    )
}
