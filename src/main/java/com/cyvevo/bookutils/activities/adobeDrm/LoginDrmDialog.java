/*
 * Shows a login dialog with login and password fields, with Cancel on button1 and OK on button2.
 * newInstance packs a dialog id and an optional default login into the arguments, and onCreateView
 * prefills the login and focuses a field. OK stays enabled only while both fields hold text.
 * onClick stores the chosen action in the inherited result fields, plus the entered login and
 * password on OK, then dismisses.
 */
package com.cyvevo.bookutils.activities.adobeDrm;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.dialog.BaseDialogFragment;

public class LoginDrmDialog extends BaseDialogFragment implements View.OnClickListener, TextWatcher
{
    public static final String LOGIN_KEY = "login";
    public static final String PASSWORD_KEY = "password";
    private EditText mLoginEdit;
    private EditText mPasswordEdit;
    private Button mOkButton;

    public static LoginDrmDialog newInstance(int dlgId, String defaultLogin) {
        LoginDrmDialog dlg = new LoginDrmDialog();
        Bundle args = new Bundle();
        args.putInt("dlgId", dlgId);
        args.putString("login", defaultLogin);
        dlg.setArguments(args);
        return dlg;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.adrm_dlg_login, null);
        v.findViewById(android.R.id.button1).setOnClickListener(this);
        mOkButton = (Button)v.findViewById(android.R.id.button2);
        mOkButton.setOnClickListener(this);
        mLoginEdit = (EditText)v.findViewById(R.id.adrm_login_edit);
        mPasswordEdit = (EditText)v.findViewById(R.id.adrm_password_edit);
        // Listeners are attached only after both fields and the OK button are looked up, because
        // the setText calls below already fire afterTextChanged, which reads all three.
        mLoginEdit.addTextChangedListener(this);
        mPasswordEdit.addTextChangedListener(this);
        String login = getArguments().containsKey("login") ? getArguments().getString("login") : "";
        mLoginEdit.setText(login);
        // Clearing the password makes afterTextChanged disable OK from the start.
        mPasswordEdit.setText("");
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // With a prefilled login the keyboard opens on the password field; otherwise it opens on
        // the empty login field.
        if (TextUtils.isEmpty(login)) {
            mLoginEdit.requestFocus();
            imm.showSoftInput(mLoginEdit, 0);
        } else {
            mPasswordEdit.requestFocus();
            imm.showSoftInput(mPasswordEdit, 0);
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case android.R.id.button2:
                action = android.R.string.ok;
                // The values go under the plain keys "login" and "password", which match LOGIN_KEY
                // and PASSWORD_KEY.
                resultData.putString("login", mLoginEdit.getText().toString());
                resultData.putString("password", mPasswordEdit.getText().toString());
                break;
            case android.R.id.button1:
                action = android.R.string.cancel;
                break;
        }
        // Both buttons close the dialog; Cancel leaves the result data untouched.
        dismiss();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // This runs after an edit in either field, so the OK button always reflects both fields
        // together.
        if (TextUtils.isEmpty(mLoginEdit.getText().toString())
                || TextUtils.isEmpty(mPasswordEdit.getText().toString())) {
            mOkButton.setEnabled(false);
        } else {
            mOkButton.setEnabled(true);
        }
    }
}
