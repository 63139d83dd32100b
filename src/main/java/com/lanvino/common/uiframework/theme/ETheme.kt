/*
 * Names the two themes the app can use, light and dark.
 */
package com.lanvino.common.uiframework.theme

enum class ETheme { Light, Dark }
