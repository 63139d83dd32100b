package com.lanvino.common.util.device

/** The features of the device the app runs on. */
class DeviceFeatures
