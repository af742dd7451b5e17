/*
 * Derives every backend endpoint from one base URL, read once when the class loads, and holds the
 * success flag left by the latest purchase answer.
 */
package com.lanvelin.util;

public class Constant {

    // The backend's base URL, set with -Dlanvelin.server=... (runs and tests point it at the stand-in on this machine)
    public static final String SERVER_URL = System.getProperty("lanvelin.server", "http://localhost:8080/");

    /**
     * Plain concatenation joins the parts, so SERVER_URL must end with a slash.
     */
    public static final String API_URL = SERVER_URL + "api/";

    public static final String UPDATE_PHONE_NUMBER = API_URL + "user_phone_update";

    public static final String PURCHASE_PLAN = API_URL + "transaction_add";

    // "success" of the backend's last answer: 1 done, 0 refused
    public static int GET_SUCCESS_MSG;
}
