/*
 * Lets the user register or log in, and then sync. showAccount switches between the no-account
 * forms and the sync panel depending on whether Utility holds a non-empty API key, and fills in
 * the name, e-mail and time since the last sync. The register and log-in buttons validate their
 * fields through checkField, then pass the values to an AccountTask. That task calls
 * AccountsWebService off the main thread, turns its answer string into a toast and calls
 * showAccount again. The auto-sync switch writes straight to Utility on every change.
 */
package com.jaltefen.fuelcalculator;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The account screen. With no account stored it offers the register and log-in forms; with one it
 * shows the account, the manual sync with the last-synced time, and the auto-sync switch.
 */
public class AccountsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);

        Switch autoSyncSwitch = (Switch) findViewById(R.id.switchAutoSync);
        // The stored state is set before the listener is attached, so restoring it does not fire a
        // write back to Utility.
        autoSyncSwitch.setChecked(Utility.getAutoSyncStatus(this));
        autoSyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utility.setAutoSyncStatus(AccountsActivity.this, isChecked);
            }
        });
        showAccount();
    }

    // An empty API key means no account is stored
    private void showAccount() {
        boolean hasAccount = !Utility.getAccountApiKey(this).equals("");
        findViewById(R.id.layoutAccountsNoAccount).setVisibility(hasAccount ? View.GONE : View.VISIBLE);
        // The two layouts are always opposite: exactly one of them is visible.
        findViewById(R.id.layoutAccountsSync).setVisibility(hasAccount ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.txtAccountName)).setText(Utility.getAccountName(this));
        ((TextView) findViewById(R.id.txtAccountEmail)).setText(Utility.getAccountEmail(this));
        ((TextView) findViewById(R.id.txtAccountsSyncLastSyncedValue)).setText(Utility.timeSinceLastSync(this));
    }

    // Shows the field's error and returns false when the check failed
    private boolean checkField(EditText field, boolean valid, int errorText) {
        // A null error clears any message left from an earlier failed attempt.
        field.setError(valid ? null : getString(errorText));
        return valid;
    }

    public void btnClickRegister(View view) {
        EditText name = (EditText) findViewById(R.id.etRegisterName);
        EditText email = (EditText) findViewById(R.id.etRegisterEmail);
        EditText password = (EditText) findViewById(R.id.etRegisterPassword);
        // All three checks run into separate variables rather than one && chain, so every bad
        // field shows its error at the same time, not only the first one.
        boolean nameValid = checkField(name, Utility.validateNotEmpty(name.getText().toString()), R.string.input_error_enter_value);
        boolean emailValid = checkField(email, Utility.validateEmail(email.getText().toString()), R.string.input_error_enter_email);
        boolean passwordValid = checkField(password, Utility.validateNotEmpty(password.getText().toString()), R.string.input_error_enter_value);
        if (nameValid && emailValid && passwordValid) {
            // Name and e-mail are trimmed and the password is sent as typed; the order name,
            // e-mail, password is the params order that doInBackground reads.
            new AccountTask(false).execute(name.getText().toString().trim(), email.getText().toString().trim(),
                    password.getText().toString());
        }
    }

    public void btnClickLogin(View view) {
        EditText email = (EditText) findViewById(R.id.etLoginEmail);
        EditText password = (EditText) findViewById(R.id.etLoginPassword);
        boolean emailValid = checkField(email, Utility.validateEmail(email.getText().toString()), R.string.input_error_enter_email);
        boolean passwordValid = checkField(password, Utility.validateNotEmpty(password.getText().toString()), R.string.input_error_enter_value);
        if (emailValid && passwordValid) {
            // Only two params, e-mail then password, which the login branch reads as params[0] and
            // params[1].
            new AccountTask(true).execute(email.getText().toString().trim(), password.getText().toString());
        }
    }

    public void btnClickSync(View view) {
        // The manual sync gets the activity's root content view, while the delete in LogFragment
        // passes null.
        new Sync(this, Sync.CALLED_FROM_MANUAL, findViewById(android.R.id.content)).execute();
    }

    /**
     * Registers (name, e-mail, password) or logs in (e-mail, password) off the main thread, then
     * tells the user the answer.
     */
    private class AccountTask extends AsyncTask<String, Void, String> {
        /**
         * Fixed per task: it selects the web call and which success message is shown.
         */
        private final boolean mLogin;

        AccountTask(boolean login) {
            mLogin = login;
        }

        @Override
        protected String doInBackground(String... params) {
            if (mLogin) {
                return AccountsWebService.login(AccountsActivity.this, params[0], params[1]);
            }
            return AccountsWebService.createAccount(AccountsActivity.this, params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(String result) {
            int message;
            // The answer is matched exactly; for example "Email exists" gives
            // accounts_email_exists, and any string not listed here falls to the generic
            // accounts_error.
            if (result.equals("Success")) {
                message = mLogin ? R.string.accounts_login_success : R.string.accounts_register_success;
            } else if (result.equals("Email exists")) {
                message = R.string.accounts_email_exists;
            } else if (result.equals("Incorrect credentials")) {
                message = R.string.accounts_incorrect_credentials;
            } else {
                message = R.string.accounts_error;
            }
            Toast.makeText(AccountsActivity.this, getString(message), Toast.LENGTH_LONG).show();
            // Re-reads the stored key after every answer, success or not, so a register or log-in
            // that stored an account swaps the forms for the sync panel.
            showAccount();
        }
    }
}
