package com.lanvino.common.sdkwrapper

class SipStackManager
