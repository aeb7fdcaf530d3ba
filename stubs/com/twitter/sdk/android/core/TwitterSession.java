/*
 * Stand-in for Twitter's sign-in SDK, which is not served here; sign-in services are not rebuilt.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {
}
