/*
 * Stand-in for Twitter's sign-in SDK, which is not served here; sign-in services are not rebuilt.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
