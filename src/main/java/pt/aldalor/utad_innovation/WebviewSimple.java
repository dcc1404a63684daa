/*
 * Shows a web page inside a fragment whose arguments supply a title and a URL. onCreateView sets
 * the navigation bar title, opens a cancellable wait dialog and configures the WebView. It then
 * attaches a chrome client that records load progress in counter and a web client that reloads the
 * page when it finishes early. The progress dialog is shared by these callbacks and nulled by
 * whichever closes it first. If the device is offline or no URL was given, an alert offers OK and
 * goes back.
 */
package pt.aldalor.utad_innovation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebviewSimple extends Fragment {

    private WebView myWebView;
    private String urlToLoad;
    private ProgressDialog progress;
    /**
     * Latest progress percent from onProgressChanged, read by onPageFinished to decide whether to
     * reload.
     */
    private int counter = 0;

    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.web_view, container, false);

        //region Initialization
        preferences = App.Companion.getInstance().preferences;
        //endregion Initialization

        //set title
        String theme = "";
        if (getArguments() != null) {
            // Newlines in the theme become spaces before it is used as the navigation bar title.
            theme = getArguments().getString("INFO_THEME").replace("\n", " ");
            urlToLoad = getArguments().getString("URL");
        }
        Utils.INSTANCE.navigationBar(v, theme, getActivity());
        progress = new ProgressDialog(getActivity());
        progress.setIndeterminate(true);
        progress.setCancelable(true);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        // Called after show(), so the dialog's own layout is already built and is then replaced by
        // the wait layout.
        progress.setContentView(R.layout.wait);
        // Cancelling clears the shared dialog field so later callbacks skip it, then leaves the
        // screen.
        progress.setOnCancelListener(dialog -> {
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }
            getActivity().onBackPressed();
        });

        myWebView = v.findViewById(R.id.webViewLayout);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);

        myWebView.setBackgroundColor(getResources().getColor(android.R.color.white));

        myWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        myWebView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);

        myWebView.getSettings().setLightTouchEnabled(true);

        myWebView.setWebChromeClient(new WebChromeClient());
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.setFocusable(true);

        myWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Back first steps through the WebView's history; returning false otherwise lets
                // the activity handle the key.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
                    myWebView.goBack();
                    return true;
                }
                return false;
            }
        });


        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The parameter shadows the field, so the dialog is reached as
                // WebviewSimple.this.progress. Example: progress 75 dismisses and nulls it once,
                // and later calls find null and skip.
                if (progress > 70 && WebviewSimple.this.progress != null) {
                    WebviewSimple.this.progress.dismiss();
                    WebviewSimple.this.progress = null;
                }
                counter = progress;
            }
        });

        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // The null check covers a dialog that was already dismissed by cancelling or by
                // progress passing 70.
                if (progress != null) {
                    progress.dismiss();
                    progress = null;
                }
                Log.e("ERROR", "Error " + rerr);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (urlToLoad != null) {
                    // Page finished before loading far enough: request it again
                    if (counter < 50) {
                        loadUrlToView(urlToLoad);
                        Log.e("WEBVIEW", "Chama pedido de novo");
                    } else {
                        if (progress != null) {
                            progress.dismiss();
                            progress = null;
                        }
                    }
                }
                Log.e("WEBVIEW", "onPageFinished");
            }
        });


        if (Utils.INSTANCE.isOnline(getActivity())) {
            if (urlToLoad != null) {
                loadUrlToView(urlToLoad);
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                // set dialog message
                alertDialogBuilder
                        .setMessage(getString(R.string.error_message))
                        .setNeutralButton("OK",
                                (dialog, id) -> {
                                    // OK button pressed
                                    dialog.dismiss();
                                    getActivity().onBackPressed();
                                });

                // create alert dialog
                alertDialogBuilder.show();
            }
        } else {
            // progress was created just above in this method, so it is non-null here.
            progress.dismiss();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            // set dialog message
            alertDialogBuilder
                    .setMessage(getString(R.string.need_internet))
                    .setNeutralButton("OK",
                            (dialog, id) -> {
                                // OK button pressed
                                dialog.dismiss();
                                getActivity().onBackPressed();
                            });

            // create alert dialog
            alertDialogBuilder.show();
        }

        return v;
    }

    private void loadUrlToView(String urlToLoad) {
        // isAdded keeps a late onPageFinished from loading into a fragment that is no longer
        // attached.
        if (isAdded()) {
            // PDFs are shown through the Google Docs viewer
            if (urlToLoad.toLowerCase().contains(".pdf")) {
                myWebView.clearHistory();
                myWebView.loadUrl(("https://docs.google.com/gview?embedded=true&url=" + urlToLoad));
            } else {
                myWebView.loadUrl(urlToLoad);
            }
        }
    }
}
