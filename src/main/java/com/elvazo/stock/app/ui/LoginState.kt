/*
 * Immutable snapshot of login form text and flags, defaulting to empty strings and false.
 */
package com.elvazo.stock.app.ui

data class LoginState(
    val email:String="", val pw:String="", val show:Boolean=false,
    val err:String="", val busy:Boolean=false,
    val serverOpen:Boolean=false
)
