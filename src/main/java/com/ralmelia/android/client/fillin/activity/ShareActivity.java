package com.ralmelia.android.client.fillin.activity;

import android.app.Activity;

/**
 * The share screen that fillin's menu opens.
 */
public class ShareActivity extends Activity {
}
