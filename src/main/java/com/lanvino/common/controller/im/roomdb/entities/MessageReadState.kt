/*
 * Whether a stored message has been read; incoming messages start UNREAD.
 */
package com.lanvino.common.controller.im.roomdb.entities

enum class MessageReadState { UNREAD, READ }
