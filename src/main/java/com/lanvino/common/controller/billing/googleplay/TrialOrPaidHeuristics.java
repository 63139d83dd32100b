/*
 * Guesses whether a subscription purchase is a free trial or paid, in two independent ways, and
 * stores each guess as its own Firebase user property. The first guess uses time elapsed since the
 * purchase, the second the order id's length. A null purchase records nothing, and an exception is
 * logged, skipping any step not yet run.
 */
package com.lanvino.common.controller.billing.googleplay;

import com.android.billingclient.api.Purchase;
import com.lanvino.common.analytics.FirebaseAnalyticsModule;
import com.lanvino.common.util.Log;

public class TrialOrPaidHeuristics {
    
    private static final long SECOND_IN_MILLIS = 1000;
    private static final long MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60;
    private static final long HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60;
    /**
     * Works out to 86,400,000 ms.
     */
    private static final long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24;  
    
    private static final String TAG = "TrialOrPaidHeuristics";
    
    public static void setSubscribedUserPropertyInFirebase(final Purchase subscription)
    {
        if( subscription == null)
        {
            return;
        }
        
        try
        {
            // Runs before the order-id check, so if it throws, neither property from this point on
            // is set.
            setUsingMethod1(subscription.getPurchaseTime());
            
            setUsingMethod2(subscription.getOrderId());
        }
        catch( Exception e)
        {
            Log.fail(TAG, e);
        }
    }

    private static void setUsingMethod2(String orderId) {
        final Boolean bPaid = determinePaidFromOrderId(orderId);
        // An unrecognised order id gives null, which is passed on as the property value.
        FirebaseAnalyticsModule.setUserProperty( 
                "Subscription Status 2", bPaid == null ? null : ( bPaid ? "subscribed" : "trial"));
        
    }

    private static void setUsingMethod1(final long purchaseTime) {
        FirebaseAnalyticsModule.setUserProperty( 
                "Subscription Status 1", 
                determinePaidFromDates(purchaseTime, System.currentTimeMillis()) ? "subscribed" : "trial");
        
    }
    
    public static boolean determinePaidFromDates(long subscriptionStart, long now)
    {
        // Integer division truncates, so 14.9 days gives 14 (trial) and 15 days gives paid; a
        // start after now gives a negative count, so trial.
        final long dayslong = (now - subscriptionStart) / DAY_IN_MILLIS;
        
        //more than 14 whole days since the purchase counts as paid
        return dayslong > 14;
    }

    public static Boolean determinePaidFromOrderId( String orderId)
    {
        if( orderId == null)
        {
            return null;
        } 
        
        //only Google Play order ids are recognised
        if( !orderId.startsWith("GPA."))
        {
            return null;
        }
        
        //shorter ids are unknown
        if( orderId.length() < 24)
        {
            return null;
        }
        
        //exactly 24 characters is taken as a trial, longer ids as paid
        if( orderId.length() == 24)
        {
            return false;
        }
        return true;
        
    }
      
    

}
