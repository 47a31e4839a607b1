// Stand-in for the JVerification one-key-login SDK, a sign-in service no registry here serves.
package cn.jiguang.verifysdk.api;

import org.json.JSONObject;

/** Receives the result of {@link JVerificationInterface#loginAuth}. */
public interface VerifyListener {
    void onResult(int code, String msg, String detail, JSONObject extras);
}
