package com.elvazo.stock.app.ui

/** A selectable chip. */
data class Chip(val label: String, val on: Boolean, val onTap: () -> Unit)
