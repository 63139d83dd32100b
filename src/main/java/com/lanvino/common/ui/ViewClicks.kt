/*
 * Click listeners that take a plain lambda; the long-click one returns true, so every long click
 * counts as handled.
 */
package com.lanvino.common.ui

import android.view.View

fun View.onClick(action: () -> Unit) = setOnClickListener { action() }

fun View.onLongClick(action: () -> Unit) = setOnLongClickListener { action(); true }
