package com.lanvino.common.controller.phone

import io.reactivex.Flowable

/** The network quality of calls. Nothing measures it in this build, so it is Unknown. */
object CallQualityObservable {
    enum class Quality { Unknown }

    @JvmStatic fun getFlowable(): Flowable<Quality> = Flowable.just(Quality.Unknown)
}
