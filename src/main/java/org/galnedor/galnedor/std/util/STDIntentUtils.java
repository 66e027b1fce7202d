/*
 * Builds ready-made intents: text sharing wrapped in a chooser titled with the subject, a view
 * intent for a link, and a content request for any image type. Callers start them.
 */
package org.galnedor.galnedor.std.util;

import android.content.Intent;
import android.net.Uri;

public class STDIntentUtils {
    public static Intent shareText(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return Intent.createChooser(intent, subject);
    }

    public static Intent openLink(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static Intent pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }
}
