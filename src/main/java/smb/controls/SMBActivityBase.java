/*
 * Activity base class that gives subclasses ready-made dialogs: a spinner, a determinate progress
 * bar, plain messages, text input, yes/no confirmation and a single-button notice. The two
 * progress dialogs are held in separate fields, so each is shown, updated and closed through its
 * own methods, and a dismiss call nulls its field so repeated dismiss calls do nothing.
 */
package smb.controls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.welrerio.meshblelight.R;

public class SMBActivityBase extends AppCompatActivity {
    /**
     * Spinner set by showProgress and cleared by dismissProgress; it is null while no spinner is
     * open.
     */
    private ProgressDialog progressDialog;
    /**
     * Bar created by showHorizontalProgress; updateProgress writes to it only while this field is
     * non-null.
     */
    private ProgressDialog horizontalProgressDialog = null;
    /**
     * Receives the edit field's text when the confirm button is pressed; the cancel button never
     * calls it.
     */
    public interface InputCallback {
        void onInput(String text);
    }

    /**
     * yes is true for the positive button and false for the negative one; showOkDialog only ever
     * passes true.
     */
    public interface ConfirmCallback {
        void onConfirm(boolean yes);
    }

    /**
     * A spinner already showing is dismissed first, so only one shows and dismissProgress closes
     * it. Not cancelable, so the back key cannot close it.
     */
    public void showProgress(String msg) {
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Does nothing when no bar is open; progress is measured against the max given to
     * showHorizontalProgress, e.g. with max 200, progress 50 fills a quarter.
     */
    public void updateProgress(final String msg, final int progress) {
        if (horizontalProgressDialog != null) {
            horizontalProgressDialog.setProgress(progress);
            horizontalProgressDialog.setMessage(msg);
        }
    }

    /**
     * Not cancelable, so only OK closes it; the null listener means the click just dismisses the
     * dialog.
     */
    public void showMessage(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Determinate bar from 0 up to max, not cancelable; advance it with updateProgress and close
     * it with dismissHorizontalProgress.
     */
    public void showHorizontalProgress(String title, String msg, int max) {
        horizontalProgressDialog = new ProgressDialog(this);
        horizontalProgressDialog.setTitle(title);
        horizontalProgressDialog.setMessage(msg);
        horizontalProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        horizontalProgressDialog.setMax(max);
        horizontalProgressDialog.setIndeterminate(false);
        horizontalProgressDialog.setCancelable(false);
        horizontalProgressDialog.show();
    }

    /**
     * The field starts with defaultValue, and confirm passes its raw text, surrounding spaces
     * included; cancel, or back, since this builder keeps the default cancelable setting, closes
     * it without calling back.
     */
    public void showInputDialog(String title, String msg, String defaultValue, final InputCallback callback) {
        final EditText editText = new EditText(this);
        editText.setText(defaultValue);
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(msg)
                .setView(editText)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = editText.getText().toString();
                        callback.onInput(name);
                    }
                }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * Not cancelable, so it closes only through one of its two buttons, and each button reports to
     * the callback.
     */
    public void showConfirmDialog(String title, String msg, final ConfirmCallback callback) {

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(this.getString(R.string.str_Yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onConfirm(true);
                            }
                        })
                .setNegativeButton(this.getString(R.string.str_No),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onConfirm(false);
                            }
                        })
                .show();

    }


    /**
     * Same as showInputDialog except that the text is trimmed; e.g. "  Lamp " arrives as "Lamp",
     * and input of only spaces arrives as an empty string.
     */
    public void showTrimmedInputDialog(String title, String msg, String defaultValue, final InputCallback callback) {
        final EditText editText = new EditText(this);
        editText.setText(defaultValue);
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(msg)
                .setView(editText)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = editText.getText().toString().trim();
                        callback.onInput(name);
                    }
                }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * The single button sits in the negative slot but still reports true; not cancelable, so that
     * button is the only way out.
     */
    public void showOkDialog(String title, String msg, final ConfirmCallback callback) {

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)

                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onConfirm(true);
                            }
                        })
                .show();

    }

    /**
     * Inside anonymous listeners, where this names the listener, this method still reaches the
     * activity.
     */
    public SMBActivityBase getBase(){
        return this;
    }

    /**
     * Synchronized on the activity; nulling the field makes a second call, or the call at the
     * start of showProgress, a no-op.
     */
    public synchronized void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Nulling the field makes later updateProgress calls ignored until a new bar is shown.
     */
    public void dismissHorizontalProgress() {
        if (horizontalProgressDialog != null) {
            horizontalProgressDialog.dismiss();
            horizontalProgressDialog = null;
        }
    }


}
