/*
 * Names where setting data came from; Validator is its one constant.
 */
package com.lanvino.common.controller.settings.core.storage

enum class ESettingDataOrigin
{
    Validator
}
