package com.lanvino.common.controller.billing;

/** Something billing has to tell the user, with the store's response code and message when there are any. */
public class BillingNotification
{
	public enum EBillingNotificationType
	{
		GoogleBillingNotSupported
	}

	private final EBillingNotificationType mNotificationType;
	public final int responseCode;
	public final String message;

	public BillingNotification(EBillingNotificationType notificationType, int responseCode, String message)
	{
		mNotificationType = notificationType;
		this.responseCode = responseCode;
		this.message = message;
	}

	public EBillingNotificationType getNotificationType() { return mNotificationType; }
}
