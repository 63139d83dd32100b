package com.lanvino.common.storage;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FilenameFilter;

/** The app's files on external storage: all in the app's external files folder. */
public final class ExternalStorage
{
	public enum Dir { Audio }

	private ExternalStorage() {}

	@Nullable
	private static File root(final Context context) { return context.getExternalFilesDir(null); }

	public static boolean isStorageAvailable(final Context context) { return root(context) != null; }

	@Nullable
	public static File getFile(final Context context, final String name)
	{
		final File root = root(context);
		return root == null ? null : new File(root, name);
	}

	/** The files that pass the filter (every kind shares the folder); none when storage is unavailable. */
	public static File[] getFiles(final Context context, final Dir dir, final FilenameFilter filter)
	{
		final File root = root(context);
		final File[] files = root == null ? null : root.listFiles(filter);
		return files == null ? new File[0] : files;
	}

	public static boolean deleteFile(final File file) { return file.delete(); }

	/** Returns how many were deleted. */
	public static int deleteFiles(final File[] files)
	{
		int deleted = 0;
		for (final File file : files)
		{
			if (deleteFile(file)) deleted++;
		}
		return deleted;
	}
}
