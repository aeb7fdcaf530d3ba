/*
 * Twitter SDK callback bound to a SettingsFragment. Both success and failure have empty bodies, so
 * a Twitter session result or exception reaches this class and has no effect.
 */
package com.lanlalix.ecrumb.app.settings;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

class TwitterCallback extends Callback<TwitterSession> {
    final SettingsFragment fragment;

    TwitterCallback(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void success(Result<TwitterSession> result) {

    }

    @Override
    public void failure(TwitterException exception) {

    }
}
