package com.lanvino.common.storage;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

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

	@Nullable
	public static File getAppExtStorageRoot(final Context context) { return root(context); }

	public static boolean deleteFile(final Context context, final String name)
	{
		final File file = getFile(context, name);
		return file != null && file.delete();
	}

	/** A content URI of the app's FileProvider; null when the file is missing. */
	@Nullable
	public static Uri getFileUri(final Context context, final String name)
	{
		final File file = getFile(context, name);
		return file == null || !file.exists() ? null : FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}

	/** The path of the file [name] in the app's external files; null when storage is unavailable. */
	@Nullable
	public static String generateFilePath(final Context context, final String name)
	{
		final File file = getFile(context, name);
		return file == null ? null : file.getAbsolutePath();
	}
}
