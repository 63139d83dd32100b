package com.lanvino.common.controller.phone

/** Call control from outside the app's screens (e.g. headset buttons); created after start-up. */
class CallControl
