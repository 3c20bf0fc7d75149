package kr.co.sysavan.pinkfongid.membership_google;

/**
 * The app's Google Play licence key, which the app sets before MembershipManager.init.
 */
public class Security {
    public static String BASE_64_ENCODED_PUBLIC_KEY = "";
}
