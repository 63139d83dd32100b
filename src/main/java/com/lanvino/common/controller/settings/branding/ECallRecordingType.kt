/*
 * Lists call recording modes; valueOfIgnoreCase maps "streams" to Streams and throws
 * IllegalArgumentException for null or unknown names.
 */
package com.lanvino.common.controller.settings.branding

enum class ECallRecordingType
{
    Off,
    On,
    Streams;

    companion object
    {
        fun valueOfIgnoreCase(name: String?) : ECallRecordingType
        {
            requireNotNull(name)
            return values().find { it.name.equals(name, ignoreCase = true) } ?: throw IllegalArgumentException()
        }
    }
}
