/*
 * Shows one of several bundled HTML pages in a WebView, taking the title from the "type" extra and
 * the page from the device language. Type 1 loads the declaration, 2 the impressum, and any other
 * value the help page, though only 0 sets a help title.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;
import android.webkit.WebView;

import java.util.Locale;

import security.ipcam.R;

public class SoftHelpActivity extends BaseActivity {
	private int type = 0;
	private WebView aboutView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_help);
		// A missing extra defaults to 0, the help page.
		type = getIntent().getIntExtra("type", 0);
		initHeaderView();
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		if(type == 0)
			setTitleText(getResources().getString(R.string.soft_help_str));
		else if(type == 1)
			setTitleText(getResources().getString(R.string.soft_declaration_str));
		else if(type == 2){
			setTitleText(getResources().getString(R.string.soft_Impressum_str));
		}
		aboutView = (WebView) findViewById(R.id.aboutid);
		aboutView.getSettings().setJavaScriptEnabled(true);
		// Page choice mirrors the title branches above.
		if(type == 1) {
			// getLanguage returns only the language code, so "de" is the test that catches German;
			// every other language gets the English page.
			if (Locale.getDefault().getLanguage().toString().equals("de") || Locale.getDefault().getLanguage().toString().equals("de_DE")) {
				aboutView.loadUrl(" file:///android_asset/d_de.html ");
			}else{
				aboutView.loadUrl(" file:///android_asset/d_en.html");
			}
		}else if(type == 2){
			if (Locale.getDefault().getLanguage().toString().equals("de") || Locale.getDefault().getLanguage().toString().equals("de_DE")) { 
				aboutView.loadUrl(" file:///android_asset/i_de.html ");
			}else{
				aboutView.loadUrl(" file:///android_asset/i_en.html");
			}
		}else{
			if (Locale.getDefault().getLanguage().toString().equals("zh") || Locale.getDefault().getLanguage().toString().equals("zh_CN")) { // 中文语言
				aboutView.loadUrl(" file:///android_asset/help_zh.html ");
			}else{
				aboutView.loadUrl(" file:///android_asset/help_en.html"); // 其他语言
			}
		
		}
		
		
	}

}
