// Stand-in for the Facebook share SDK's share dialog: it hands the quote and the link to the
// Facebook app as a plain-text share.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {

    static final String FACEBOOK_APP = "com.facebook.katana";

    private ShareDialog() {
    }

    public static void show(Activity activity, ShareLinkContent content) {
        StringBuilder text = new StringBuilder();
        if (content.getQuote() != null) {
            text.append(content.getQuote());
        }
        if (content.getContentUrl() != null) {
            text.append(text.length() > 0 ? " " : "").append(content.getContentUrl());
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        intent.setPackage(FACEBOOK_APP);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The Facebook app takes no text share: nothing is shared.
        }
    }
}
