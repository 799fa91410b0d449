package com.melbetec.calendarinsb;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.Calendar;
import java.util.Timer;

/**
 * Started-only service: its settings come from the "MainActivity" preferences or from the start
 * intent, and it runs a repeating timer task.
 */
public class CalendarService extends Service {

    NotificationManager nm; 
    Calendar calendar;
    
    SharedPreferences sharedPref; 
    
    int spIconsColorItemID;
    boolean chbOnSysStartBool;
    boolean chbShowInSBbool;
    int spDateFormatItemID; 
    int spWeekEndItemID;
    boolean chbOpenSysCalendarBool;
    
    int intentAction;


    Timer timer = new Timer();

    @Override
    public void onCreate() {
        super.onCreate();

        nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        calendar = Calendar.getInstance();

        sharedPref = getSharedPreferences("MainActivity", MODE_PRIVATE);

        chbOnSysStartBool = sharedPref.getBoolean("saved_checkbox_onsysstart", false);
        chbShowInSBbool = sharedPref.getBoolean("saved_checkbox_showinsb", true);


        // With both flags off the service stops itself, and none of the schedules below run.
        if(chbShowInSBbool == false && chbOnSysStartBool == false)
        {
            stopSelf();
        }

        // Together these schedule the task whenever at least one flag is on: first run
        // immediately, then every 400 ms.
        if(chbShowInSBbool == true && chbOnSysStartBool == true) { timer.schedule(task, 0, 400); }
        if(chbShowInSBbool == true && chbOnSysStartBool == false) { timer.schedule(task, 0, 400); }
        if(chbShowInSBbool == false && chbOnSysStartBool == true) { timer.schedule(task, 0, 400); }

    }//OnCreate



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {

            // A missing extra defaults to 200, so a bare intent takes the extras branch.
            intentAction = intent.getIntExtra("intent_action", 200);

            // 100 reloads settings from stored preferences. It stays sticky only with
            // start-on-boot enabled; otherwise it stops and still returns START_STICKY below.
            if (intentAction == 100)
            {

                sharedPref = getSharedPreferences("MainActivity", MODE_PRIVATE);
                spIconsColorItemID = sharedPref.getInt("saved_spinner_iconscolor", 0);
                chbOnSysStartBool = sharedPref.getBoolean("saved_checkbox_onsysstart", false);
                spDateFormatItemID = sharedPref.getInt("saved_spinner_dateformat", 0);
                spWeekEndItemID = sharedPref.getInt("saved_spinner_weekend", 0);
                chbOpenSysCalendarBool = sharedPref.getBoolean("chb_open_sys_calendar_intent", false);

                if (chbOnSysStartBool == true)
                {
                    return START_STICKY_COMPATIBILITY;
                }
                else if(chbOnSysStartBool == false)
                {
                    stopSelf();
                }


            }//If ACTION_INTENT + ACTION + BOOLEAN_EXTRA[100]



            // Saves the intent's settings under "_1" keys in a separate preferences file; commit()
            // writes synchronously.
            if (intentAction == 200) {


                spIconsColorItemID = intent.getIntExtra("sp_icons_color_intent", 0);
                spDateFormatItemID = intent.getIntExtra("sp_date_format_intent", 0);
                spWeekEndItemID = intent.getIntExtra("sp_weekend_intent", 0);
                chbOpenSysCalendarBool = intent.getBooleanExtra("chb_open_sys_calendar_intent", false);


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
            // The system restarts a sticky service with a null intent.
            return START_STICKY_COMPATIBILITY;
        }//If Intent == null.

        return START_STICKY;

    }//OnStartCommand




    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timer thread so the task stops running after destruction.
        timer.cancel();

    }


    @Override
    public IBinder onBind(Intent intent) {


        return null;
    }




}
