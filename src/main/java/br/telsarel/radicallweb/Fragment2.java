/*
 * Shows a web page in a WebView whose address is read from a remote "facebook.txt" file named
 * after the package. The file's lines are joined into urlView, and that text is passed to loadUrl.
 * A modal progress dialog appears at creation and again at each page start, and each page finish
 * dismisses it. The back key goes back in WebView history through a Handler message. When there is
 * no history, the key is passed on to the activity.
 */
package br.telsarel.radicallweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class Fragment2 extends Fragment{
	WebView webView;
	ProgressDialog prDialog;
	private TextView urlView;
	InputStream in = null;
	 OutputStream out = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.webview, container, false);
		 
		webView=view.findViewById(R.id.webView1);
		urlView = view.findViewById(R.id.url);
		String textAddress;
		final ProgressDialog dialog = ProgressDialog.show(getActivity(), "",
				"Carregando... Por favor aguarde", true);
		webView.getSettings().setJavaScriptEnabled(true);
		 webView.getSettings().setLoadWithOverviewMode(true);
		 webView.getSettings().setUseWideViewPort(true);
		 webView.getSettings().setBuiltInZoomControls(true);
		 // onPageStarted reshows the same dialog for each navigation, so links followed inside the
		 // page also show it.
		 webView.setWebViewClient(new WebViewClient(){
			 @Override
			 public void onPageStarted(WebView view, String links, Bitmap favicon) {
			 dialog.show();
			 }

			 @Override
			 public void onPageFinished(WebView view, String links) {
			 dialog.dismiss();
			 }
			 });

		 textAddress = ("http://app-host.example/app/"+ getActivity().getPackageName() + "/facebook.txt");
		 // Any text in the file becomes the URL. On a malformed address the exception text ends up
		 // in urlView and is then passed to loadUrl.
		 try {
				URL textUrl = new URL(textAddress);
				BufferedReader bufferReader = new BufferedReader(new InputStreamReader(
						textUrl.openStream()));
				String line;

				String stringText = "";

				while ((line = bufferReader.readLine()) != null) {
					stringText += line;

				}

				bufferReader.close();
				this.urlView.setText(stringText);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				this.urlView.setText(e.toString());
			} catch (IOException e) {
				e.printStackTrace();
				 Log.d("Erro", ""+e);
			}
		// urlView carries the address from the file read to loadUrl. After an I/O failure it still
		// holds the layout's text.
		String links = this.urlView.getText().toString();
		webView.loadUrl(links);
		 webView.setOnKeyListener(new View.OnKeyListener() {
		           public boolean onKey(View v, int keyCode, KeyEvent event) {
		               // Returning true consumes the back key only when there is history.
		               // Otherwise false lets the activity handle it.
		               if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
		                   handler.sendEmptyMessage(1);
		                   return true;
		               }
		               return false;
		           }
		       });
		return view;
		
	}
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case (1):
                webViewGoBack();
                break;
           
        }
    }
};
 private void webViewGoBack() {
     webView.goBack();
 }
	public void onStart() {
		super.onStart();
		
	}
	
}
