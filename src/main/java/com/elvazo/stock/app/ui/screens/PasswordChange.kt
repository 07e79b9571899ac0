package com.elvazo.stock.app.ui.screens

import com.elvazo.stock.format.PasswordCheck
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Changes the password on the server, stores the new local verifier
 * (computed off the main thread), clears the form fields and syncs.
 */
internal suspend fun S.applyPasswordChange(cur: String, new: String, forced: Boolean) {
    st.c.api.changePassword(cur, new)
    // This runs only after the server accepts the change. If that call throws, the verifier and
    // form fields keep their old values.
    st.c.session.passwordCheck = withContext(Dispatchers.Default) { PasswordCheck.make(new) }
    st.setD("pwCur" to "", "pwNew" to "", "pwConf" to "")
    st.c.sync.syncNow()
    if (!forced) st.pop()
    st.toast("Password changed")
}
