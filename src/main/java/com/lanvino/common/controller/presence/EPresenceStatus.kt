package com.lanvino.common.controller.presence

/** A presence status the user can show. */
enum class EPresenceStatus { OnThePhone, Available, Away, Busy, Offline,
    OnVacation, OnHoliday, DoNotDisturb, Unknown, PendingAuthorization, BeRightBack, Idle, OutToLunch, Connected }
