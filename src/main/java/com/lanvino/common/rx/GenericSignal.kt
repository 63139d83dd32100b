package com.lanvino.common.rx

/** A signal that carries no data: only that something happened. */
object GenericSignal
