package com.melbetec.calendarinsb;

import android.app.Activity;
import android.os.Bundle;

/**
 * The About screen that MainActivity's About button opens.
 */
public class ActivityAbout extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
