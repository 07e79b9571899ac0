package com.elvazo.stock.app.ui

import com.elvazo.stock.format.PasswordCheck

/** Hash the entered login password. */
internal fun loginPasswordHash(lg: LoginState): String = PasswordCheck.make(lg.pw)
