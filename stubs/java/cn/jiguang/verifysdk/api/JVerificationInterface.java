// Stand-in for the JVerification one-key-login SDK (a sign-in service that no registry here
// serves). It holds only what LoginMainActivity calls. The carrier's number check is replaced by the
// number the device reports through TelephonyManager.getLine1Number; the login token it hands out
// carries that number, which the back-end stand-in in stubs/ reads.
package cn.jiguang.verifysdk.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONObject;

public final class JVerificationInterface {

    /** Reports the SDK's start-up: 8000 when it is ready. */
    public interface InitListener {
        void onResult(int code, String msg);
    }

    /** Reports whether one-key login can be offered: 0 when the device's number is known. */
    public interface PreLoginListener {
        void onResult(int code, String msg, JSONObject extras);
    }

    public static final String TOKEN_PREFIX = "jv-stand-in:";

    private static boolean debug;
    private static String cachedNumber;

    private JVerificationInterface() {
    }

    public static void setDebugMode(boolean enabled) {
        debug = enabled;
    }

    public static void init(Context context, InitListener listener) {
        listener.onResult(8000, "init success");
    }

    public static void preLogin(Context context, int timeoutMillis, PreLoginListener listener) {
        String number = deviceNumber(context);
        if (number == null) {
            listener.onResult(7001, "no phone number available", new JSONObject());
            return;
        }
        cachedNumber = number;
        listener.onResult(0, "prelogin success", new JSONObject());
    }

    public static void loginAuth(Context context, boolean autoFinish, VerifyListener listener) {
        String number = cachedNumber != null ? cachedNumber : deviceNumber(context);
        if (number == null) {
            listener.onResult(6001, "no phone number available", "", new JSONObject());
            return;
        }
        listener.onResult(6000, TOKEN_PREFIX + number, "login token issued", new JSONObject());
    }

    public static void clearPreLoginCache() {
        cachedNumber = null;
    }

    private static String deviceNumber(Context context) {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = telephony == null ? null : telephony.getLine1Number();
        if (debug) {
            Log.d("JVerification", "device number known: " + (number != null && !number.isEmpty()));
        }
        return number == null || number.isEmpty() ? null : number;
    }
}
