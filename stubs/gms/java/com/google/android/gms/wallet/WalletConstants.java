// Stand-in for Google Wallet (a payment service; no version of it is served): the constants its
// callers use. The wallet answers as one that has not paid.
package com.google.android.gms.wallet;

public class WalletConstants {
    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int THEME_LIGHT = 1;
    public static final int RESULT_ERROR = 1;
    public static final String EXTRA_MASKED_WALLET = "com.google.android.gms.wallet.EXTRA_MASKED_WALLET";
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.wallet.EXTRA_ERROR_CODE";
    public static final int ERROR_CODE_SPENDING_LIMIT_EXCEEDED = 406;
    public static final int ERROR_CODE_INVALID_PARAMETERS = 1;
    public static final int ERROR_CODE_AUTHENTICATION_FAILURE = 2;
    public static final int ERROR_CODE_BUYER_ACCOUNT_ERROR = 3;
    public static final int ERROR_CODE_MERCHANT_ACCOUNT_ERROR = 4;
    public static final int ERROR_CODE_SERVICE_UNAVAILABLE = 5;
    public static final int ERROR_CODE_UNSUPPORTED_API_VERSION = 6;
    public static final int ERROR_CODE_UNKNOWN = 7;
}
