/*
 * Stand-in for Twitter's sign-in SDK, which is not served here; sign-in services are not rebuilt.
 */
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
