/*
 * Lets the user pick a date, and optionally an hour and minute, within a fixed start..end range
 * using five NumberPicker wheels in an AlertDialog. The dialog and wheels are built on the first
 * show() and reused; later show() calls reset the selection and refresh visibility and wrapping.
 * Every wheel change and the confirm button run the same two steps, readPickers() then
 * clampAndApply(). As a result, the shared selected Calendar holds the value and the wheels are
 * always redrawn from it. showSpecificTime and setIsLoop must be called before show() to affect
 * the wheels.
 */
package com.df.cloud.view.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date (and with showSpecificTime also time) picker dialog limited to a start and an end time,
 * both "yyyy-MM-dd HH:mm". show(time) opens it at that time; "确定" hands the chosen time to the
 * ResultHandler as "yyyy-MM-dd HH:mm", or "yyyy-MM-dd" without the time.
 */
public class CustomDatePicker {

    /**
     * Receives the confirmed selection, formatted by the value showTime has at the moment of the
     * click.
     */
    public interface ResultHandler {
        void handle(String time);
    }

    /**
     * Used for parsing every input string, so start, end and show() times must include the hour
     * and minute even when showTime is false.
     */
    private static final String FORMAT_TIME = "yyyy-MM-dd HH:mm";
    private static final String FORMAT_DAY = "yyyy-MM-dd";

    private final Context context;
    private final ResultHandler handler;
    /**
     * Fixed at construction; an unparseable bound falls back to the moment the picker was
     * constructed.
     */
    private final Calendar startCalendar;
    private final Calendar endCalendar;
    /**
     * Working value that the wheels are read into and written back from; it is the only place the
     * selection is held between events.
     */
    private final Calendar selected = Calendar.getInstance();
    private boolean showTime;
    private boolean loop;
    private AlertDialog dialog;
    private NumberPicker yearPicker, monthPicker, dayPicker, hourPicker, minutePicker;

    public CustomDatePicker(Context context, ResultHandler handler, String startDate, String endDate) {
        this.context = context;
        this.handler = handler;
        this.startCalendar = parse(startDate);
        this.endCalendar = parse(endDate);
    }

    public void showSpecificTime(boolean show) {
        this.showTime = show;
    }

    public void setIsLoop(boolean isLoop) {
        this.loop = isLoop;
    }

    /**
     * A time outside start..end is pulled to the nearer bound before the wheels are set, e.g. with
     * start 2020-01-01 00:00, show("2019-06-01 10:00") opens at 2020-01-01 00:00.
     */
    public void show(String time) {
        if (dialog == null) {
            create();
        }
        // parse() never returns null, so a malformed time opens the dialog at the current time,
        // then clamped.
        selected.setTime(parse(time).getTime());
        clampAndApply();
        hourPicker.setVisibility(showTime ? NumberPicker.VISIBLE : NumberPicker.GONE);
        minutePicker.setVisibility(showTime ? NumberPicker.VISIBLE : NumberPicker.GONE);
        // Applied to all five wheels on each show, so setIsLoop only needs to precede show().
        for (NumberPicker picker : new NumberPicker[]{yearPicker, monthPicker, dayPicker, hourPicker, minutePicker}) {
            picker.setWrapSelectorWheel(loop);
        }
        dialog.show();
    }

    /**
     * Unreadable text gives now.
     */
    private static Calendar parse(String time) {
        // Starts as now so a failed parse leaves the current time rather than null.
        Calendar calendar = Calendar.getInstance();
        try {
            // A fixed locale keeps parsing and formatting independent of the device's default
            // locale.
            calendar.setTime(new SimpleDateFormat(FORMAT_TIME, Locale.CHINA).parse(time));
        } catch (ParseException e) {
            // stays now
        }
        return calendar;
    }

    private NumberPicker addPicker(LinearLayout row) {
        NumberPicker picker = new NumberPicker(context);
        // Keeps the wheel's inner text field from taking focus, so no keyboard opens and values
        // change by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker p, int oldVal, int newVal) {
                // Re-reads all five wheels, not just p, then clamps and writes the result back to
                // every wheel.
                readPickers();
                clampAndApply();
            }
        });
        // Zero width with weight 1 gives equal columns; GONE hour and minute wheels leave their
        // share to the date wheels.
        row.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private void create() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        yearPicker = addPicker(row);
        monthPicker = addPicker(row);
        dayPicker = addPicker(row);
        hourPicker = addPicker(row);
        minutePicker = addPicker(row);
        yearPicker.setMinValue(startCalendar.get(Calendar.YEAR));
        // Math.max keeps the maximum at least the minimum even if end's year is before start's.
        yearPicker.setMaxValue(Math.max(startCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.YEAR)));
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // The day maximum is not set here; clampAndApply sets it for the selected month before
        // each day value, e.g. 28 or 29 for February.
        dayPicker.setMinValue(1);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        dialog = new AlertDialog.Builder(context)
                .setView(row)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        readPickers();
                        // Clamping again means the handed-out time always lies within start..end.
                        clampAndApply();
                        // The day-only format drops the hour and minute even if the wheels hold
                        // them.
                        String format = showTime ? FORMAT_TIME : FORMAT_DAY;
                        handler.handle(new SimpleDateFormat(format, Locale.CHINA).format(selected.getTime()));
                    }
                })
                .create();
    }

    private void readPickers() {
        // The day goes to 1 before year and month change so the month cannot roll over: 31 January
        // with the month wheel moved to February would otherwise become early March. The day is
        // then capped, so wheel day 31 in February 2021 becomes 28.
        selected.set(Calendar.DAY_OF_MONTH, 1);
        selected.set(Calendar.YEAR, yearPicker.getValue());
        selected.set(Calendar.MONTH, monthPicker.getValue() - 1);
        int maxDay = selected.getActualMaximum(Calendar.DAY_OF_MONTH);
        selected.set(Calendar.DAY_OF_MONTH, Math.min(dayPicker.getValue(), maxDay));
        selected.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        selected.set(Calendar.MINUTE, minutePicker.getValue());
    }

    /**
     * Keeps the selection inside start..end and shows it.
     */
    private void clampAndApply() {
        // Sub-minute parts are dropped so the selection compares with the minute-precision bounds
        // by its minutes alone.
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        // Only one bound is applied; if end precedes start, start wins because it is checked
        // first.
        if (selected.before(startCalendar)) {
            selected.setTime(startCalendar.getTime());
        } else if (selected.after(endCalendar)) {
            selected.setTime(endCalendar.getTime());
        }
        yearPicker.setValue(selected.get(Calendar.YEAR));
        monthPicker.setValue(selected.get(Calendar.MONTH) + 1);
        // The maximum is set before the value so the day range fits the month, e.g. 1..30 for
        // April, before the day is placed in it.
        dayPicker.setMaxValue(selected.getActualMaximum(Calendar.DAY_OF_MONTH));
        dayPicker.setValue(selected.get(Calendar.DAY_OF_MONTH));
        hourPicker.setValue(selected.get(Calendar.HOUR_OF_DAY));
        minutePicker.setValue(selected.get(Calendar.MINUTE));
    }
}
