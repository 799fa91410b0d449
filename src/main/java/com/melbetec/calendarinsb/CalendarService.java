/*
 * Keeps a status-bar notification showing today's date. A timer thread draws the day of the month
 * into a 48x48 bitmap every 400 ms and reposts it under one fixed id. onCreate reads the two
 * checkboxes from the "MainActivity" preferences and starts the timer when either is set.
 * onStartCommand then fills the colour, date-format, weekend and tap-target fields, which the next
 * tick reads. They come from stored preferences on a boot start, or from the intent's extras on a
 * start from the main screen.
 */
package com.melbetec.calendarinsb;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.os.IBinder;
import android.provider.CalendarContract;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CalendarService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy; the tick posts only while it is non-null.
     */
    NotificationManager nm; 
    /**
     * One instance reused by every tick, which resets it to the current time before reading it.
     */
    Calendar calendar;
    
    SharedPreferences sharedPref; 
    
    /**
     * Index into iconsColors; stays 0 until onStartCommand sets it.
     */
    int spIconsColorItemID;
    boolean chbOnSysStartBool;
    boolean chbShowInSBbool;
    /**
     * Index into dateFormats, 0 until onStartCommand sets it.
     */
    int spDateFormatItemID; 
    /**
     * Index into weekEnds, 0 until onStartCommand sets it.
     */
    int spWeekEndItemID;
    boolean chbOpenSysCalendarBool;
    
    /**
     * Compared against MainActivity's boot and main-screen constants to pick which source the
     * settings come from.
     */
    int intentAction;


    Timer timer = new Timer();

    static final int NOTIFICATION_ID = 1;
    String[] iconsColors, dateFormats, weekEnds; // the screen's spinner entries, chosen by index

    /**
     * Posts today's date: the day of the month as the icon, red on a weekend day, and the date in
     * the chosen format as the title. Built anew on each tick so that the date turns over at midnight.
     */
    TimerTask task = new TimerTask() {

        @Override
        public void run() {
            calendar.setTimeInMillis(System.currentTimeMillis());

            String dayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The day name is matched by substring against the chosen weekend entry. For example,
            // an entry containing "Saturday" and "Sunday" makes a Saturday icon red; any other day
            // parses the chosen colour string.
            paint.setColor(weekEnds[spWeekEndItemID].contains(dayName) ? Color.RED : Color.parseColor(iconsColors[spIconsColorItemID]));
            paint.setTextSize(40);
            paint.setTextAlign(Paint.Align.CENTER);
            Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            // At size 40, centred on x 24 with baseline 38, one or two digits fit in the 48-pixel
            // square.
            new Canvas(bitmap).drawText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), 24, 38, paint);

            Intent tapIntent;
            if (chbOpenSysCalendarBool) {
                // Builds the calendar provider's time/<millis> URI so the calendar app opens at
                // the current moment.
                tapIntent = new Intent(Intent.ACTION_VIEW, CalendarContract.CONTENT_URI.buildUpon()
                        .appendPath("time").appendPath(String.valueOf(calendar.getTimeInMillis())).build());
            } else {
                tapIntent = new Intent(CalendarService.this, MainActivity.class);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT makes every tick reuse one PendingIntent and
            // replace its intent.
            Notification notification = new Notification.Builder(CalendarService.this)
                    .setSmallIcon(Icon.createWithBitmap(bitmap))
                    .setContentTitle(new SimpleDateFormat(dateFormats[spDateFormatItemID]).format(calendar.getTime()))
                    .setContentIntent(PendingIntent.getActivity(CalendarService.this, 0, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();

            // onDestroy takes the same lock and clears nm, so no tick posts after it.
            synchronized (this) {
                if (nm != null) {
                    nm.notify(NOTIFICATION_ID, notification);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        calendar = Calendar.getInstance();
        iconsColors = getResources().getStringArray(R.array.IconsColor);
        dateFormats = getResources().getStringArray(R.array.DateFormat);
        weekEnds = getResources().getStringArray(R.array.WeekEnd);

        sharedPref = getSharedPreferences("MainActivity", MODE_PRIVATE);

        chbOnSysStartBool = sharedPref.getBoolean("saved_checkbox_onsysstart", false);
        chbShowInSBbool = sharedPref.getBoolean("saved_checkbox_showinsb", true);


        // stopSelf does not end onCreate, but no line below schedules the timer in this case.
        if(chbShowInSBbool == false && chbOnSysStartBool == false)
        {
            stopSelf();
        }

        // First run at once, then every 400 ms. Together with the next two lines, the timer runs
        // whenever either checkbox is set.
        if(chbShowInSBbool == true && chbOnSysStartBool == true) { timer.schedule(task, 0, 400); }
        if(chbShowInSBbool == true && chbOnSysStartBool == false) { timer.schedule(task, 0, 400); }
        if(chbShowInSBbool == false && chbOnSysStartBool == true) { timer.schedule(task, 0, 400); }

    }//OnCreate



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {

            // A missing extra defaults to main_activity_extra, so a bare intent takes the extras branch.
            intentAction = intent.getIntExtra("intent_action", MainActivity.main_activity_extra);

            // A boot start reloads settings from stored preferences. It stays sticky only with
            // start-on-boot enabled; otherwise it stops and still returns START_STICKY below.
            if (intentAction == MainActivity.boot_broad_receiv_extra)
            {

                // Boot starts carry no settings extras, so all four tick settings come from what
                // the main screen stored.
                sharedPref = getSharedPreferences("MainActivity", MODE_PRIVATE);
                spIconsColorItemID = sharedPref.getInt("saved_spinner_iconscolor", 0);
                chbOnSysStartBool = sharedPref.getBoolean("saved_checkbox_onsysstart", false);
                spDateFormatItemID = sharedPref.getInt("saved_spinner_dateformat", 0);
                spWeekEndItemID = sharedPref.getInt("saved_spinner_weekend", 0);
                chbOpenSysCalendarBool = sharedPref.getBoolean("saved_checkbox_open_sys_calendar", false);

                if (chbOnSysStartBool == true)
                {
                    return START_STICKY_COMPATIBILITY;
                }
                else if(chbOnSysStartBool == false)
                {
                    stopSelf();
                }


            }//If ACTION_INTENT + ACTION + BOOLEAN_EXTRA[100]



            if (intentAction == MainActivity.main_activity_extra) {


                // Missing extras fall back to index 0 and false, the same as the field defaults.
                spIconsColorItemID = intent.getIntExtra("sp_icons_color_intent", 0);
                spDateFormatItemID = intent.getIntExtra("sp_date_format_intent", 0);
                spWeekEndItemID = intent.getIntExtra("sp_weekend_intent", 0);
                chbOpenSysCalendarBool = intent.getBooleanExtra("chb_open_sys_calendar_intent", false);


                // The values go to a separate "CalendarService" file under "_1" keys; commit
                // writes before returning.
                SharedPreferences sharedPref2Save = getSharedPreferences("CalendarService", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref2Save.edit();
                editor.putInt("saved_spinner_iconscolor_1", spIconsColorItemID);
                editor.putInt("saved_spinner_dateformat_1", spDateFormatItemID);
                editor.putInt("saved_spinner_weekend_1", spWeekEndItemID);
                editor.putBoolean("saved_checkbox_open_sys_calendar_1", chbOpenSysCalendarBool);
                editor.commit();
            }//If EXTRA_ACTION[200]
        }//If Intent != null
        else if (intent == null)
        {
            // A null intent comes from the system restarting a sticky service. The fields keep
            // whatever they held, so the tick keeps running.
            return START_STICKY_COMPATIBILITY;
        }//If Intent == null.

        return START_STICKY;

    }//OnStartCommand




    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timer thread and removes the date; a tick already running sees nm cleared.
        synchronized (task) {
            // After cancel the timer schedules no further runs.
            timer.cancel();
            nm.cancel(NOTIFICATION_ID);
            nm = null;
        }

    }


    @Override
    public IBinder onBind(Intent intent) {


        // Returning null means clients cannot bind; the service is used only through startService.
        return null;
    }




}
