/*
 * Lets the user change their username. buildLayout fills the account layout with a title, an entry
 * field preloaded from the stored "Username" preference, and Save and Menu buttons. Save checks
 * that the trimmed text is not empty, then sendAccountUpdate sends the stored user key and that
 * name through the socket client while a loading indicator shows. A good reply stores the returned
 * user id and the new name and closes the screen. Menu clears the shared ActivityStateHolder state
 * and closes without saving.
 */
package com.norleren.carddeck.Activity;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.norleren.carddeck.R;
import com.norleren.carddeck.geometry.Size;
import com.norleren.carddeck.table.UserIdStore;
import com.norleren.carddeck.cardops.ActivityHolder;
import com.norleren.carddeck.util.DebugLog;
import com.norleren.carddeck.util.AppPreferences;
import com.norleren.carddeck.util.UiHelper;
import com.norleren.carddeck.geometry.Bounds;
import com.norleren.carddeck.ui.LoadingManager;
import com.norleren.carddeck.network.SocketClient;
import com.norleren.carddeck.callback.MessageListener;
import com.norleren.carddeck.util.AnalyticsLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends BaseActivity {

    private EditText usernameField;
    private RelativeLayout accountLayout;

    //////////////////////////
    // startup
    //////////////////////////

    private void buildLayout() {

        // get layout
        accountLayout = (RelativeLayout) findViewById(R.id.the_accountlayout);
        ViewFactory.addBackgroundImage(this,accountLayout);

        // screen size
        Size screenSize = UiHelper.getScreenSize();
        float screenWidth = screenSize.width;
        float screenHeight = screenSize.height;

        // Title
        ViewFactory.createTextView(this,accountLayout,"Account Settings",
                new Bounds(screenWidth*0.1f,screenHeight*0.2f,screenWidth*0.8f,screenHeight*0.1f));

        // Username label
        ViewFactory.createLeftLabel(this,accountLayout,"Username:",new Bounds(screenWidth*0.2f,screenHeight*0.35f,screenWidth*0.7f,screenHeight*0.2f));

        // Username text entry
        usernameField = ViewFactory.createEditText(this,accountLayout,new Bounds(screenWidth*0.2f,screenHeight*0.4f,screenWidth*0.6f,screenHeight*0.08f),false);
        // Caps the name at 8 characters.
        usernameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        String currentName = AppPreferences.getInstance().getString("Username");
        usernameField.setText(currentName);

        // Save button
        ViewFactory.createButton(this,accountLayout,"Save",new Bounds(screenWidth*0.2f,screenHeight*0.5f,screenWidth*0.6f,screenHeight*0.08f),new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClicked();
            }
        });

        // Back button
        ViewFactory.createOutlinedButton(this,accountLayout,"Menu",new Bounds(screenWidth*0.29f,screenHeight*0.7f,screenWidth*0.42f,screenHeight*0.08f),new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMenuClicked();
            }
        });
    }
    private boolean isUsernameValid() {
        // Trimming makes a name of only spaces count as empty, so "   " is rejected with the
        // message below.
        String username = usernameField.getText().toString().trim();
        DebugLog.debug("Validate username:'" + username+"'");
        boolean valid = true;
        if ((username == null) || (username.isEmpty())) {
            valid = false;
            DebugLog.debug("Showing alert for invalid username");

            UiHelper.showMessage("Username is required");

        }
        return valid;
    }
    private void onSaveClicked() {
        if (isUsernameValid()) {
            // This untrimmed copy is only logged; the request re-reads and trims the field itself.
            String username = usernameField.getText().toString();
            DebugLog.debug("Username: "+username);

            sendAccountUpdate();
        }
    }

    /**
     * Clearing the shared state first means nothing from this screen is carried back when it
     * closes.
     */
    private void onMenuClicked() {

        // clear the ActivityState
        ActivityStateHolder.getInstance().clearState();

        // pop back
        finish();
    }

    /**
     * Sends the user key and the trimmed name, then stores the returned user id and name and
     * closes the screen once the reply arrives; an error reply is shown instead.
     */
    private void sendAccountUpdate() {

        // Final so the reply callback stores exactly the name that was sent, even if the field is
        // edited while the request is pending.
        final String username = usernameField.getText().toString().trim();
        String userKey = AppPreferences.getInstance().getString("UserKey");

        JSONObject request = new JSONObject();
        // If building the JSON fails, the error is only logged and the request is still sent with
        // whatever keys were added.
        try {
            request.put("userkey",userKey);
            request.put("username",username);
        } catch(JSONException e) {
            DebugLog.debug("JSON Error 23 - "+e.toString());
        }

        // The indicator stays up until the reply callback dismisses it on either the error path or
        // the success path.
        LoadingManager.getInstance().show("updating Account");

        SocketClient.getInstance().sendRequest("getaccount", request, new MessageListener() {
            @Override
            public void onMessage(String errorMessage, JSONObject response) {
                // An error reply stores nothing and keeps the screen open.
                if (errorMessage != null) {
                    LoadingManager.getInstance().dismiss();
                    UiHelper.showMessage("Could not update account: " + errorMessage);
                    return;
                }
                // If the reply has no integer "userid", the exception is logged and 0 is what gets
                // stored as the user id.
                int userid = 0;
                try {
                    DebugLog.debug("welcome response:"+response.toString());
                    userid = response.getInt("userid");
                } catch(JSONException e) {
                    DebugLog.debug("JSON Error 24 - "+e.toString());
                }

                // stash the userid
                UserIdStore.getInstance().setUserId(userid);

                // stash the username
                AppPreferences.getInstance().setString("Username",username);

                LoadingManager.getInstance().dismiss();

            DebugLog.debug("USERID: "+userid);
                finish();
            }
        });

        // Logged as soon as the request is handed off, before any reply and whether or not it
        // succeeds.
        AnalyticsLogger.getInstance().logEvent("ACCOUNT_UPDATE");


    }

    //////////////////////////
    // life-cycle
    //////////////////////////


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // The layout must be inflated before buildLayout looks up the_accountlayout by id.
        ActivityHolder.getInstance().activity = this;
        buildLayout();
    }


    public AccountActivity() {
        super("AccountActivity");

    }
}
