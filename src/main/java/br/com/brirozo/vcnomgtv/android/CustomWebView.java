/*
 * Subclasses WebView with just the code and XML-inflation constructors and adds no behavior.
 */
package br.com.brirozo.vcnomgtv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomWebView extends WebView {

	public CustomWebView(final Context ctx) {
		super(ctx);
	}

	public CustomWebView(final Context ctx, final AttributeSet attrs) {
		super(ctx, attrs);
	}
}
