/*
 * Four audio encryption levels, declared in order from Never to Always.
 */
package com.lanvino.common.controller.settings.branding

enum class EEncryptAudio
{
    Never,
    Optionally,
    BestEffort,
    Always
}
