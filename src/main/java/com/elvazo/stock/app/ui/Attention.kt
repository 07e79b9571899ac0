/*
 * Bundles an attention item's title, subtitle, icon, tone and tap callback.
 */
package com.elvazo.stock.app.ui

data class Attention(val title: String, val sub: String, val icon: String, val tone: Tone, val onTap: () -> Unit)
