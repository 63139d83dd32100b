package com.lanvino.common.ui.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * The app's WebView, with JavaScript on. It reports the pages it starts and finishes loading (their
 * URLs), the links that are not http(s), which it leaves to the app, and the page's requests for files.
 */
public class BraceWebView extends WebView
{
	/** A page asks for files: answer through arrayOfUri once, with the files or null. */
	public static final class FileChooserRequest
	{
		public final ValueCallback<Uri[]> arrayOfUri;

		FileChooserRequest(ValueCallback<Uri[]> arrayOfUri) { this.arrayOfUri = arrayOfUri; }
	}

	private final PublishSubject<String> mPageStarted = PublishSubject.create();
	private final PublishSubject<String> mPageFinished = PublishSubject.create();
	private final PublishSubject<String> mOverrideUrl = PublishSubject.create();
	private final PublishSubject<FileChooserRequest> mFileChooser = PublishSubject.create();

	@SuppressLint("SetJavaScriptEnabled")
	public BraceWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) { mPageStarted.onNext(url); }

			@Override
			public void onPageFinished(WebView view, String url) { mPageFinished.onNext(url); }

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				String url = request.getUrl().toString();
				if (url.startsWith("http://") || url.startsWith("https://")) return false;
				mOverrideUrl.onNext(url);
				return true;
			}
		});
		setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params)
			{
				mFileChooser.onNext(new FileChooserRequest(callback));
				return true;
			}
		});
	}

	public Observable<String> getLoadPageStartedObservable() { return mPageStarted; }

	public Observable<String> getLoadPageFinishedObservable() { return mPageFinished; }

	public Observable<String> getOverrideUrlObservable() { return mOverrideUrl; }

	public Observable<FileChooserRequest> getFileChooserObservable() { return mFileChooser; }
}
