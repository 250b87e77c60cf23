/*
 * The builder packs the user name, the text with hashtags appended, and the image into extras, and
 * onCreate shows them. On Tweet it broadcasts success at once, with the current time in
 * milliseconds as the tweet id. The kit broadcasts the posted tweet's id only after uploading it.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter Kit (not served): the tweet composer. It shows the tweet (text, hashtags,
 * image) with "Tweet" (android:id/button1) and "Cancel" (android:id/button2) and, as the kit's
 * upload service does, broadcasts UPLOAD_SUCCESS with EXTRA_TWEET_ID or TWEET_COMPOSE_CANCEL to
 * the app.
 */
public class ComposerActivity extends Activity {
    static final String PREFIX = "com.twitter.sdk.android.tweetcomposer.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String image = intent.getStringExtra("image");
        new AlertDialog.Builder(this).setTitle("Tweet as @" + intent.getStringExtra("user"))
                .setMessage(intent.getStringExtra("text") + (image == null ? "" : "\n" + image))
                .setCancelable(false)
                .setPositiveButton("Tweet", (dialog, which) -> answer(new Intent(PREFIX + "UPLOAD_SUCCESS")
                        .putExtra("EXTRA_TWEET_ID", System.currentTimeMillis())))
                .setNegativeButton("Cancel", (dialog, which) -> answer(new Intent(PREFIX + "TWEET_COMPOSE_CANCEL")))
                .show();
    }

    private void answer(Intent result) {
        sendBroadcast(result.setPackage(getPackageName()));
        finish();
    }

    public static class Builder {
        private final Context context;
        private TwitterSession session;
        private String text = "";
        private Uri image;
        private String hashtags = "";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder session(TwitterSession session) {
            this.session = session;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public Builder hashtags(String... hashtags) {
            for (String tag : hashtags) {
                if (!tag.isEmpty()) {
                    this.hashtags += " " + (tag.startsWith("#") ? tag : "#" + tag);
                }
            }
            return this;
        }

        public Intent createIntent() {
            if (session == null) {
                throw new IllegalStateException("TwitterSession must not be null.");
            }
            return new Intent(context, ComposerActivity.class).putExtra("user", session.getUserName())
                    .putExtra("text", text + hashtags).putExtra("image", image == null ? null : image.toString());
        }
    }
}
