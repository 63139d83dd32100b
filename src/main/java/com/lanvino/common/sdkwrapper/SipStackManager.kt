package com.lanvino.common.sdkwrapper

import com.counterpath.sdk.android.SipPhoneAndroid

class SipStackManager(val sipPhone: SipPhoneAndroid)
