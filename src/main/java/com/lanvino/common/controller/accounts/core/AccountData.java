package com.lanvino.common.controller.accounts.core;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ISettingsReader;

/** The settings of an account, as its registration channels read them. */
public interface AccountData extends ISettingsReader<EAccountSetting>
{
}
