package com.elvazo.stock.app.ui

import com.elvazo.stock.format.PasswordCheck

/** Hash [pw] for storage. */
fun passwordHash(pw: String): String = PasswordCheck.make(pw)
