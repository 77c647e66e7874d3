/*
 * Shows a fixed news page in a WebView and drives both a loading spinner and a
 * press-back-twice-to-exit rule through one Handler. G1WebClient posts SHOW_LOADING or
 * HIDE_LOADING, each first removing the opposite pending message and skipping a duplicate, so the
 * spinner follows the latest page event. onBackPressed is a plain public method, not a Fragment
 * override: it returns false on a second press within the wait window and true otherwise.
 */
package br.com.brirozo.vcnomgtv.android.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import br.com.brirozo.vcnomgtv.android.R;

public class FragmentG1 extends Fragment {

	/**
	 * Message codes for mHandler; BACK_WAIT_CONFIRMATION_TIME is in milliseconds, giving a
	 * 2-second window.
	 */
	private static final int FIRE_EXITS = 2;
	private static final int EXPIRES_BACK_WAIT = 1;
	private static final int BACK_WAIT_CONFIRMATION_TIME = 2000;
	private static final int SHOW_LOADING = 3;
	private static final int HIDE_LOADING = 4;

	private WebView webView = null;
	private ProgressBar mLoadingPb = null;

	public static FragmentG1 newInstance() {
		return new FragmentG1();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}

		View rootView = inflater.inflate(R.layout.fragment_g1, container, false);
		mLoadingPb = (ProgressBar) rootView.findViewById(R.id.url_loading);

		webView = (WebView) rootView.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

		String url = "http://g1.globo.com/minas-gerais/triangulo-mineiro/index.html";
		webView.setWebViewClient(new G1WebClient());
		try {
			webView.loadUrl(url);
		} catch (Exception e) {
			Toast.makeText(getActivity(), R.string.error_load_page,
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		return rootView;
	}

	private void showLoading() {
		mLoadingPb.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		mLoadingPb.setVisibility(View.INVISIBLE);
	}

	private class G1WebClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Dropping a pending hide stops a finish that was just posted from hiding the spinner
			// of the new load.
			mHandler.removeMessages(HIDE_LOADING);
			if (!mHandler.hasMessages(SHOW_LOADING)) {
				mHandler.sendEmptyMessage(SHOW_LOADING);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mHandler.removeMessages(SHOW_LOADING);
			if (!mHandler.hasMessages(HIDE_LOADING)) {
				mHandler.sendEmptyMessage(HIDE_LOADING);
			}
		}
	}
	
	private Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_LOADING:
				showLoading();
				break;
			case HIDE_LOADING:
				hideLoading();
				break;
			case FIRE_EXITS:
				// Clearing the pending expiry means the next back press starts a fresh window.
				removeMessages(EXPIRES_BACK_WAIT);
			    break;
			default:
				break;
			}
		};
		
	};

	/**
	 * With no history, the first press queues EXPIRES_BACK_WAIT 2000 ms ahead, shows a toast and
	 * returns true; goBack has nothing to go back to. A second press within 2 s finds that message
	 * pending and returns false. With history, the press goes back and returns true.
	 */
	public boolean onBackPressed() {
		if (mHandler.hasMessages(EXPIRES_BACK_WAIT)) {
			mHandler.sendEmptyMessage(FIRE_EXITS);
			return false;
		}else if (!webView.canGoBack()){
			mHandler.sendEmptyMessageDelayed(EXPIRES_BACK_WAIT, BACK_WAIT_CONFIRMATION_TIME);
			Toast.makeText(getActivity(), R.string.back_again_exit, Toast.LENGTH_SHORT).show();
		}
		webView.goBack();
		return true;
	}
}
