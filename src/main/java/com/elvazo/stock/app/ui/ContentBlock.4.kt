package com.elvazo.stock.app.ui

/**
 * Sealed, so a when covering every kind needs no else branch. Blocks holding lambdas are equal
 * only when given the same lambda instances.
 */
sealed interface ContentBlock {

    /** Lista de partes del catálogo: nombre de pieza + cantidad + condición. */
    data class PLine(val name: String, val qty: String, val cond: Pill? = null)
    /**
     * PLine is not a block itself; total arrives as ready text, not summed from lines.
     */
    data class PLines(val label: String, val lines: List<PLine>, val total: String) : ContentBlock

    /** Campo de foto con acciones para tomar, elegir o repetir la foto. */
    data class Photo(
        val label: String, val ref: String?, val sub: String, val error: Boolean, val optional: Boolean,
        val onTake: () -> Unit, val onPick: () -> Unit, val onRetake: () -> Unit
    ) : ContentBlock

    /** Cabecera de perfil: avatar + nombre + rol. */
    data class Profile(val initials: String, val name: String, val role: String) : ContentBlock

    /** Selector numérico (cantidades). */
    data class Qty(
        val label: String, val value: String, val unit: String, val hint: String,
        val err: String, val onMinus: () -> Unit, val onPlus: () -> Unit, val onInput: (String) -> Unit
    ) : ContentBlock

    /** Grupo de opciones exclusivas. */
    data class RadioOpt(val label: String, val sub: String = "", val on: Boolean, val onTap: () -> Unit)
    /**
     * The selection lives in each option's on flag; the group keeps no selected index.
     */
    data class Radio(val label: String, val options: List<RadioOpt>, val error: Boolean = false) : ContentBlock
}
