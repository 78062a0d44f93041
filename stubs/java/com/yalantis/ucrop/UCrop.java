// Stand-in for the uCrop library's (com.yalantis.ucrop) UCrop entry point, square crops only.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Starts UCropActivity; the caller gets REQUEST_CROP back with RESULT_OK, RESULT_CANCELED or RESULT_ERROR. */
public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    static final String EXTRA_INPUT_URI = "ucrop_input_uri";
    static final String EXTRA_OUTPUT_URI = "ucrop_output_uri";

    /** Lets the user pick a square of the picture at source and writes it as PNG to destination. */
    public static void start(Activity activity, Uri source, Uri destination) {
        Intent intent = new Intent(activity, UCropActivity.class);
        intent.putExtra(EXTRA_INPUT_URI, source);
        intent.putExtra(EXTRA_OUTPUT_URI, destination);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }
}
