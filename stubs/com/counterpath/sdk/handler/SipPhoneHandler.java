// Stand-in for the vendor SIP/XMPP SDK: phone events.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipPhone;
import com.counterpath.sdk.pb.Phone;

public interface SipPhoneHandler
{
    void onErrorEvent(SipPhone phone, Phone.PhoneEvents.PhoneErrorEvent event);

    void onLicensingErrorEvent(SipPhone phone, Phone.PhoneEvents.PhoneLicensingErrorEvent event);

    void onLogEvent(SipPhone phone, Phone.PhoneEvents.PhoneLogEvent event);

    class SipPhoneHandlerAdapter implements SipPhoneHandler
    {
        @Override public void onErrorEvent(SipPhone phone, Phone.PhoneEvents.PhoneErrorEvent event) {}

        @Override public void onLicensingErrorEvent(SipPhone phone, Phone.PhoneEvents.PhoneLicensingErrorEvent event) {}

        @Override public void onLogEvent(SipPhone phone, Phone.PhoneEvents.PhoneLogEvent event) {}
    }
}
