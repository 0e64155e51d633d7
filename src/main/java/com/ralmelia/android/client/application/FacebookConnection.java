/*
 * Declares an empty class with no fields or methods.
 */
package com.ralmelia.android.client.application;

public class FacebookConnection {

}
