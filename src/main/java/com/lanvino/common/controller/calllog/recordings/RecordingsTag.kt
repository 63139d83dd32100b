/*
 * Log tag shared by the code in the recordings package.
 */
package com.lanvino.common.controller.calllog.recordings

internal const val TAG = "RecordingFileManager"
