/*
 * Holds three fixed key strings in private static fields and hands each out through a static
 * getter, so every caller reads the same values.
 */
package mn.egolomt.socialpay;

public class Keys {
    private static String kek = "YOUR_KEK_HERE";
    private static String sessionKey = "YOUR_SESSION_KEY_HERE";
    private static String mSynKey = "YOUR_SYN_KEY_HERE";
    public static String getSynKey() {
        return mSynKey;
    }

    public static String getSessionKey() {
        return sessionKey;
    }

    public static String getKek() {return kek;}
}
