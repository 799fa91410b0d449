/*
 * Drives MainActivity through its views as a user would and checks three effects: what it saves in
 * the "MainActivity" preferences, which CalendarService starts or stops it requests, and which
 * activities it opens. Service requests are read from the intents the application shadow records.
 * launch() clears those records so that each test sees only what its own clicks cause.
 */
package com.melbetec.calendarinsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings screen's jobs, through the views as a user touches them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** Opens the screen and forgets the services that opening it started. */
    private MainActivity launch() {
        // setup() runs the activity through create, start and resume. Opening the screen can
        // itself start the service, which is why the recorded starts are cleared below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted while opening, such as first spinner selections, so that any
        // services it starts are cleared too.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        return activity;
    }

    /**
     * The defaults of -1 and !openCalendar make a missing extra fail instead of passing by chance.
     */
    private void assertSettingsSent(Intent intent, int color, int format, int weekEnd, boolean openCalendar) {
        assertEquals(CalendarService.class.getName(), intent.getComponent().getClassName());
        assertEquals(MainActivity.main_activity_extra, intent.getIntExtra(MainActivity.INTENT_ACTION, 0));
        assertEquals(color, intent.getIntExtra(MainActivity.SP_ICONS_COLOR_INTENT, -1));
        assertEquals(format, intent.getIntExtra(MainActivity.SP_DATE_FORMAT_INTENT, -1));
        assertEquals(weekEnd, intent.getIntExtra(MainActivity.SP_WEEKEND_INTENT, -1));
        assertEquals(openCalendar, intent.getBooleanExtra(MainActivity.CHB_OPEN_SYS_CALENDAR_INTENT, !openCalendar));
    }

    @Test
    public void firstLaunchShowsDefaults() {
        MainActivity activity = launch();
        // First-launch defaults: both show checkboxes are checked and start-on-system-start is
        // enabled. Each spinner sits at 0 and holds every entry of its array; the last entry is
        // compared to show the adapter came from that array.
        assertTrue(((CheckBox) activity.findViewById(R.id.chbShowInSB)).isChecked());
        CheckBox onSysStart = activity.findViewById(R.id.chbOnSysStart);
        assertTrue(onSysStart.isChecked());
        assertTrue(onSysStart.isEnabled());
        assertFalse(((CheckBox) activity.findViewById(R.id.chbOpenSysCalendar)).isChecked());

        int[] spinners = {R.id.spIconsColor, R.id.spDateFormat, R.id.spWeekEnd};
        int[] arrays = {R.array.IconsColor, R.array.DateFormat, R.array.WeekEnd};
        for (int i = 0; i < spinners.length; i++) {
            Spinner spinner = activity.findViewById(spinners[i]);
            String[] entries = activity.getResources().getStringArray(arrays[i]);
            assertEquals(0, spinner.getSelectedItemPosition());
            assertEquals(entries.length, spinner.getCount());
            assertEquals(entries[entries.length - 1], spinner.getItemAtPosition(entries.length - 1));
        }
    }

    @Test
    public void showInStatusBarStopsAndStartsTheService() {
        MainActivity activity = launch();
        CheckBox showInSB = activity.findViewById(R.id.chbShowInSB);
        CheckBox onSysStart = activity.findViewById(R.id.chbOnSysStart);

        // Unchecking stops the service, disables start-on-system-start and saves false. The
        // getBoolean default of true makes sure false was actually stored.
        showInSB.performClick();
        assertEquals(CalendarService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(onSysStart.isEnabled());
        assertFalse(prefs().getBoolean(MainActivity.SAVED_CHECKBOX_SHOWINSB, true));

        // Checking again starts the service with the current settings, all still at their
        // defaults.
        showInSB.performClick();
        assertSettingsSent(shadowOf(app).getNextStartedService(), 0, 0, 0, false);
        assertTrue(onSysStart.isEnabled());
        assertTrue(prefs().getBoolean(MainActivity.SAVED_CHECKBOX_SHOWINSB, false));
    }

    @Test
    public void pickingASpinnerEntrySavesAndSendsIt() {
        MainActivity activity = launch();
        ((Spinner) activity.findViewById(R.id.spDateFormat)).setSelection(2);
        // The selection listener runs from the looper, so the save and the service start happen
        // only after idling.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, prefs().getInt(MainActivity.SAVED_SPINNER_DATEFORMAT, -1));
        assertSettingsSent(shadowOf(app).getNextStartedService(), 0, 2, 0, false);
    }

    @Test
    public void openSystemCalendarSendsItsNewState() {
        MainActivity activity = launch();
        activity.findViewById(R.id.chbOpenSysCalendar).performClick();
        assertSettingsSent(shadowOf(app).getNextStartedService(), 0, 0, 0, true);

        // Once showing is off, toggling open-calendar saves its state but must start nothing.
        activity.findViewById(R.id.chbShowInSB).performClick();
        activity.findViewById(R.id.chbOpenSysCalendar).performClick();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aboutButtonOpensActivityAbout() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btAbout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityAbout.class.getName(), intent.getComponent().getClassName());

        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, intent).setup().get();
        // One child in the content frame shows that the About layout was inflated.
        assertEquals(1, ((ViewGroup) about.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void otherAppsButtonOpensTheDeveloperPage() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btOtherApp).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The other-apps button opens a web page through a plain VIEW intent.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer", intent.getDataString());
    }

    @Test
    public void savedSettingsComeBack() {
        // Every value differs from the first-launch defaults, so each one restored proves it came
        // from storage. Showing saved as off should leave start-on-system-start checked but
        // disabled.
        prefs().edit()
                .putInt(MainActivity.SAVED_SPINNER_ICONSCOLOR, 3)
                .putInt(MainActivity.SAVED_SPINNER_DATEFORMAT, 1)
                .putInt(MainActivity.SAVED_SPINNER_WEEKEND, 2)
                .putBoolean(MainActivity.SAVED_CHECKBOX_SHOWINSB, false)
                .putBoolean(MainActivity.SAVED_CHECKBOX_ONSYSSTART, true)
                .putBoolean(MainActivity.SAVED_CHECKBOX_OPEN_SYS_CALENDAR, true)
                .commit();
        MainActivity activity = launch();

        assertEquals(3, ((Spinner) activity.findViewById(R.id.spIconsColor)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spDateFormat)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spWeekEnd)).getSelectedItemPosition());
        assertFalse(((CheckBox) activity.findViewById(R.id.chbShowInSB)).isChecked());
        CheckBox onSysStart = activity.findViewById(R.id.chbOnSysStart);
        assertTrue(onSysStart.isChecked());
        assertFalse(onSysStart.isEnabled());
        assertTrue(((CheckBox) activity.findViewById(R.id.chbOpenSysCalendar)).isChecked());
    }
}
