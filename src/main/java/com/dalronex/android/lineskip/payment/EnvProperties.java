/*
 * Describes a payment environment: its name, URL, token, API key and secret, public key and key
 * hash.
 */
package com.dalronex.android.lineskip.payment;

public interface EnvProperties {
	public String getEnvName();
	public String getUrl();
	public String getToken();
	public String getApiKey();
	public String getApiSecret();
	public String getPublicKeyHash();
	public String getPublicKey();
}
