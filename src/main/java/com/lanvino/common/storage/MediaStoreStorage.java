package com.lanvino.common.storage;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.lanvino.common.controller.settings.core.Settings;

import java.io.File;

/** Makes the app's files known to the media store, so other apps can see them. */
public final class MediaStoreStorage
{
	private MediaStoreStorage() {}

	public static void shareFile(final Context context, final File file, final Settings settings)
	{
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
	}

	/** Called after the file is gone: a scan of its path drops it from the media store. */
	public static void deleteFile(final Context context, final File file, final Settings settings)
	{
		shareFile(context, file, settings);
	}
}
