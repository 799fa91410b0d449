/*
 * Drives CalendarService under Robolectric the ways the settings screen and the boot receiver
 * start it, and checks the notification it posts under CalendarService.NOTIFICATION_ID. Each test
 * writes settings to the "MainActivity" preferences. It then gets a start intent either from the
 * screen's Show-in-status-bar click or from a boot broadcast, and feeds that intent to a
 * ServiceController kept in a field so the @After hook can destroy it. The service posts in ticks
 * that can finish after the test moves on, so the helpers poll for a new Notification object
 * instead of reading it once.
 */
package com.melbetec.calendarinsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The date notification, started as the settings screen and the boot receiver start the service.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarServiceTest {

    /**
     * Positions in the icon colour list: the tests expect position 0 to draw Color.WHITE and
     * position 3 to draw Color.BLUE.
     */
    private static final int WHITE = 0, BLUE = 3;

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private ServiceController<CalendarService> controller;

    @After
    public void stopService() {
        // Null when the test never built a service or has already destroyed it.
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Writes the same keys MainActivity reads. commit() stores the values before the activity or
     * service that is built next reads them.
     */
    private void saveSettings(int color, int format, int weekEnd, boolean showInSB, boolean onSysStart, boolean openCalendar) {
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putInt(MainActivity.SAVED_SPINNER_ICONSCOLOR, color)
                .putInt(MainActivity.SAVED_SPINNER_DATEFORMAT, format)
                .putInt(MainActivity.SAVED_SPINNER_WEEKEND, weekEnd)
                .putBoolean(MainActivity.SAVED_CHECKBOX_SHOWINSB, showInSB)
                .putBoolean(MainActivity.SAVED_CHECKBOX_ONSYSSTART, onSysStart)
                .putBoolean(MainActivity.SAVED_CHECKBOX_OPEN_SYS_CALENDAR, openCalendar)
                .commit();
    }

    /** Waits, a few seconds at most, for a date notification other than the given one. */
    private Notification nextNotification(Notification previous) throws InterruptedException {
        // Polls every 20 ms for up to 3 s. It compares by reference, so a re-posted notification
        // that looks the same still counts as new. A null result is what the tests that expect
        // nothing to appear assert.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Notification notification = shadowOf(nm).getNotification(CalendarService.NOTIFICATION_ID);
            if (notification != null && notification != previous) {
                return notification;
            }
        }
        return null;
    }

    /** The first notification of a tick begun after now: a tick already running may post older settings. */
    private Notification freshNotification() throws InterruptedException {
        // The inner wait gets past the notification showing now, which a tick already running may
        // replace with the old settings, and the outer wait takes the one after it. If nothing is
        // showing, it skips the first post and returns the second.
        return nextNotification(nextNotification(shadowOf(nm).getNotification(CalendarService.NOTIFICATION_ID)));
    }

    /** Runs the service with the intent, and returns the first notification with its settings. */
    private Notification run(Intent intent) throws InterruptedException {
        // Robolectric only records started services, so the intent is replayed here: create, then
        // onStartCommand with flags 0 and start id 1.
        controller = Robolectric.buildService(CalendarService.class, intent).create().startCommand(0, 1);
        return freshNotification();
    }

    /** Picks the settings on the screen, with the icon hidden, and clicks Show-in-status-bar on. */
    private Notification show(int color, int format, int weekEnd, boolean openCalendar) throws InterruptedException {
        // Showing is saved as off so that the click below turns it on, which makes the activity
        // start the service with these settings.
        saveSettings(color, format, weekEnd, false, false, openCalendar);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.chbShowInSB).performClick();
        return run(shadowOf(app).getNextStartedService());
    }

    /**
     * Scans column by column and returns the first fully opaque pixel, or 0 if there is none. Real
     * pixel values need the NATIVE graphics mode that the colour tests declare.
     */
    private static int iconColor(Notification notification) {
        Bitmap bitmap = ((BitmapDrawable) notification.getSmallIcon().loadDrawable(RuntimeEnvironment.getApplication())).getBitmap();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) == 255) {
                    return bitmap.getPixel(x, y);
                }
            }
        }
        return 0;
    }

    /** The first WeekEnd entry that names today's weekday, or that does not; -1 where none. */
    private static int weekEndEntry(boolean namesToday) {
        // Matches by substring against today's English weekday name. With namesToday false it
        // picks an entry that leaves today a working day, so the icon keeps its chosen colour.
        String today = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());
        String[] entries = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.WeekEnd);
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].contains(today) == namesToday) {
                return i;
            }
        }
        return -1;
    }

    private static String today(int format) {
        // The expected title: today's date formatted with the pattern at that position of the
        // DateFormat list, in the default locale.
        String pattern = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.DateFormat)[format];
        return new SimpleDateFormat(pattern).format(new Date());
    }

    @Test
    public void showingPostsTheDateWithTheScreensSettings() throws InterruptedException {
        Notification notification = show(WHITE, 2, weekEndEntry(false), false);
        assertEquals(today(2), notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void destroyRemovesTheDateForGood() throws InterruptedException {
        // After destroy the notification must be gone now, and no tick may post it again within
        // the polling window.
        show(WHITE, 0, 0, false);
        controller.destroy();
        controller = null;
        assertNull(shadowOf(nm).getNotification(CalendarService.NOTIFICATION_ID));
        assertNull(nextNotification(null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iconIsDrawnInTheChosenColour() throws InterruptedException {
        assertEquals(Color.WHITE, iconColor(show(WHITE, 0, weekEndEntry(false), false)));
        // The first service is destroyed before the screen is shown again so its ticks cannot post
        // over the new one's.
        controller.destroy();
        assertEquals(Color.BLUE, iconColor(show(BLUE, 0, weekEndEntry(false), false)));
    }

    @Test
    public void titleFollowsTheChosenFormat() throws InterruptedException {
        assertEquals(today(0), show(WHITE, 0, 0, false).extras.getString(Notification.EXTRA_TITLE));
        controller.destroy();
        assertEquals(today(3), show(WHITE, 3, 0, false).extras.getString(Notification.EXTRA_TITLE));
        // Guards the test: if formats 0 and 3 printed today alike, the title check could not tell
        // them apart.
        assertNotEquals(today(0), today(3));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iconIsRedOnlyOnTheChosenWeekendDays() throws InterruptedException {
        assertEquals(Color.BLUE, iconColor(show(BLUE, 0, weekEndEntry(false), false)));
        // Skipped when no WeekEnd entry names today, since weekEndEntry then returns -1.
        if (weekEndEntry(true) >= 0) {
            controller.destroy();
            assertEquals(Color.RED, iconColor(show(BLUE, 0, weekEndEntry(true), false)));
        }
    }

    @Test
    public void tapOpensTheSystemCalendarOrTheScreen() throws InterruptedException {
        // With open-calendar on, the tap is a VIEW of a calendar time URI; with it off, the tap
        // opens MainActivity.
        Intent tap = shadowOf(show(WHITE, 0, 0, true).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertTrue(tap.getDataString().startsWith("content://com.android.calendar/time/"));
        controller.destroy();
        tap = shadowOf(show(WHITE, 0, 0, false).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void withBothFlagsOffTheServiceStopsItself() throws InterruptedException {
        saveSettings(WHITE, 0, 0, false, false, false);
        // Only create() is run, with no intent: with both Show-in-status-bar and
        // start-on-system-start off, creation alone makes the service stop itself.
        controller = Robolectric.buildService(CalendarService.class).create();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(nextNotification(null));
    }

    private Intent bootIntent() {
        // Idling the main looper delivers the broadcast to BootBroadReceiver. The service start it
        // asks for is recorded and checked for the boot marker extra.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MainActivity.boot_broad_receiv_extra, intent.getIntExtra(MainActivity.INTENT_ACTION, 0));
        return intent;
    }

    @Test
    public void bootWithStartOnSystemStartShowsTheSavedSettings() throws InterruptedException {
        saveSettings(WHITE, 2, 0, true, true, true);
        Intent intent = bootIntent();
        controller = Robolectric.buildService(CalendarService.class, intent).create();
        // A boot start with start-on-system-start saved must keep the service, returning
        // START_STICKY_COMPATIBILITY, and post the saved format and the calendar tap.
        assertEquals(Service.START_STICKY_COMPATIBILITY, controller.get().onStartCommand(intent, 0, 1));

        Notification notification = freshNotification();
        assertEquals(today(2), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Intent.ACTION_VIEW, shadowOf(notification.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void bootWithoutStartOnSystemStartStopsTheService() {
        // Showing is saved as on but start-on-system-start as off, so a boot start alone must end
        // the service.
        saveSettings(WHITE, 0, 0, true, false, false);
        Intent intent = bootIntent();
        controller = Robolectric.buildService(CalendarService.class, intent).create();
        controller.get().onStartCommand(intent, 0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
