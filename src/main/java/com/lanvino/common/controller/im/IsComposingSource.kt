/*
 * Replays the current set of typing conversations to each new subscriber and emits a new set on
 * every change.
 */
package com.lanvino.common.controller.im

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** The conversations whose remote party is typing now. */
class IsComposingSource {
    private val subject = BehaviorSubject.createDefault(emptySet<ConversationId>())

    val observable: Observable<Set<ConversationId>> = subject

    /**
     * Synchronized so concurrent changes each start from the other's result instead of overwriting
     * it.
     */
    @Synchronized
    fun setIsComposing(conversationId: ConversationId, isComposing: Boolean) {
        val current = subject.value!!
        subject.onNext(if (isComposing) current + conversationId else current - conversationId)
    }
}
