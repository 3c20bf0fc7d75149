/*
 * A transparent trampoline activity that launches one SDK screen for PIDWrapper and sends the
 * result back. The static starters put the caller's identifier and an internal request code into
 * the Intent. onCreate or a restored bundle loads them, and onResume checks the SDK is initialized
 * before starting the matching screen with that same request code. onActivityResult maps the
 * returned code to a callback message and then finishes, so each instance handles exactly one
 * request.
 */
package kr.co.sysavan.unitywrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.sysavan.pinkfongid.PinkfongID;
import kr.co.sysavan.pinkfongid.membership.MembershipManager;

public class PIDWrapperActivity extends AppCompatActivity {
    private static final String LOG = "PIDWrapperActivity";
    private static final String KEY_IDENTIFIER = "identifier";
    private static final String KEY_REQUEST_CODE = "request_code";
    private static final int REQUEST_LOGIN = 100;
    private static final int REQUEST_SIGN_UP = 101;
    private static final int REQUEST_PROFILE = 102;
    private static final int REQUEST_MEMBERSHIP = 103;
    private static final int REQUEST_MOREAPPS = 104;

    /**
     * Stays -1 until extractState runs. -1 matches no case, so startPIDActivity finishes.
     */
    private int requestCode = -1;
    private String identifier;

    public static void startActivityForLogin(Activity context, String identifier) {
        startActivityWithIdentifier(context, identifier, REQUEST_LOGIN);
    }

    public static void startActivityForSignup(Activity context, String identifier) {
        startActivityWithIdentifier(context, identifier, REQUEST_SIGN_UP);
    }

    public static void startActivityForProfile(Activity context, String identifier) {
        startActivityWithIdentifier(context, identifier, REQUEST_PROFILE);
    }

    public static void startActivityForMembership(Activity context, String identifier) {
        startActivityWithIdentifier(context, identifier, REQUEST_MEMBERSHIP);
    }

    public static void startActivityForMoreApps(Activity context, String identifier){
        Log.d(LOG,"startActivityForMoreApps");
        startActivityWithIdentifier(context, identifier, REQUEST_MOREAPPS);
    }

    private static void startActivityWithIdentifier(Activity context, String identifier, int requestCode) {
        Log.d(LOG,"startActivityWithIdentifier");
        // The Intent targets this class through the application context but is started from the
        // caller's activity, with the transition animation turned off.
        Intent intent = new Intent(context.getApplicationContext(), PIDWrapperActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(KEY_IDENTIFIER, identifier);
        intent.putExtra(KEY_REQUEST_CODE, requestCode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh launch reads the Intent extras, while a recreated instance reads the values
        // saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            extractState(getIntent().getExtras());
        } else {
            Log.w(LOG, "Restored from savedInstanceState (process recreation)");
            extractState(savedInstanceState);
        }
    }

    private void extractState(Bundle extras) {
        // With no extras there is no request to serve, so the activity closes. A bundle without
        // the request-code key makes getInt return 0, and the default case then finishes.
        if (extras == null) {
            finish();
            return;
        }

        identifier = extras.getString(KEY_IDENTIFIER);
        requestCode = extras.getInt(KEY_REQUEST_CODE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving both values lets a recreated instance serve the same request and reply under the
        // same identifier.
        outState.putString(KEY_IDENTIFIER, identifier);
        outState.putInt(KEY_REQUEST_CODE, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After process recreation the SDK may be uninitialized, so it is restored from saved
        // setup params first. If that fails, the activity finishes without starting any screen.
        if (!PIDWrapper.ensureInitialized(this)) {
            Log.w(LOG, "SDK not initialized and restore failed. Finishing.");
            finish();
            return;
        }

        // This runs on every resume. After a child screen returns, onActivityResult runs first and
        // calls finish(), so the screen is not started again.
        if (!isFinishing()) startPIDActivity();
    }

    private void startPIDActivity() {
        // Each SDK screen is started with the same code it is routed by, so onActivityResult can
        // match the reply.
        switch (requestCode) {
            case REQUEST_LOGIN:
                runOnUiThread(() -> PinkfongID.getInstance(this).login(this, REQUEST_LOGIN));
                break;
            case REQUEST_SIGN_UP:
                runOnUiThread(() -> PinkfongID.getInstance(this).signup(this, REQUEST_SIGN_UP));
                break;
            case REQUEST_PROFILE:
                runOnUiThread(() -> PinkfongID.getInstance(this).showProfilePage(this, REQUEST_PROFILE));
                break;
            case REQUEST_MEMBERSHIP:
                runOnUiThread(() -> MembershipManager.startMembershipPage(this,new Bundle(),REQUEST_MEMBERSHIP));
                break;
            case REQUEST_MOREAPPS:
                // More-apps has no activity result; its close callback finishes this activity
                // instead.
                runOnUiThread(()->MembershipManager.showMoreApps(this, 1,()->{
                    finish();
                    return null;
                }));
                break;
            default:
                finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The switch uses the code returned with the result, not the field. Login, signup and
        // profile all turn it into a LoginResult for the stored identifier.
        switch (requestCode) {
            case REQUEST_LOGIN:
            case REQUEST_SIGN_UP:
            case REQUEST_PROFILE: {
                PinkfongID.LoginResult loginResult = PinkfongID.LoginResult.Companion.fromOnActivityResult(resultCode, data);
                new CallbackPayload(identifier, loginResult).SendMessage();
                break;
            }
            case REQUEST_MEMBERSHIP:
                Log.d(LOG, "OnActivityResult is called ");
                // The membership page sends a purchase-sync message with a payload built without
                // an identifier.
                new CallbackPayload().SendPurchaseSyncMessage();
                break;
        }

        // Every result finishes the activity, including unmatched codes that send nothing. This
        // also keeps onResume from starting the screen again.
        finish();
    }
}
