/*
 * Checks the page's alarm and time-picker bridge calls against Robolectric's shadow AlarmManager
 * and dialogs: an exact one-time alarm, weekly repeats, rejected input, cancelling, and the picked
 * time sent back to the page.
 */
package com.fenvira.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlarmTest extends AppTestBase {
    /**
     * The Z offset lets millis parse a formatted time back to the exact instant whatever the test
     * machine's zone.
     */
    static final String FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /** days from today at hour:minute local time, as the page writes it. */
    static String dateTime(int days, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // days may be negative, e.g. -1 gives yesterday at the given clock time.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return new SimpleDateFormat(FORMAT).format(calendar.getTime());
    }

    static long millis(String dateTime) throws Exception {
        return new SimpleDateFormat(FORMAT).parse(dateTime).getTime();
    }

    @Test
    public void oneTimeSetsAnExactAlarmThatWakesTheApp() throws Exception {
        String tomorrow = dateTime(1, 7, 30);
        call("alarmcreate", tomorrow);

        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // An interval of 0 marks a one-time alarm.
        assertEquals(0, scheduled.get(0).getIntervalMs());
        assertEquals(millis(tomorrow), scheduled.get(0).getTriggerAtMs());

        // Firing delivers the alarm's PendingIntent, whose receiver starts MainActivity with
        // wakeFromAlarm set.
        alarms().fireAlarm(scheduled.get(0));
        // Runs the main looper so the broadcast is handled and the activity start recorded.
        idle();
        Intent woken = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), woken.getComponent().getClassName());
        assertTrue(woken.getBooleanExtra("wakeFromAlarm", false));
    }

    @Test
    public void severalTimesSetAWeeklyAlarmEachOnItsDayThatCancelRemoves() throws Exception {
        // Two comma-separated times make each alarm weekly rather than one-time.
        call("alarmcreate", dateTime(-1, 6, 0) + "," + dateTime(2, 8, 15));
        Set<Long> triggers = new HashSet<>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // 7 × 86,400,000 = 604,800,000 ms.
            assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
            triggers.add(alarm.getTriggerAtMs());
        }
        // yesterday's weekday rings first in six days
        assertEquals(Set.of(millis(dateTime(6, 6, 0)), millis(dateTime(2, 8, 15))), triggers);

        // Removes every alarm the earlier call set, both weekly ones here.
        call("alarmcancel");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void malformedTimeSetsNoAlarm() throws Exception {
        // Text that does not match FORMAT schedules nothing, and the call returns without
        // throwing.
        call("alarmcreate", "tomorrow at seven");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void pickedTimeReachesThePageAndDismissHidesThePicker() throws Exception {
        call("timepickercreate");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 7:05 reaches the page zero-padded as 07:05.
        picker.updateTime(7, 5);
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:alarmSet('07:05')", lastPageCall());

        call("timepickercreate");
        // Hides the latest picker rather than leaving it open.
        call("timepickerdismiss");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
