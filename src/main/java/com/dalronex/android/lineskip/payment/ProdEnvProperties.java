/*
 * Supplies the card tokenizer's environment name, URL, token, keys and key hash. The URL comes
 * from the shared Parameters. Every other value is read from SharedPreferences "settings" on each
 * call, falling back to a string resource.
 */
package com.dalronex.android.lineskip.payment;

import android.content.Context;

import com.dalronex.android.lineskip.R;
import com.dalronex.android.lineskip.util.Parameters;

/**
 * The card tokenizer's settings for the one environment the app uses (Constants.PAYEEZY_ENVIRONMENT):
 * its URL is Parameters.tokenize_url, the rest are SharedPreferences "settings" with defaults from
 * res/values/settings_payments.xml.
 */
public class ProdEnvProperties implements EnvProperties {
	private Context context;

	public ProdEnvProperties(Context context) {
		this.context = context;
	}

	/**
	 * A stored preference overrides the resource default; the default string is still looked up on
	 * every call, even when the preference exists.
	 */
	private String setting(String key, int defaultId) {
		return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(key, context.getString(defaultId));
	}

	public String getEnvName() {
		return Constants.PAYEEZY_ENVIRONMENT;
	}

	public String getUrl() {
		// Read at call time, so it stays null until Parameters.loadSettings has run.
		return Parameters.getInstance().tokenize_url;
	}

	public String getToken() {
		return setting("payeezy_token", R.string.payeezy_token);
	}

	public String getApiKey() {
		return setting("payeezy_api_key", R.string.payeezy_api_key);
	}

	public String getApiSecret() {
		return setting("payeezy_api_secret", R.string.payeezy_api_secret);
	}

	public String getPublicKeyHash() {
		return setting("payeezy_public_key_hash", R.string.payeezy_public_key_hash);
	}

	public String getPublicKey() {
		return setting("payeezy_public_key", R.string.payeezy_public_key);
	}
}
