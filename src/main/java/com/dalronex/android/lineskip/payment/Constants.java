/*
 * Shared request codes, intent extra keys, the wallet environment and currency and line-item
 * strings for the payment screens.
 */
package com.dalronex.android.lineskip.payment;

import com.google.android.gms.wallet.WalletConstants;

public class Constants {
	

	   public static final int REQUEST_CODE_MASKED_WALLET = 1001;
	   /**
	    * ConfirmationActivity both registers this code with its wallet fragment and matches it in
	    * onActivityResult to pick up a changed masked wallet.
	    */
	   public static final int REQUEST_CODE_CHANGE_MASKED_WALLET = 1002;
	   public static final int REQUEST_CODE_LOAD_MASKED_WALLET = 1005;
	   public static final int ANDROID_PAY_REQUEST = 2;
	   public static final int OTHER_PAYMENT_CONFIRMATION = 3;
	   
	   /**
	    * The key under which ConfirmationActivity expects the masked wallet in its launching
	    * intent.
	    */
	   public static final String EXTRA_MASKED_WALLET = "EXTRA_MASKED_WALLET";
	   public static final String EXTRA_FULL_WALLET = "EXTRA_FULL_WALLET";
	   public static final String EXTRA_ENV = "EXTRA_ENV";
	   
	   public static final String EXTRA_ITEM_ID = "EXTRA_ITEM_ID";
	   public static final String EXTRA_AMOUNT = "EXTRA_AMOUNT";

	   public static final int WALLET_ENVIRONMENT = WalletConstants.ENVIRONMENT_PRODUCTION;
	    
	   public static final String DESCRIPTION_LINE_ITEM_SHIPPING = "Shipping";
	   public static final String DESCRIPTION_LINE_ITEM_TAX = "Tax";
	    
	   public static final String CURRENCY_CODE_USD = "USD";

		public static final String PAYEEZY_ENVIRONMENT = "PROD";

}
