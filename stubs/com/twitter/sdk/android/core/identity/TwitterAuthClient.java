/*
 * Stand-in for Twitter's sign-in SDK, which is not served here; sign-in services are not rebuilt.
 * It can't sign in on these machines, so every sign-in answers failure.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        callback.failure(new TwitterException("Twitter sign-in is not available here"));
    }
}
