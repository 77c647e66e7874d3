/*
 * Shows a fixed schedule page in a WebView and hands every other link to an external app.
 * ProgramacaWebClient lets the WebView load a URL only when it equals mURL. Any other URL is
 * posted to mHandler as OPEN_EXTERNAL_URL, which starts an ACTION_VIEW intent for it. mURL is set
 * before the client is installed, because the client compares each URL against it.
 */
package br.com.brirozo.vcnomgtv.android.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import br.com.brirozo.vcnomgtv.android.R;

public class FragmentProgramacao extends Fragment {

	private static final int OPEN_EXTERNAL_URL = 1;
	private WebView webView = null;
	private String mURL = null;

	public static FragmentProgramacao newInstance() {
		return new FragmentProgramacao();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}

		View rootView = inflater.inflate(R.layout.fragment_programacao,
				container, false);

		webView = (WebView) rootView.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		mURL = "http://redeglobo.globo.com/mg/tvintegracao/programacao.html";

		webView.setWebViewClient(new ProgramacaWebClient());
		try {
			webView.loadUrl(mURL);
		} catch (Exception e) {
			Toast.makeText(getActivity(), R.string.error_load_page,
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

		return rootView;
	}

	public class ProgramacaWebClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Exact string equality, so the same page with a query or anchor added goes to the
			// external app.
			if (url.equals(mURL)) {
				return false;
			} else {
				Log.d("VcnoMGTV", "Open URL in External browser: " + url);
				// Returning true cancels the in-WebView load; the handler then starts the intent,
				// with the URL carried in msg.obj.
				mHandler.sendMessage(mHandler
						.obtainMessage(OPEN_EXTERNAL_URL, url));
				return true;
			}
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case OPEN_EXTERNAL_URL:
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse((String) msg.obj));
				// getActivity() returns null once the fragment is detached, so this step depends
				// on the fragment still being attached.
				getActivity().startActivity(i);
				break;
			default:
				break;
			}
		};
	};
}
