/*
 * Lets the user pick the app's display language among four choices and applies it to the Resources
 * of the given context. The choice lives in the "language_setting" preferences: "choose_language"
 * holds an explicit pick and "current_language" the one in effect. A click on a row that is not
 * the current language writes both keys, broadcasts RefreshAll, starts SecondaryAccountService
 * with "locale_changed", and calls applyLanguage with flag true so HomeActivity is relaunched when
 * the language changed; a click on the current language just finishes. applyLanguage is static and
 * also runs from onCreate with flag false, updating the check marks through static ImageView
 * fields only while a screen has set them.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.utils.LogUtils;

import java.util.Locale;

public class LanguageActivity extends Activity {
	/**
	 * Static so the static applyLanguage can reach them; set in onCreate and cleared in onDestroy,
	 * and while any of them is null applyLanguage leaves the check marks alone.
	 */
	private static ImageView englishCheck;
	private static ImageView chineseSimplifiedCheck;
	private static ImageView chineseTraditionalCheck;
	private static ImageView indyCheck;
	
	public static final String TAG = LogUtils.buildClassTag(LanguageActivity.class);
	private RelativeLayout englishItem;
	private RelativeLayout chineseSimplifiedItem;
	private RelativeLayout chineseTraditionalItem;
	private RelativeLayout indyItem;
	
	private SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language);
		prefs = getApplicationContext().getSharedPreferences("language_setting", Context.MODE_MULTI_PROCESS);
		RelativeLayout naviBar = (RelativeLayout)findViewById(R.id.navi_bar);
		naviBar.findViewById(R.id.titleBackView).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		TextView title = (TextView)findViewById(R.id.titleTextView);
		title.setText(R.string.title_language);
		
		englishItem = (RelativeLayout)findViewById(R.id.language_english);
		chineseSimplifiedItem = (RelativeLayout)findViewById(R.id.language_chinese_simplified);
		chineseTraditionalItem = (RelativeLayout)findViewById(R.id.language_chinese_traditional);
		indyItem = (RelativeLayout)findViewById(R.id.language_indy);
		englishCheck = (ImageView)findViewById(R.id.check_image_english);
		chineseSimplifiedCheck = (ImageView)findViewById(R.id.check_image_chinese_simplified);
		chineseTraditionalCheck = (ImageView)findViewById(R.id.check_image_chinese_traditional);
		indyCheck = (ImageView)findViewById(R.id.check_image_indy);
		// With flag false this only sets the locale and shows the check mark for the language in
		// effect; it never starts HomeActivity.
		applyLanguage(getApplicationContext(), false);
		englishItem.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// An unset key reads as "", which never matches, so the first pick always goes
				// through the apply path.
				String currentLanguage = prefs.getString("current_language", "");
				if (!currentLanguage.equals("EN")) {
					prefs.edit().putString("choose_language", "EN").putString("current_language", "EN").commit();
					notifyLocaleChanged();
				    applyLanguage(getApplicationContext(), true);
				} else {
					finish();
				}
			}
		});
		
		chineseSimplifiedItem.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				String currentLanguage = prefs.getString("current_language", "");
				if (!currentLanguage.equals("CN")) {
					prefs.edit().putString("choose_language", "CN").putString("current_language", "CN").commit();
					notifyLocaleChanged();
				    applyLanguage(getApplicationContext(), true);
				} else {
					finish();
				}
			}
		});
		
		chineseTraditionalItem.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				String currentLanguage = prefs.getString("current_language", "");
				if (!currentLanguage.equals("TW")) {
					prefs.edit().putString("choose_language", "TW").putString("current_language", "TW").commit();
					notifyLocaleChanged();
				    applyLanguage(getApplicationContext(), true);
				} else {
					finish();
				}
			}
		});
		
		indyItem.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				String currentLanguage = prefs.getString("current_language", "");
				if (!currentLanguage.equals("IN")) {
					prefs.edit().putString("choose_language", "IN").putString("current_language", "IN").commit();
					notifyLocaleChanged();
				    applyLanguage(getApplicationContext(), true);
				} else {
					finish();
				}
			}
		});
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Clears the static views only if they still belong to this instance, so a newer instance
		// created before this one is destroyed keeps its own references.
		if (englishCheck == findViewById(R.id.check_image_english)) {
			englishCheck = null;
			chineseSimplifiedCheck = null;
			chineseTraditionalCheck = null;
			indyCheck = null;
		}
	}
	
	/**
	 * Maps "choose_language" to a locale; an empty or unknown code falls back to the system locale
	 * and records the resulting code in "current_language". The code shown with a check mark is
	 * the explicit pick if there is one, else the recorded current one.
	 */
	public static void applyLanguage(Context context, boolean flag){
		String newLanguage;
		SharedPreferences sp = context.getSharedPreferences("language_setting", Context.MODE_MULTI_PROCESS);
		String choose_language = sp.getString("choose_language", "");
	    Configuration config = context.getResources().getConfiguration();
	    DisplayMetrics dm = context.getResources().getDisplayMetrics();
	    // Country of the locale in effect before the change, compared later with the two-letter
	    // code; e.g. a zh_CN configuration gives "CN", so choosing "EN" differs and triggers the
	    // restart, while choosing "CN" does not.
	    String oldLanguage = config.locale.getCountry();
		switch (choose_language) {
		case "EN":
			// Set English
			config.setLocale(Locale.ENGLISH);
			break;

		case "CN":
			// Set CHINESE_SIMPLIFIED
			config.setLocale(Locale.SIMPLIFIED_CHINESE);
			break;
		    
		case "TW":
			// Set CHINESE_TRADITIONAL
			config.setLocale(Locale.TRADITIONAL_CHINESE);
			break;
			
		case "IN":
			// Set Indy
			config.setLocale(new Locale("hi","IN"));
			break;
			
		default:
			// if not choose language default use OS language
			String country = Locale.getDefault().getCountry();
			String language = Locale.getDefault().getLanguage();
			if (country.equals("TW") || country.equals("HK")) {
				config.setLocale(Locale.TRADITIONAL_CHINESE);
				sp.edit().putString("current_language", "TW").commit();
			} else if (country.equals("CN")){
				// Set CHINESE_SIMPLIFIED
				config.setLocale(Locale.SIMPLIFIED_CHINESE);
				sp.edit().putString("current_language", "CN").commit();
			} else if (country.equals("IN") && language.equals("hi")){
				config.setLocale(new Locale("hi","IN"));
				sp.edit().putString("current_language", "IN").commit();
			} else {
				// Set English
				config.setLocale(Locale.ENGLISH);
				sp.edit().putString("current_language", "EN").commit();
			}
			break;
		}
		
		// After the default branch "choose_language" is still empty, so the code just written to
		// "current_language" is used.
		if (sp.getString("choose_language", "").equals("")) {
			newLanguage = sp.getString("current_language", "");
		} else {
			newLanguage = sp.getString("choose_language", "");
		}
		
		// All four views must be set, which holds only between a LanguageActivity's onCreate and
		// onDestroy.
		if (englishCheck!=null && chineseSimplifiedCheck != null && chineseTraditionalCheck != null && indyCheck != null) {
			switch (newLanguage) {
			case "EN":
				// English Selected
				englishCheck.setVisibility(View.VISIBLE);
				chineseSimplifiedCheck.setVisibility(View.INVISIBLE);
				chineseTraditionalCheck.setVisibility(View.INVISIBLE);
				indyCheck.setVisibility(View.INVISIBLE);
				break;

			case "CN":
				// SIMPLIFIED_CHINESE Selected
				chineseSimplifiedCheck.setVisibility(View.VISIBLE);
				englishCheck.setVisibility(View.INVISIBLE);
				chineseTraditionalCheck.setVisibility(View.INVISIBLE);
				indyCheck.setVisibility(View.INVISIBLE);
				break;
			    
			case "TW":
				// CHINESE_TRADITIONAL Selected
				chineseTraditionalCheck.setVisibility(View.VISIBLE);
				chineseSimplifiedCheck.setVisibility(View.INVISIBLE);
				englishCheck.setVisibility(View.INVISIBLE);
				indyCheck.setVisibility(View.INVISIBLE);
				break;
				
			case "IN":
				// Indy Selected
				indyCheck.setVisibility(View.VISIBLE);
				englishCheck.setVisibility(View.INVISIBLE);
				chineseSimplifiedCheck.setVisibility(View.INVISIBLE);
				chineseTraditionalCheck.setVisibility(View.INVISIBLE);
				break;
				
			default:
				break;
			}
		}
	    // Changes the configuration of the passed context's Resources; onCreate and the click
	    // handlers pass the application context.
	    context.getResources().updateConfiguration(config, dm);
	    
	    // Restarts only when the caller asked for it and the new code differs from the old
	    // country.
	    if (!newLanguage.equals(oldLanguage)) {
			if (flag) {
				startHomeActivity(context);
			}
		}
	}
	
	/**
	 * NEW_TASK is needed because the context may be the application context rather than an
	 * activity; CLEAR_TOP drops activities above an existing HomeActivity.
	 */
	private static void startHomeActivity(Context context){
		Intent mHomeIntent = new Intent(context, HomeActivity.class);
		mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(mHomeIntent);
	}
	
	/**
	 * Runs before applyLanguage, so listeners are told of the change before HomeActivity is
	 * restarted.
	 */
	private void notifyLocaleChanged(){
		// broadcast that the language changed
		Intent intent = new Intent("com.secondaccount.intent.action.RefreshAll");
		sendBroadcast(intent);
		// start the service with the locale_changed flag
		Intent in = new Intent(this, SecondaryAccountService.class);
		in.putExtra("locale_changed", true);
		startService(in);
	}
}
