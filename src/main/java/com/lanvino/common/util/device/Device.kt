package com.lanvino.common.util.device

/** The device the app runs on. */
class Device
