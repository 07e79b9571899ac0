package com.elvazo.stock.app.ui

import com.elvazo.stock.format.PasswordCheck

/** Verify [pw] against the stored password. */
fun passwordMatch(pw: String, stored: String): Boolean = PasswordCheck.matches(pw, stored)
