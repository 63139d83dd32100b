/*
 * Defines the three account kinds and, for each kind, which settings identify an account and which
 * must be filled in. Both getIdentifier overloads use the same logic. Each reads the Type setting
 * and converts it to this enum. It then appends the string value of each identifier field after a
 * '|' separator. One overload reads from a plain map and the other from an ISettingsReader.
 * valueOfIgnoreCase maps a name to a constant without regard to case.
 */
package com.lanvino.common.controller.settings.branding

import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue
import com.lanvino.common.util.Log

enum class EAccountType
{
    Sip,
    Xmpp,
    SmsApi;

    // Filled on the first getIdentifierFields call and kept per constant; because enum constants
    // are singletons, every caller gets the same array instance.
    private var mIdentifierFields : Array<EAccountSetting>? = null
    fun getIdentifierFields() : Array<EAccountSetting>
    {
        if(mIdentifierFields == null)
        {
            mIdentifierFields = when(this)
            {
                Sip -> arrayOf(EAccountSetting.UserName, EAccountSetting.Domain)
                Xmpp -> arrayOf(EAccountSetting.UserName, EAccountSetting.Domain)
                SmsApi -> arrayOf(EAccountSetting.UserName, EAccountSetting.RemoteSyncServer)
            }
        }
        return mIdentifierFields!!
    }

    // Built lazily like the identifier fields; SmsApi requires the remote sync server and its
    // password, where Sip and Xmpp require a password and domain.
    private var mMandatoryFields : Array<EAccountSetting>? = null
    fun getMandatoryFields() : Array<EAccountSetting>
    {
        if(mMandatoryFields == null)
        {
            mMandatoryFields = when(this)
            {
                Sip ->          arrayOf(EAccountSetting.AccountName, EAccountSetting.UserName, EAccountSetting.Password, EAccountSetting.Domain)
                Xmpp ->         arrayOf(EAccountSetting.AccountName, EAccountSetting.UserName, EAccountSetting.Password, EAccountSetting.Domain)
                SmsApi ->       arrayOf(EAccountSetting.AccountName, EAccountSetting.UserName, EAccountSetting.RemoteSyncServer, EAccountSetting.RemoteSyncPassword)
            }
        }
        return mMandatoryFields!!
    }

    companion object
    {
        @JvmStatic
        fun getIdentifier(accountSettings : Map<EAccountSetting, AbstractSettingValue>) : String
        {
            // Make identifier from type + identifier fields values converted to strings concatenated with '|'
            // e.g. Sip|username|domain
            val type = accountSettings[EAccountSetting.Type]?.run { convert(null, EAccountType::class.java) as EAccountType } ?: run { Log.e("getIdentifier - account type is not defined") ; return "" }
            val identifier = StringBuilder(type.name)
            for(settingKey in type.getIdentifierFields())
            {
                identifier.append('|')

                // A missing field is logged and skipped after its separator is already appended,
                // so a Sip account lacking Domain yields "Sip|alice|" with the field slot still
                // visible.
                val settingValue = accountSettings[settingKey] ?: run { Log.e("getIdentifier - value not provided for identifier field: ${settingKey.name}"); continue }
                identifier.append(settingValue.convert(null, String::class.java))
            }

            return identifier.toString()
        }

        @JvmStatic
        fun getIdentifier(accountSettings: ISettingsReader<EAccountSetting>) : String
        {
            // Make identifier from type + identifier fields values converted to strings concatenated with '|'
            // e.g. Sip|username|domain
            val type = accountSettings.getSettingValue(EAccountSetting.Type)?.run { convert(null, EAccountType::class.java) as EAccountType } ?: run { Log.e("getIdentifier - account type is not defined") ; return "" }
            val identifier = StringBuilder(type.name)
            for(settingKey in type.getIdentifierFields())
            {
                identifier.append('|')

                val settingValue = accountSettings.getSettingValue(settingKey) ?: run { Log.e("getIdentifier - value not provided for identifier field: ${settingKey.name}"); continue }
                identifier.append(settingValue.convert(null, String::class.java))
            }

            return identifier.toString()
        }

        @JvmStatic
        fun valueOfIgnoreCase(name: String?) : EAccountType
        {
            requireNotNull(name)
            // A null name fails in requireNotNull and an unmatched one throws an
            // IllegalArgumentException without a message; "SMSAPI" resolves to SmsApi.
            return values().find { it.name.equals(name, ignoreCase = true) } ?: throw IllegalArgumentException()
        }
    }
}
