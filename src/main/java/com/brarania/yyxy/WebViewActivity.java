/*
 * Shows a URL in a non-cancellable dialog whose WebView runs JavaScript and skips the cache. A
 * static field tracks the dialog currently open, so any caller can close it through closeWebView.
 * When a new dialog is created it dismisses the previous one and takes its place. The window takes
 * the screen size, or a reduced size when not full screen. Back navigates the page history first,
 * then closes the dialog only if it has a close button.
 */
package com.brarania.yyxy;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.brarania.yyxy.thai.R;

public class WebViewActivity extends Dialog {

	private String url = null;

	private boolean isShowClose = false;
	
	private boolean is_full = true;

	private WebView webView = null;

	/**
	 * The one open dialog, registered in onCreate and cleared by closeWebView.
	 */
	private static Dialog dialog = null;

	public WebViewActivity(Context context,String url,boolean showClose,boolean isFull) {
		super(context, R.style.Theme_CustomDialog);
		this.url = url;
		this.isShowClose = showClose;
		this.is_full = isFull;
	}

	/**
	 * A null context or an empty or null URL shows nothing.
	 */
	public static void openUrl(Context context,String url,boolean isShowClose,boolean isFull){
		if(null != context && !TextUtils.isEmpty(url)){
			new WebViewActivity(context,url,isShowClose,isFull).show();
		}
	}

	public static void closeWebView(){
		if(null != dialog){
			dialog.dismiss();
			dialog = null;
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled") 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.webview_activity);
		
		
		WindowManager wm = (WindowManager) GameActivity.getContext().getSystemService(GameActivity.WINDOW_SERVICE);
		
		Display d = wm.getDefaultDisplay();
	    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();  
	    lp.copyFrom(this.getWindow().getAttributes());  
	    lp.width = d.getWidth();
	    lp.height = d.getHeight();
	    
	    // Reduced size example: on a 1080x1920 screen, width becomes 1080/10*9 = 972 and height
	    // 1920/5*3 = 1152.
	    if(!is_full){
	    	lp.width = (int)((float)lp.width/10*9);
	    	lp.height = (int)((float)lp.height/5*3);
	    }
	    this.getWindow().setAttributes(lp);  
	    this.setCancelable(false);

		// Only one web dialog is shown at a time
		WebViewActivity.closeWebView();

		dialog = this;

		Button closeBtn = findViewById(R.id.sword_webview_close);
		if(!isShowClose){
			closeBtn.setVisibility(View.GONE);
		}else{
			closeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WebViewActivity.closeWebView();
				}
			});
		}

		webView = findViewById(R.id.sword_webview);
		webView.loadUrl(url);
		
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				view.loadUrl(url);
				return true;
			}

			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				return super.shouldOverrideKeyEvent(view, event);
			}
		});
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view,newProgress);
			}
		});

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				if (webView.canGoBack()){
					webView.goBack();
				}else{
					if(isShowClose){
						WebViewActivity.closeWebView();
					}
					
				}
				return true;
		}
		return super.onKeyDown(keyCode,event);
	}
	
}
