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
import java.util.List;

public class AlarmTest extends AppTestBase {

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /** Tomorrow at hour:minute local time, as the page writes it. */
    static String dateTime(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(calendar.getTime());
    }

    @Test
    public void oneTimeSetsAnExactAlarmThatWakesTheApp() throws Exception {
        call("alarmcreate", dateTime(7, 30));

        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(0, scheduled.get(0).getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled.get(0).getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        alarms().fireAlarm(scheduled.get(0));
        idle();
        Intent woken = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), woken.getComponent().getClassName());
        assertTrue(woken.getBooleanExtra("wakeFromAlarm", false));
    }

    @Test
    public void severalTimesSetAWeeklyAlarmThatCancelRemoves() throws Exception {
        call("alarmcreate", dateTime(6, 0) + "," + dateTime(8, 15));
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.INTERVAL_DAY * 7, scheduled.get(0).getIntervalMs());

        call("alarmcancel");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void malformedTimeSetsNoAlarm() throws Exception {
        call("alarmcreate", "tomorrow at seven");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void pickedTimeReachesThePageAndDismissHidesThePicker() throws Exception {
        call("timepickercreate");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:alarmSet('07:05')", lastPageCall());

        call("timepickercreate");
        call("timepickerdismiss");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
