/*
 * Shows the open-source license text from Google Play services in a WebView, drawn in the theme's
 * secondary text color. The activity title is replaced with the legal notices label while the view
 * exists and is restored in onDestroyView.
 */
package com.garsazo.apps.brewery;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Display all the legal notices that we need to let the user know about
 */
public class LegalNoticesFragment extends Fragment {
	
	private CharSequence fPreviousTitle = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Saved here so onDestroyView can put it back. It stays null if no view was ever made.
		fPreviousTitle = getActivity().getTitle();
		getActivity().setTitle(R.string.legal_notices_label);
		
		View view = inflater.inflate(R.layout.legal_notices, container, false);
		
		final WebView wv = (WebView) view.findViewById(R.id.webView1);
		final WebSettings settings = wv.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		settings.setUseWideViewPort(true);
		settings.setDefaultFixedFontSize(8);
		
		// Get the secondary text color for the current theme
		final TypedValue tv = new TypedValue();
		getActivity().getTheme().resolveAttribute(android.R.attr.textColorSecondary, tv, true);
		final int textcolor = getResources().getColor(tv.resourceId);
		
		final StringBuilder sb = new StringBuilder();
		sb.append("<html><body text=\"");
		// Alpha is dropped, so a color of 0xFF808080 becomes "#808080".
		sb.append(String.format("#%02x%02x%02x", Color.red(textcolor), Color.green(textcolor),
				Color.blue(textcolor)));
		sb.append("\"><pre>");
		final String licenseInfo = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(getActivity());
		// The text is HTML-escaped and placed inside pre, which keeps its line breaks. A null
		// license string yields an empty page.
		sb.append(TextUtils.htmlEncode(licenseInfo != null ? licenseInfo : ""));
		sb.append("</pre></body></html>");
		
		// The whole page is percent-encoded because it travels inside a data URL.
		wv.loadUrl("data:text/html;charset=UTF-8," + Uri.encode(sb.toString()));		
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		if (fPreviousTitle != null) {
			getActivity().setTitle(fPreviousTitle);
		}
		super.onDestroyView();
	}
}
