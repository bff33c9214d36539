/*
 * Edits the stored mesh password: the field starts with the stored value, or empty when none is
 * stored. OK saves the text and ends with RESULT_OK, unless it is empty.
 */
package welrerio.meshblelight;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welrerio.meshblelight.R;

import smb.controls.SMBActivityBase;
import welrerio.meshblelight.Common.AppPreferences;

/**
 * Sets the mesh network password, stored plain under "MeshServiceConnectPassword", and finishes
 * with RESULT_OK. Cancel or back finishes with RESULT_CANCELED.
 */
public class ActivitySecuritySetting extends SMBActivityBase {
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_setting);

        passwordEdit = findViewById(R.id.a_security_setting_etPassword);
        passwordEdit.setText(AppPreferences.getInstance().getString("MeshServiceConnectPassword", ""));

        findViewById(R.id.a_security_setting_btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePassword();
            }
        });
        findViewById(R.id.a_security_setting_btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller only acts on RESULT_OK, so cancelling leaves the stored password as
                // it was.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void savePassword() {
        String password = passwordEdit.getText().toString();
        // Only an exactly empty text is refused; the activity stays open so the user can type
        // again.
        if (password.equals("")) {
            Toast.makeText(this, R.string.security_password_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Written under the same key the field was filled from, so reopening shows the new
        // password.
        AppPreferences.getInstance().putString("MeshServiceConnectPassword", password);
        // ActivitySetting turns this RESULT_OK into its own RESET_DATA result.
        setResult(RESULT_OK);
        finish();
    }
}
