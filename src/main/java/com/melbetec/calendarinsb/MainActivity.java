/*
 * Settings screen for a status bar calendar: the user picks icon colour, date format and weekend
 * days, chooses whether a tap opens the system calendar, and switches CalendarService on or off.
 * onCreate loads the saved settings from the private preferences file "MainActivity" before it
 * sets the widgets. Each change reads all four display settings from the widgets and packs them as
 * extras. It sends them with startService only while the show-in-status-bar box is checked.
 * Settings are written back after most changes and again in onPause and onDestroy. The
 * on-system-start box is enabled only while the status bar box is checked.
 */
package com.melbetec.calendarinsb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

public class MainActivity extends Activity {

    /**
     * Value stored under INTENT_ACTION on every intent this activity sends to CalendarService.
     */
    public static final int main_activity_extra = 200;
    /**
     * A second INTENT_ACTION value; this class never sends it, it always sends
     * main_activity_extra.
     */
    public static final int boot_broad_receiv_extra = 100;
    public static final String INTENT_ACTION = "intent_action";


    /**
     * Set in onCreate and used to build the service and About intents, so every listener relies on
     * onCreate having run first.
     */
    Context context;    // application context object

    TextView tvIconsColor, tvDateFormat, tvWeekEnd; // items on main activity    

    CheckBox chbShowInSB,   // checkbox for start/stop running service
            chbOnSysStart,  // checkbox for start on system start
            chbOpenSysCalendar; // checkbox for opening the system calendar
    /**
     * Cached checkbox states: filled by loadParameters, then refreshed from the widgets just
     * before each send or save.
     */
    boolean chbShowInSBbool, chbOnSysStartBool, chbOpenSysCalendarBool;


    Button btAbout, btOtherApp;

    Spinner spIconsColor, spDateFormat, spWeekEnd;  // spinners for color, date format and weekend
    /**
     * These come from getSelectedItemId cast to int; an ArrayAdapter reports an item's position as
     * its id, so they are list positions that setSelection can restore directly.
     */
    int spIconsColorItemID, spDateFormatItemID, spWeekEndItemID;    // selected item ids of the spinners


    // ----------------------- intent variables -----------------------
    public static final String SP_ICONS_COLOR_INTENT = "sp_icons_color_intent";         // intent id for color 
    public static final String SP_DATE_FORMAT_INTENT = "sp_date_format_intent";         // intent id for date format
    public static final String SP_WEEKEND_INTENT = "sp_weekend_intent";                 // intent id for days week
    public static final String CHB_OPEN_SYS_CALENDAR_INTENT = "chb_open_sys_calendar_intent";   // intent id for opening the system calendar


    // ----------------------- constants for saved preferences -----------------------
    public static final String SAVED_SPINNER_ICONSCOLOR = "saved_spinner_iconscolor",
            SAVED_SPINNER_DATEFORMAT = "saved_spinner_dateformat",
            SAVED_SPINNER_WEEKEND = "saved_spinner_weekend",
            SAVED_CHECKBOX_SHOWINSB = "saved_checkbox_showinsb",
            SAVED_CHECKBOX_ONSYSSTART = "saved_checkbox_onsysstart",
            SAVED_CHECKBOX_OPEN_SYS_CALENDAR = "saved_checkbox_open_sys_calendar";


    /**
     * Fetched again on every save and load, so no instance has to survive between calls.
     */
    SharedPreferences sharedPref;   // saved preferences    


    /**
     * Handles the show-in-status-bar box. When it is checked, this starts the service with the
     * full settings and enables the boot box. When it is unchecked, it stops the service and
     * disables the boot box. Both paths save all settings.
     */
    View.OnClickListener ocCheckBox = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (chbShowInSB.isChecked()) {
                Intent intent = new Intent(context, CalendarService.class);
                intent.putExtra(INTENT_ACTION, main_activity_extra);

                // Read the widgets at click time so the service gets what is on screen, not values
                // cached earlier.
                spIconsColorItemID = (int) spIconsColor.getSelectedItemId();
                spDateFormatItemID = (int) spDateFormat.getSelectedItemId();
                spWeekEndItemID = (int) spWeekEnd.getSelectedItemId();
                chbOpenSysCalendarBool = chbOpenSysCalendar.isChecked();

                intent.putExtra(SP_ICONS_COLOR_INTENT, spIconsColorItemID);
                intent.putExtra(SP_DATE_FORMAT_INTENT, spDateFormatItemID);
                intent.putExtra(SP_WEEKEND_INTENT, spWeekEndItemID);
                intent.putExtra(CHB_OPEN_SYS_CALENDAR_INTENT, chbOpenSysCalendarBool);

                startService(intent);
                chbOnSysStart.setEnabled(true);
                saveParameters();
            }

            // A second if, not an else; nothing between the two tests changes the box, so exactly
            // one branch runs.
            if (!chbShowInSB.isChecked()) {
                Intent intent = new Intent(context, CalendarService.class);
                intent.putExtra(INTENT_ACTION, main_activity_extra);
                stopService(intent);
                // Disabling leaves the boot box's checked state untouched, so saveParameters still
                // stores that state.
                chbOnSysStart.setEnabled(false);
                saveParameters();
            }

        }

    };

    /**
     * Handles the open-system-calendar box by resending all current settings to the service while
     * the status bar box is on.
     */
    View.OnClickListener ocOpenSysCalendar = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // This handler saves nothing itself; the new box state reaches preferences on the next
            // saveParameters call, such as the one in onPause.
            Intent intent = new Intent(context, CalendarService.class);
            intent.putExtra(INTENT_ACTION, main_activity_extra);

            spIconsColorItemID = (int) spIconsColor.getSelectedItemId();
            spDateFormatItemID = (int) spDateFormat.getSelectedItemId();
            spWeekEndItemID = (int) spWeekEnd.getSelectedItemId();
            chbOpenSysCalendarBool = chbOpenSysCalendar.isChecked();

            intent.putExtra(SP_ICONS_COLOR_INTENT, spIconsColorItemID);
            intent.putExtra(SP_DATE_FORMAT_INTENT, spDateFormatItemID);
            intent.putExtra(SP_WEEKEND_INTENT, spWeekEndItemID);
            intent.putExtra(CHB_OPEN_SYS_CALENDAR_INTENT, chbOpenSysCalendarBool);

            // While the status bar box is off nothing is sent; the state is sent later, because
            // ocCheckBox reads this box when it starts the service.
            if (chbShowInSB.isChecked()) {
                startService(intent);
            }
        }

    };

    /**
     * One handler serves both buttons and branches on the clicked view's id; any other id falls
     * through and does nothing.
     */
    View.OnClickListener ocButton = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btAbout:
                    Intent intent = new Intent(context, ActivityAbout.class);
                    startActivity(intent);
                    break;
                case R.id.btOtherApp:
                    // ACTION_VIEW with an https URI lets the system pick an app that can show the
                    // store page.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
                    startActivity(browserIntent);
                    break;
            }
        }

    };


    /**
     * Order matters: views are looked up, saved settings are loaded, then checkbox states and
     * spinner selections are set from them, and the listeners come last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);


        // init context
        context = this.getApplicationContext();


        // init layout items
        tvIconsColor = findViewById(R.id.tvIconsColor);
        tvDateFormat = findViewById(R.id.tvDateFormat);
        tvWeekEnd = findViewById(R.id.tvWeekEnd);
        chbShowInSB = findViewById(R.id.chbShowInSB);
        chbOnSysStart = findViewById(R.id.chbOnSysStart);
        chbOpenSysCalendar = findViewById(R.id.chbOpenSysCalendar);
        btAbout = findViewById(R.id.btAbout);
        btOtherApp = findViewById(R.id.btOtherApp);


        // init app settings
        loadParameters();


        // On first launch the preferences are empty, so this box shows as checked because the
        // loadParameters default is true.
        chbShowInSB.setChecked(chbShowInSBbool);
        if (chbShowInSB.isChecked()) {
            // Same enable rule as ocCheckBox, applied to the restored state.
            chbOnSysStart.setEnabled(true);     // turn on if checkbox is checked
        }
        if (!chbShowInSB.isChecked()) {
            chbOnSysStart.setEnabled(false);    // turn off if checkbox isn't checked
        }
        // Restored even when the box is disabled, so the stored choice comes back when the status
        // bar box is ticked again.
        chbOnSysStart.setChecked(chbOnSysStartBool);
        chbOpenSysCalendar.setChecked(chbOpenSysCalendarBool);




        // Each spinner shows a string array from resources, and the restored position selects its
        // entry; with no saved value, position 0 selects the first entry.
        ArrayAdapter<String> spIconsColorAdapter;
        spIconsColorAdapter = new ArrayAdapter<String>(this, R.layout.spinner, getResources().getStringArray(R.array.IconsColor));
        spIconsColorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spIconsColor = findViewById(R.id.spIconsColor);
        spIconsColor.setAdapter(spIconsColorAdapter);
        spIconsColor.setSelection(spIconsColorItemID);

        ArrayAdapter<String> spDateFormatAdapter;
        spDateFormatAdapter = new ArrayAdapter<String>(this, R.layout.spinner, getResources().getStringArray(R.array.DateFormat));
        spDateFormatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDateFormat = findViewById(R.id.spDateFormat);
        spDateFormat.setAdapter(spDateFormatAdapter);
        spDateFormat.setSelection(spDateFormatItemID);

        ArrayAdapter<String> spWeekEndAdapter;
        spWeekEndAdapter = new ArrayAdapter<String>(this, R.layout.spinner, getResources().getStringArray(R.array.WeekEnd));
        spWeekEndAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spWeekEnd = findViewById(R.id.spWeekEnd);
        spWeekEnd.setAdapter(spWeekEndAdapter);
        spWeekEnd.setSelection(spWeekEndItemID);



        // select items in spinners for color, date format and weekend
        spIconsColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Any spinner change rereads all three spinners and the checkbox, so the service
            // always receives a complete set of settings. Android usually reports a spinner's
            // initial selection to its listener after layout, so this can also run at startup and
            // restart the service.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(context, CalendarService.class);
                intent.putExtra(INTENT_ACTION, main_activity_extra);

                spIconsColorItemID = (int) spIconsColor.getSelectedItemId();
                spDateFormatItemID = (int) spDateFormat.getSelectedItemId();
                spWeekEndItemID = (int) spWeekEnd.getSelectedItemId();
                chbOpenSysCalendarBool = chbOpenSysCalendar.isChecked();

                intent.putExtra(SP_ICONS_COLOR_INTENT, spIconsColorItemID);
                intent.putExtra(SP_DATE_FORMAT_INTENT, spDateFormatItemID);
                intent.putExtra(SP_WEEKEND_INTENT, spWeekEndItemID);
                intent.putExtra(CHB_OPEN_SYS_CALENDAR_INTENT, chbOpenSysCalendarBool);

                // The service is updated only while the status bar box is on, but the settings are
                // saved in either case.
                if (chbShowInSB.isChecked()) {
                    startService(intent);
                }
                saveParameters();


            }

            // Nothing to do; the previous selection stays in the saved settings.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Same flow as the colour listener: read everything, send it if the status bar box is
        // checked, then save.
        spDateFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(context, CalendarService.class);
                intent.putExtra(INTENT_ACTION, main_activity_extra);

                spIconsColorItemID = (int) spIconsColor.getSelectedItemId();
                spDateFormatItemID = (int) spDateFormat.getSelectedItemId();
                spWeekEndItemID = (int) spWeekEnd.getSelectedItemId();
                chbOpenSysCalendarBool = chbOpenSysCalendar.isChecked();

                intent.putExtra(SP_ICONS_COLOR_INTENT, spIconsColorItemID);
                intent.putExtra(SP_DATE_FORMAT_INTENT, spDateFormatItemID);
                intent.putExtra(SP_WEEKEND_INTENT, spWeekEndItemID);
                intent.putExtra(CHB_OPEN_SYS_CALENDAR_INTENT, chbOpenSysCalendarBool);

                if (chbShowInSB.isChecked()) {
                    startService(intent);
                }
                saveParameters();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Same flow as the other two spinners, for the weekend choice.
        spWeekEnd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(context, CalendarService.class);
                intent.putExtra(INTENT_ACTION, main_activity_extra);

                spIconsColorItemID = (int) spIconsColor.getSelectedItemId();
                spDateFormatItemID = (int) spDateFormat.getSelectedItemId();
                spWeekEndItemID = (int) spWeekEnd.getSelectedItemId();
                chbOpenSysCalendarBool = chbOpenSysCalendar.isChecked();

                intent.putExtra(SP_ICONS_COLOR_INTENT, spIconsColorItemID);
                intent.putExtra(SP_DATE_FORMAT_INTENT, spDateFormatItemID);
                intent.putExtra(SP_WEEKEND_INTENT, spWeekEndItemID);
                intent.putExtra(CHB_OPEN_SYS_CALENDAR_INTENT, chbOpenSysCalendarBool);

                if (chbShowInSB.isChecked()) {
                    startService(intent);
                }

                saveParameters();
            }

            // Ignored, like the other spinners.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // set listener
        chbShowInSB.setOnClickListener(ocCheckBox);
        // Both buttons share ocButton, which tells them apart by view id.
        btAbout.setOnClickListener(ocButton);
        btOtherApp.setOnClickListener(ocButton);
        // These are click listeners, not change listeners, so the setChecked calls earlier in
        // onCreate do not start or stop the service.
        chbOpenSysCalendar.setOnClickListener(ocOpenSysCalendar);


    }



    /**
     * Reads all six settings from the widgets, updates the cached fields, and writes them under
     * the SAVED_ keys. It needs the spinners created in onCreate, so it must not run before them.
     */
    public void saveParameters() {

        sharedPref = this.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        spIconsColorItemID = (int) spIconsColor.getSelectedItemId();
        spDateFormatItemID = (int) spDateFormat.getSelectedItemId();
        spWeekEndItemID = (int) spWeekEnd.getSelectedItemId();
        chbShowInSBbool = chbShowInSB.isChecked();
        chbOnSysStartBool = chbOnSysStart.isChecked();
        chbOpenSysCalendarBool = chbOpenSysCalendar.isChecked();

        editor.putInt(SAVED_SPINNER_ICONSCOLOR, spIconsColorItemID);
        editor.putInt(SAVED_SPINNER_DATEFORMAT, spDateFormatItemID);
        editor.putInt(SAVED_SPINNER_WEEKEND, spWeekEndItemID);
        editor.putBoolean(SAVED_CHECKBOX_SHOWINSB, chbShowInSBbool);
        editor.putBoolean(SAVED_CHECKBOX_ONSYSSTART, chbOnSysStartBool);
        editor.putBoolean(SAVED_CHECKBOX_OPEN_SYS_CALENDAR, chbOpenSysCalendarBool);

        // commit writes to storage synchronously before returning, so the values are stored when
        // onPause or onDestroy returns.
        editor.commit();
    }

    /**
     * Fills only the cached fields; onCreate applies them to the widgets. Missing keys give
     * spinner position 0, status bar and boot start on, and opening the system calendar off.
     */
    public void loadParameters() {

        sharedPref = this.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

        spIconsColorItemID = sharedPref.getInt(SAVED_SPINNER_ICONSCOLOR, 0);
        spDateFormatItemID = sharedPref.getInt(SAVED_SPINNER_DATEFORMAT, 0);
        spWeekEndItemID = sharedPref.getInt(SAVED_SPINNER_WEEKEND, 0);
        // With a true default, the service box appears checked on first launch even though no
        // service intent is sent then.
        chbShowInSBbool = sharedPref.getBoolean(SAVED_CHECKBOX_SHOWINSB, true);
        chbOnSysStartBool = sharedPref.getBoolean(SAVED_CHECKBOX_ONSYSSTART, true);
        chbOpenSysCalendarBool = sharedPref.getBoolean(SAVED_CHECKBOX_OPEN_SYS_CALENDAR, false);
    }


    /**
     * Saving here keeps the settings if the process is killed while the activity is in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveParameters();
    }


    /**
     * Saves once more at teardown; the widgets are still set, so the same values are written
     * again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        saveParameters();

    }

}
