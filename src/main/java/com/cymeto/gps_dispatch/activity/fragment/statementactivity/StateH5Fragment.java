/*
 * Shows one web report page in a WebView with a spinning loading image on top. The address comes
 * from the arguments Bundle under a key read from a string resource, so the code that builds the
 * Bundle must use the same resource. The WebViewClient shows and spins the image when a page
 * starts, and hides it when the page finishes or fails. The WebView is built in onCreateView and
 * destroyed in onDestroyView, so each new view loads the page again.
 */
package com.cymeto.gps_dispatch.activity.fragment.statementactivity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.cymeto.gps_dispatch.R;

/**
 * 网页报表页：加载参数Bundle中以R.string.STATE_H5_URL为键给出的地址(Statement1Activity的里程、
 * 报警、加班列表、线路信息页)。
 */
public class StateH5Fragment extends Fragment {
	private WebView webView;
	private ImageView loading;

	/**
	 * Use this instead of the constructor so the Bundle is kept as the fragment's arguments when
	 * the system recreates the fragment.
	 */
	public static StateH5Fragment newInstance(Bundle bundle) {
		StateH5Fragment fragment = new StateH5Fragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_state_h5_tab, container, false);
		loading = (ImageView) view.findViewById(R.id.fsh_anim_loading);
		webView = (WebView) view.findViewById(R.id.fsh_webview);
		WebSettings settings = webView.getSettings();
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				loading.setVisibility(View.VISIBLE);
				loading.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.rotate));
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				stopLoading();
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				stopLoading();
			}
		});
		// With no arguments or no address nothing is loaded and the WebView stays empty.
		String url = getArguments() == null ? null : getArguments().getString(getString(R.string.STATE_H5_URL));
		if (url != null) {
			webView.loadUrl(url);
		}
		return view;
	}

	/**
	 * Stops the rotation before hiding the image; it runs for both a finished load and a failed
	 * one.
	 */
	private void stopLoading() {
		loading.clearAnimation();
		loading.setVisibility(View.GONE);
	}

	@Override
	public void onDestroyView() {
		if (webView != null) {
			((ViewGroup) webView.getParent()).removeView(webView);
			webView.destroy();
			webView = null;
		}
		super.onDestroyView();
	}
}
