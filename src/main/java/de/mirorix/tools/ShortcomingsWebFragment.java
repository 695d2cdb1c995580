/*
 * Shows the page named by the "shortcomings_url" argument in a ConfirmWebView, and advances the
 * host's detective flow when the view is clicked.
 */
package de.mirorix.tools;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.mirorix.actions.WebViewLoader;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.views.ConfirmWebView;

public class ShortcomingsWebFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.shortcomings_webview_fragment, container, false);

		ConfirmWebView webView = (ConfirmWebView) view.findViewById(R.id.shortcomings_webview);
		// Arguments are required; a missing URL leaves the web view empty but still clickable.
		String url = getArguments().getString("shortcomings_url");
		if (url != null) {
			new WebViewLoader(getActivity()).load(url, webView);
		}

		// The host activity must implement ShortcomingsDetectiveListener, or the cast in the
		// handler throws ClassCastException.
		webView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ShortcomingsDetectiveListener) getActivity()).onNext();
			}
		});
		return view;
	}
}
