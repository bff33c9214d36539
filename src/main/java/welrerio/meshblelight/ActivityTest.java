/*
 * Shows the "id" query parameter of the Uri that launched this screen, and logs it first. With no
 * Uri or no id, the text view keeps its layout text.
 */
package welrerio.meshblelight;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.welrerio.meshblelight.R;

import smb.controls.SMBActivityBase;

public class ActivityTest extends SMBActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test);

        TextView textView = findViewById(R.id.a_test_textView);

        Uri uri = getIntent().getData();
        if (uri != null) {
            String id = uri.getQueryParameter("id");
            if (id != null) {
                Log.d("aaa", "ActivityTest分享得到的ID=" + id);
                assert textView != null;
                textView.setText(id);

            }
        }
    }
}
