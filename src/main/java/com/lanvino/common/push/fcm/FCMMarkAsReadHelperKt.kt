package com.lanvino.common.push.fcm
