/*
 * A Parcelable phone number with its types. Types are written as enum names and rebuilt with
 * valueOf, so writeToParcel and createFromParcel must keep the same field order.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvino.common.R;

/** A phone number on a vCard. */
public class VCardPhoneNumber implements Parcelable
{
	private final String mNumber;
	private final java.util.List<Type> mTypes;

	/**
	 * The default type list is immutable.
	 */
	public VCardPhoneNumber(String number) { this(number, java.util.Collections.emptyList()); }

	public VCardPhoneNumber(String number, java.util.List<Type> types) { mNumber = number; mTypes = types; }

	public String getNumber() { return mNumber; }

	/** The kinds a number may be marked with. */
	public enum Type
	{
		/**
		 * The string resource used as the type's label.
		 */
		Cell(R.string.tPhoneTypeMobile),
		Work(R.string.tPhoneTypeWork),
		Home(R.string.tPhoneTypeHome);

		public final int stringRes;

		Type(int stringRes) { this.stringRes = stringRes; }
	}

	public java.util.List<Type> getPhoneTypes() { return mTypes; }

	@Override public int describeContents() { return 0; }

	@Override public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mNumber);
		// Stores names, so renaming a constant breaks reading parcels written before.
		dest.writeStringList(mTypes.stream().map(Enum::name).collect(java.util.stream.Collectors.toList()));
	}

	public static final Creator<VCardPhoneNumber> CREATOR = new Creator<VCardPhoneNumber>()
	{
		@Override public VCardPhoneNumber createFromParcel(Parcel in)
		{
			String number = in.readString();
			// Reads the number before the types, in the order they were written. An unknown name
			// makes valueOf throw.
			return new VCardPhoneNumber(number, in.createStringArrayList().stream().map(Type::valueOf).collect(java.util.stream.Collectors.toList()));
		}
		@Override public VCardPhoneNumber[] newArray(int size) { return new VCardPhoneNumber[size]; }
	};
}
