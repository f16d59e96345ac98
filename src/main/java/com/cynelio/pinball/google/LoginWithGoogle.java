/*
 * Runs Google sign-in through the game activity and reports the result to one waiting callback.
 * Creating the singleton registers it with the activity for SIGN_IN_CODE results. login stores the
 * callback and starts the sign-in intent. The activity later calls handActivityResult, which reads
 * the account and normalises the code. The client is built on first use and shared by login and
 * logout.
 */
package com.cynelio.pinball.google;

import android.content.Intent;
import android.util.Log;

import com.cynelio.pinball.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import org.cocos2dx.javascript.AppActivity;

public class LoginWithGoogle implements AppActivity.ActivityResultHandler {

    private AppActivity mActivity;
    private GoogleSignInClient mSignInClient;
    private GoogleSignInResultHandler signInHandler;

    private static final int SIGN_IN_CODE = 9001;
    /**
     * Created on the first getInstance call, which needs AppActivity.getActivity() to return the
     * live activity.
     */
    private static LoginWithGoogle Login;

    public static LoginWithGoogle getInstance(){
        if (Login == null)
            Login = new LoginWithGoogle();
        return Login;
    }

    LoginWithGoogle() {
        mActivity = AppActivity.getActivity();
        // Without this registration the sign-in result would never reach handActivityResult.
        mActivity.setActivityResultHandler(SIGN_IN_CODE, this);
    }

    public void login(GoogleSignInResultHandler cb) {
        // Only one callback is kept, so a second login before the first returns replaces it.
        signInHandler = cb;

        Intent signInIntent = getSignInClient().getSignInIntent();
        mActivity.startActivityForResult(signInIntent, SIGN_IN_CODE);
    }

    public void logout() {
        getSignInClient().signOut();
    }
    private GoogleSignInClient getSignInClient() {
        if (mSignInClient == null) {
            // Requests an ID token for the server_client_id resource, plus the email address.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(mActivity.getString(R.string.server_client_id))
                    .requestEmail()
                    .build();
            mSignInClient = GoogleSignIn.getClient(mActivity, gso);
        }
        return mSignInClient;
    }

    public interface GoogleSignInResultHandler {
        void onGoogleSignInResult(int code, GoogleSignInAccount result);
    }

    @Override
    public void handActivityResult(int resultCode, Intent data) {
        GoogleSignInAccount result = null;
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            result = task.getResult(ApiException.class);
            if (signInHandler != null) {
                resultCode = fixResultCode(resultCode, result);
                signInHandler.onGoogleSignInResult(resultCode, result);
                signInHandler = null;
            }
        } catch (Exception e) {
            // A failed task still reports to the callback, with a null account.
            Log.w("GoogleLogin", "Google sign in failed", e);
            if (signInHandler != null) {
                resultCode = fixResultCode(resultCode, null);
                signInHandler.onGoogleSignInResult(resultCode, null);
                signInHandler = null;
            }
        }
    }

    //用getId过滤非法错误码
    private int fixResultCode(int oldCode, GoogleSignInAccount account) {
        // Any account with an ID yields 0, whatever the activity returned. With no account, a 0
        // (RESULT_CANCELED) becomes 6554, while other codes pass through. For example, a null
        // account with code 0 gives 6554.
        if (account == null || account.getId() == null) {
            if (oldCode == 0) {
                return 6554;
            }
            return oldCode;
        }

        return 0;
    }
}
