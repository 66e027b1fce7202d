/*
 * Builds the app's standard dialogs from a Context. The download progress dialog is returned for
 * the caller to show and dismiss. The alert dialogs show at once with their message text centered.
 * The premium-account dialog embeds a bundled HTML page in a WebView. Button labels come from
 * string resources and are uppercased on the alert dialogs. Callers supply the listener for the
 * main action, while close buttons get a null listener and only dismiss.
 */
package org.galnedor.galnedor.app.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.TextView;

import org.galnedor.galnedor.R;

public class DialogUtil {
    /**
     * The dialog is returned unshown, so the caller picks when to call show() and keeps the
     * reference to dismiss it when the work ends. Because it is not cancelable, back and outside
     * taps are ignored, and only the Cancel button, wired to onClickNegative, closes it.
     */
    public static ProgressDialog showDialogDownload(Context context, DialogInterface.OnClickListener onClickNegative) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.msg_downloading));
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), onClickNegative);
        return progressDialog;
    }

    public static void showMessagePayment(Context context, String content, DialogInterface.OnClickListener onClickPayment) {
        // A null message becomes an empty string, so the dialog shows with a blank body instead of
        // being built from null.
        if (null == content) {
            content = "";
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(content);
        alert.setPositiveButton(context.getString(R.string.cm_payment_now).toUpperCase(), onClickPayment);
        alert.setNegativeButton(context.getString(R.string.cm_close).toUpperCase(), null);
        // findViewById runs only after show() because the dialog's content views are created when
        // it is shown. The message TextView is then centered.
        AlertDialog dialog = alert.show();
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
    }

    /**
     * Follows the same pattern as showMessagePayment but with a fixed Wi-Fi notice. The listener,
     * despite its name, is attached to the continue button.
     */
    public static void showMessageNoticeWifi(Context context, DialogInterface.OnClickListener onClickPayment) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(context.getString(R.string.msg_notice_wifi));
        alert.setPositiveButton(context.getString(R.string.cm_continuous).toUpperCase(), onClickPayment);
        alert.setNegativeButton(context.getString(R.string.cm_close).toUpperCase(), null);
        AlertDialog dialog = alert.show();
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
    }

    /**
     * Convenience form: the dialog can be cancelled and the close button uses a no-op listener.
     */
    public static void showMessageBox(Context context, String message) {
        showMessageBox(context, message, true, null);
    }

    public static void showMessageBox(Context _cntx, String message, boolean canCancel, DialogInterface.OnClickListener onclick) {
        if (null == message) {
            message = "";
        }
        // A null listener is swapped for an empty one. The close button still dismisses the dialog
        // because AlertDialog buttons dismiss by default.
        if (null == onclick) {
            onclick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            };
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(_cntx);
        alert.setMessage(message);
        alert.setPositiveButton(_cntx.getString(R.string.cm_close).toUpperCase(), onclick);
        // With canCancel false, back and outside taps are ignored, so the close button is the only
        // way out.
        alert.setCancelable(canCancel);
        AlertDialog dialog = alert.show();
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
    }

    public static void displayLicensesPremiumAlertDialog(Context mContext, String textYes, String textNo,
                                                        boolean cancel, DialogInterface.OnClickListener listenerOk) {
        // Inflated with a null parent because the dialog provides the container. The layout's root
        // must be a WebView or the cast fails.
        WebView view = (WebView) LayoutInflater.from(mContext).inflate(R.layout.dialog_licenses, null);
        view.loadUrl("file:///android_asset/premium_account.html");
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mContext);
        mAlertDialog.setTitle("Premium Account");
        mAlertDialog.setView(view);
        mAlertDialog.setPositiveButton(textYes, listenerOk);
        mAlertDialog.setCancelable(cancel);
        // TextUtils.isEmpty treats null and "" alike, so either value leaves out the negative
        // button and only textYes remains.
        if (!TextUtils.isEmpty(textNo)) {
            mAlertDialog.setNegativeButton(textNo, null);
        }
        mAlertDialog.show();
    }
}
