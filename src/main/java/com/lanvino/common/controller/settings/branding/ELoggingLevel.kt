/*
 * Three logging levels, declared in the order Basic, Normal, Verbose.
 */
package com.lanvino.common.controller.settings.branding

enum class ELoggingLevel
{
    Basic,
    Normal,
    Verbose
}
