// Stand-in for the vendor SIP/XMPP SDK: web socket settings message.
package com.counterpath.sdk.pb;

public final class WebSocketSettings
{
    private String webSocketURL;
    private boolean logJSONPayload;

    public String getWebSocketURL() { return webSocketURL; }
    public void setWebSocketURL(String url) { this.webSocketURL = url; }
    public boolean getLogJSONPayload() { return logJSONPayload; }
    public void setLogJSONPayload(boolean log) { this.logJSONPayload = log; }
}
