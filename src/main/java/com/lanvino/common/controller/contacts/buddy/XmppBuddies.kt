package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlObserver
import com.lanvino.common.util.IObservable
import java.util.concurrent.ConcurrentHashMap

/** The XMPP accounts' roster entries, by buddy key. */
class XmppBuddies : Buddies {
    private val buddies = ConcurrentHashMap<String, Buddy>()

    private val billingObserver = object : IBillingCtrlObserver {
        override fun onInitialisationFinished() {}
        override fun onBillingNotificationPending() {}
        override fun onSubscriptionStateChanged() {}
        override fun onItemPurchasedStateChange(item: EBillingItem, purchased: Boolean) {
            if (item == EBillingItem.IMPSFeature && !purchased) buddies.clear()
        }
    }

    override fun getBuddyByNewKey(buddyKey: String): Buddy? = buddies[buddyKey]

    val allBuddies: List<Buddy> get() = buddies.values.toList()

    /** Losing the IM and presence feature empties the roster. */
    fun additionalInit(billing: IObservable<IBillingCtrlObserver>) = billing.attachObserver(billingObserver)
}
