/*
 * Keeps the Context given to its constructor in one private field.
 */
package com.norrelin.aworker;

import android.content.Context;

/**
 * The page's APP object.
 */
public class WebViewJavaScriptInterface {
    private Context context;

    public WebViewJavaScriptInterface(Context context) {
        this.context = context;
    }
}
