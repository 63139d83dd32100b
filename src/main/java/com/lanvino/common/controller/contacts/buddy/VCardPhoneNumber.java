package com.lanvino.common.controller.contacts.buddy;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvino.common.R;

/** A phone number on a vCard. */
public class VCardPhoneNumber implements Parcelable
{
	private final String mNumber;

	public VCardPhoneNumber(String number) { mNumber = number; }

	public String getNumber() { return mNumber; }

	/** The kinds a number may be marked with. */
	public enum Type
	{
		Cell(R.string.tPhoneTypeMobile);

		public final int stringRes;

		Type(int stringRes) { this.stringRes = stringRes; }
	}

	public java.util.List<Type> getPhoneTypes() { return java.util.Collections.emptyList(); }

	@Override public int describeContents() { return 0; }

	@Override public void writeToParcel(Parcel dest, int flags) { dest.writeString(mNumber); }

	public static final Creator<VCardPhoneNumber> CREATOR = new Creator<VCardPhoneNumber>()
	{
		@Override public VCardPhoneNumber createFromParcel(Parcel in) { return new VCardPhoneNumber(in.readString()); }
		@Override public VCardPhoneNumber[] newArray(int size) { return new VCardPhoneNumber[size]; }
	};
}
