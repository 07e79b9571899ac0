/*
 * Bundles an action's label, icon text, primary flag and tap callback.
 */
package com.elvazo.stock.app.ui

data class Action(val label: String, val icon: String, val primary: Boolean, val onTap: () -> Unit)
