/*
 * Lets the user pick a date filter from a calendar that has two modes: a year grid of twelve month
 * buttons and a month grid of day cells. In both modes, only the months or days that
 * DatabaseHelper reports as having events for the given pets are highlighted. The year, month and
 * mode are read from the launching intent (or default to now), kept in fields, and changed by the
 * toggle and prev/next buttons. Every change goes through createView, which reads those fields to
 * redraw the right grid. A choice ends the activity with result code 1 and "day_of_month", "month"
 * and "year" extras (-1 meaning unset); closing ends it with result code 2 and no data.
 */
package net.talrozo.mypets.photodiary;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.talrozo.mypets.R;
import net.talrozo.mypets.data.DatabaseHelper;

public class CalendarActivity extends AppCompatActivity {

    /**
     * Full calendar year being shown; goPrevious and goNext move it, and the click listeners read
     * it when clicked rather than when they are built.
     */
    private int year;
    /**
     * Zero-based month as used by java.util.Calendar (JANUARY is 0, DECEMBER is 11);
     * createMonthView uses it directly as an index into its 12-entry label array.
     */
    private int month;
    /**
     * Display mode: 1 is the year grid and 2 is the month grid; with any other value, createView,
     * goPrevious and goNext change nothing on screen.
     */
    private int calendarView;
    /**
     * Pet ids passed unchanged to both DatabaseHelper queries; getIntArrayExtra gives null when
     * the launching intent has no "pet_id_array" extra.
     */
    private int[] petIdArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below and before createView, which
        // looks up the grid containers by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        // Set current year and month as default
        Calendar cal = Calendar.getInstance();

        // Get intent data and set as class variables
        Intent intent = getIntent();
        // Missing extras fall back to the current year and month, so the calendar opens on today's
        // period by default.
        year = intent.getIntExtra("year", cal.get(Calendar.YEAR));
        month = intent.getIntExtra("month", cal.get(Calendar.MONTH));
        petIdArray = intent.getIntArrayExtra("pet_id_array");

        // Set default view to year view
        calendarView = 1;

        // Create view with all the data
        createView();

        // These two TextViews act as a mode toggle; createYearView and createMonthView restyle
        // them so the active one has the active background and full opacity.
        TextView btnYear = (TextView) findViewById(R.id.btn_year);
        TextView btnMonth = (TextView) findViewById(R.id.btn_month);
        btnYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Change calendar view to year
                changeView(1);
            }
        });
        btnMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Change calendar view to month
                changeView(2);
            }
        });

        // Prev and next step by a year or a month depending on calendarView, then redraw.
        ImageButton btnPrev = (ImageButton) findViewById(R.id.btn_calendar_prev);
        ImageButton btnNext = (ImageButton) findViewById(R.id.btn_calendar_next);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Go to previous year/month
                goPrevious();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Go to next year/month
                goNext();
            }
        });

        // "Show all" clears the date filter rather than closing, so it reports result code 1 like
        // a real choice.
        TextView btnShowAll = (TextView) findViewById(R.id.btn_show_all);
        btnShowAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Return to activity without date filter
                Intent data = new Intent();
                // -1 in all three extras tells the caller that there is no day, month or year
                // restriction; the caller must test for -1, since the result code matches a date
                // choice.
                data.putExtra("day_of_month", -1);
                data.putExtra("month", -1);
                data.putExtra("year", -1);

                // setResult must come before finish so the launching activity receives the result.
                setResult(1, data);
                finish();
            }
        });
        // Close reports result code 2 with no data intent, so the caller keeps its current filter.
        TextView btnClose = (TextView) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Return to activity without changing the filter
                setResult(2);
                finish();
            }
        });
    }

    /**
     * Only the mode changes; year and month stay as they are, so going from the month grid back to
     * the year grid shows the year of the month being viewed.
     */
    private void changeView(int view) {
        calendarView = view;
        createView();
    }

    /**
     * In year mode only the year changes; in month mode the month steps back and wraps across the
     * year boundary.
     */
    private void goPrevious() {
        switch (calendarView) {
            case 1: // Year
                year--;
                break;
            case 2: // Month
                // Month 0 (JANUARY) steps back to 11 (DECEMBER) of the previous year; any other
                // month just drops by one, e.g. 5 becomes 4.
                if (month==Calendar.JANUARY) {
                    month = Calendar.DECEMBER;
                    year--;
                } else month--;
                break;
        }
        createView();
    }

    /**
     * Mirror of goPrevious: in year mode only the year increases; in month mode the month steps
     * forward and wraps into the next year.
     */
    private void goNext() {
        switch (calendarView) {
            case 1: // Year
                year++;
                break;
            case 2: // Month
                // Month 11 (DECEMBER) wraps to 0 (JANUARY) and the year increases by one; any
                // other month just goes up by one.
                if (month==Calendar.DECEMBER) {
                    month = Calendar.JANUARY;
                    year++;
                } else month++;
                break;
        }
        createView();
    }

    /**
     * Shows one grid container and hides the other with GONE so the hidden one takes no space,
     * then fills the visible one from the current fields.
     */
    private void createView() {
        ScrollView layoutYear = (ScrollView) findViewById(R.id.layout_year_view);
        LinearLayout layoutMonth = (LinearLayout) findViewById(R.id.layout_month_view);

        switch (calendarView) {
            case 1: // Year
                layoutYear.setVisibility(View.VISIBLE);
                layoutMonth.setVisibility(View.GONE);
                createYearView();
                break;
            case 2: // Month
                layoutYear.setVisibility(View.GONE);
                layoutMonth.setVisibility(View.VISIBLE);
                createMonthView();
                break;
        }
    }

    /**
     * Sets the header to the year, styles the toggle for year mode, and runs one database query
     * for the year. It then colours and wires each month button according to whether that month is
     * in the result.
     */
    private void createYearView() {
        TextView header = (TextView) findViewById(R.id.header_calendar_view);
        header.setText(String.valueOf(year));

        TextView btnYear = (TextView) findViewById(R.id.btn_year);
        // Year is the active mode here, so its button gets the active background and full opacity
        // while the month button is dimmed to 0.7.
        btnYear.setBackgroundResource(R.drawable.bg_button_active);
        btnYear.setAlpha(1f);

        TextView btnMonth = (TextView) findViewById(R.id.btn_month);
        btnMonth.setBackgroundColor(Color.TRANSPARENT);
        btnMonth.setAlpha(0.7f);

        // Get list of months that have active events in the database
        DatabaseHelper db = new DatabaseHelper(this);
        // The database is opened only for this one query and closed right after; the returned
        // array is used after the close.
        db.openReadableDatabase();
        // Elements are zero-based month numbers compared against the Calendar constants; a null
        // result is handled by the null checks below, which leave every month grey and not
        // clickable.
        Integer[] activeMonths = db.getActiveMonths(year, petIdArray);
        db.close();

        // Check if the active months array contains each specific month
        Button jan = (Button) findViewById(R.id.btn_january);
        // The int constant autoboxes to Integer, so contains matches the Integer elements.
        if (activeMonths!=null && Arrays.asList(activeMonths).contains(Calendar.JANUARY)) {
            // Active month: accent colour, clickable, and a listener that returns the whole month
            // as the filter.
            jan.setTextColor(getResources().getColor(R.color.accent));
            jan.setClickable(true);
            jan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // day_of_month -1 means the whole month; month is the zero-based Calendar
                    // constant and year is read from the field at click time.
                    Intent data = new Intent();
                    data.putExtra("day_of_month", -1);
                    data.putExtra("month", Calendar.JANUARY);
                    data.putExtra("year", year);

                    setResult(1, data);
                    finish();
                }
            });
        } else {
            // Inactive month: grey text and not clickable.
            jan.setTextColor(getResources().getColor(android.R.color.darker_gray));
            jan.setClickable(false);
        }
        Button feb = (Button) findViewById(R.id.btn_february);
        if (activeMonths!=null && Arrays.asList(activeMonths).contains(Calendar.FEBRUARY)) {
            feb.setTextColor(getResources().getColor(R.color.accent));
            feb.setClickable(true);
            feb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent data = new Intent();
                    data.putExtra("day_of_month", -1);
                    data.putExtra("month", Calendar.FEBRUARY);
                    data.putExtra("year", year);

                    setResult(1, data);
                    finish();
                }
            });
        } else {
            feb.setTextColor(getResources().getColor(android.R.color.darker_gray));
            feb.setClickable(false);
        }
        Button mar = (Button) findViewById(R.id.btn_march);
        if (activeMonths!=null && Arrays.asList(activeMonths).contains(Calendar.MARCH)) {
            mar.setTextColor(getResources().getColor(R.color.accent));
            mar.setClickable(true);
            mar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent data = new Intent();
                    data.putExtra("day_of_month", -1);
                    data.putExtra("month", Calendar.MARCH);
                    data.putExtra("year", year);

                    setResult(1, data);
                    finish();
                }
            });
        } else {
            mar.setTextColor(getResources().getColor(android.R.color.darker_gray));
            mar.setClickable(false);
        }
        Button apr = (Button) findViewById(R.id.btn_april);
        if (activeMonths!=null && Arrays.asList(activeMonths).contains(Calendar.APRIL)) {
            apr.setTextColor(getResources().getColor(R.color.accent));
            apr.setClickable(true);
            apr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent data = new Intent();
                    data.putExtra("day_of_month", -1);
                    data.putExtra("month", Calendar.APRIL);
                    data.putExtra("year", year);

                    setResult(1, data);
                    finish();
                }
            });
        } else {
            apr.setTextColor(getResources().getColor(android.R.color.darker_gray));
            apr.setClickable(false);
        }
        Button may = (Button) findViewById(R.id.btn_may);
        if (activeMonths!=null && Arrays.asList(activeMonths).contains(Calendar.MAY)) {
            may.setTextColor(getResources().getColor(R.color.accent));
            may.setClickable(true);
            may.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent data = new Intent();
                    data.putExtra("day_of_month", -1);
                    data.putExtra("month", Calendar.MAY);
                    data.putExtra("year", year);

                    setResult(1, data);
                    finish();
                }
            });
        } else {
            may.setTextColor(getResources().getColor(android.R.color.darker_gray));
            may.setClickable(false);
        }
        Button jun = (Button) findViewById(R.id.btn_june);
        if (activeMonths!=null && Arrays.asList(activeMonths).contains(Calendar.JUNE)) {
            jun.setTextColor(getResources().getColor(R.color.accent));
            jun.setClickable(true);
            jun.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent data = new Intent();
                    data.putExtra("day_of_month", -1);
                    data.putExtra("month", Calendar.JUNE);
                    data.putExtra("year", year);

                    setResult(1, data);
                    finish();
                }
            });
        } else {
            jun.setTextColor(getResources().getColor(android.R.color.darker_gray));
            jun.setClickable(false);
        }
        Button jul = (Button) findViewById(R.id.btn_july);
        if (activeMonths!=null && Arrays.asList(activeMonths).contains(Calendar.JULY)) {
            jul.setTextColor(getResources().getColor(R.color.accent));
            jul.setClickable(true);
            jul.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent data = new Intent();
                    data.putExtra("day_of_month", -1);
                    data.putExtra("month", Calendar.JULY);
                    data.putExtra("year", year);

                    setResult(1, data);
                    finish();
                }
            });
        } else {
            jul.setTextColor(getResources().getColor(android.R.color.darker_gray));
            jul.setClickable(false);
        }
        Button aug = (Button) findViewById(R.id.btn_august);
        if (activeMonths!=null && Arrays.asList(activeMonths).contains(Calendar.AUGUST)) {
            aug.setTextColor(getResources().getColor(R.color.accent));
            aug.setClickable(true);
            aug.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent data = new Intent();
                    data.putExtra("day_of_month", -1);
                    data.putExtra("month", Calendar.AUGUST);
                    data.putExtra("year", year);

                    setResult(1, data);
                    finish();
                }
            });
        } else {
            aug.setTextColor(getResources().getColor(android.R.color.darker_gray));
            aug.setClickable(false);
        }
        Button sep = (Button) findViewById(R.id.btn_september);
        if (activeMonths!=null && Arrays.asList(activeMonths).contains(Calendar.SEPTEMBER)) {
            sep.setTextColor(getResources().getColor(R.color.accent));
            sep.setClickable(true);
            sep.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent data = new Intent();
                    data.putExtra("day_of_month", -1);
                    data.putExtra("month", Calendar.SEPTEMBER);
                    data.putExtra("year", year);

                    setResult(1, data);
                    finish();
                }
            });
        } else {
            sep.setTextColor(getResources().getColor(android.R.color.darker_gray));
            sep.setClickable(false);
        }
        Button oct = (Button) findViewById(R.id.btn_october);
        if (activeMonths!=null && Arrays.asList(activeMonths).contains(Calendar.OCTOBER)) {
            oct.setTextColor(getResources().getColor(R.color.accent));
            oct.setClickable(true);
            oct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent data = new Intent();
                    data.putExtra("day_of_month", -1);
                    data.putExtra("month", Calendar.OCTOBER);
                    data.putExtra("year", year);

                    setResult(1, data);
                    finish();
                }
            });
        } else {
            oct.setTextColor(getResources().getColor(android.R.color.darker_gray));
            oct.setClickable(false);
        }
        Button nov = (Button) findViewById(R.id.btn_november);
        if (activeMonths!=null && Arrays.asList(activeMonths).contains(Calendar.NOVEMBER)) {
            nov.setTextColor(getResources().getColor(R.color.accent));
            nov.setClickable(true);
            nov.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent data = new Intent();
                    data.putExtra("day_of_month", -1);
                    data.putExtra("month", Calendar.NOVEMBER);
                    data.putExtra("year", year);

                    setResult(1, data);
                    finish();
                }
            });
        } else {
            nov.setTextColor(getResources().getColor(android.R.color.darker_gray));
            nov.setClickable(false);
        }
        // December uses the same pattern as the other months, with Calendar.DECEMBER (11) as the
        // month value.
        Button dec = (Button) findViewById(R.id.btn_december);
        if (activeMonths!=null && Arrays.asList(activeMonths).contains(Calendar.DECEMBER)) {
            dec.setTextColor(getResources().getColor(R.color.accent));
            dec.setClickable(true);
            dec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent data = new Intent();
                    data.putExtra("day_of_month", -1);
                    // The caller receives the zero-based month, so December comes back as 11, not
                    // 12.
                    data.putExtra("month", Calendar.DECEMBER);
                    data.putExtra("year", year);

                    setResult(1, data);
                    finish();
                }
            });
        } else {
            dec.setTextColor(getResources().getColor(android.R.color.darker_gray));
            dec.setClickable(false);
        }
    }

    /**
     * Sets the header and toggle styles for month mode and queries the active days. It then blanks
     * the 6×7 grid and writes each day number into its row and column, colouring and wiring the
     * active days.
     */
    private void createMonthView() {
        // Labels indexed by the zero-based month field, e.g. month 0 gives "Jan" and month 11
        // gives "Dec".
        String[] months = new String[12];
        months[0] = "Jan";
        months[1] = "Feb";
        months[2] = "Mar";
        months[3] = "Apr";
        months[4] = "May";
        months[5] = "Jun";
        months[6] = "Jul";
        months[7] = "Aug";
        months[8] = "Sep";
        months[9] = "Oct";
        months[10] = "Nov";
        months[11] = "Dec";

        TextView header = (TextView) findViewById(R.id.header_calendar_view);
        // For month 2 and a year Y, the header reads "Mar Y".
        String headerText = months[month] + " " + String.valueOf(year);
        header.setText(headerText);

        TextView btnYear = (TextView) findViewById(R.id.btn_year);
        btnYear.setBackgroundColor(Color.TRANSPARENT);
        btnYear.setAlpha(0.7f);

        TextView btnMonth = (TextView) findViewById(R.id.btn_month);
        // Month is the active mode here, so the month button gets the active background and the
        // year button is dimmed to 0.7.
        btnMonth.setBackgroundResource(R.drawable.bg_button_active);
        btnMonth.setAlpha(1f);

        // Get list of days in current month that have active events in the database
        DatabaseHelper db = new DatabaseHelper(this);
        db.openReadableDatabase();
        // Elements are day-of-month numbers from 1 upward for the current year and month; null
        // leaves every day grey.
        Integer[] activeDays = db.getActiveDays(year, month, petIdArray);
        db.close();

        // The calendar is set to the 1st of the shown month. getActualMaximum gives 28 to 31 days,
        // including leap-year Februaries. DAY_OF_WEEK runs from 1 (SUNDAY) to 7 (SATURDAY) and
        // becomes the starting column, so column 1 is Sunday.
        Calendar cal = new GregorianCalendar(year, month, 1);
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int firstDayOfMonth = cal.get(Calendar.DAY_OF_WEEK);
        int dayOfWeek;

        // Clear the previous day numbers
        for (int i=1; i<=6; i++) {
            try {
                for (int j=1; j<=7; j++) {
                    // Ids follow the pattern month_view_rowR_colC with a literal "0" before each
                    // index, which works because rows run 1–6 and columns 1–7, all single digits.
                    String cellName = "month_view_row0" + i + "_col0" + j;
                    int id = getResources().getIdentifier(cellName, "id", getPackageName());
                    Button view = (Button) findViewById(id);
                    view.setText("");
                    view.setClickable(false);
                }
            } catch (Exception e) {
                break;
            }
        }

        // Create and manage the view per row and column for each day of the month
        int currentRow = 1;
        // Day 1 starts in the column of its weekday. E.g. with DAY_OF_WEEK 4 (Wednesday), day 1
        // goes in row 1 column 4, day 4 in column 7, and day 5 wraps to row 2 column 1. Six rows
        // always suffice: 31 days starting in column 7 fill 1 + 5 rows.
        int currentCell = firstDayOfMonth;
        for (int currentDay=1; currentDay<=daysInMonth; currentDay++) {
            String cellName = "month_view_row0" + currentRow + "_col0" + currentCell;
            int id = getResources().getIdentifier(cellName, "id", getPackageName());
            Button view = (Button) findViewById(id);
            view.setText(String.valueOf(currentDay));

            // Current day is active
            if (activeDays!=null && Arrays.asList(activeDays).contains(currentDay)) {
                // The loop counter cannot be captured by the anonymous listener, so a final copy
                // holds this cell's day; month and year are read from the fields at click time.
                final int d = currentDay;
                view.setTextColor(getResources().getColor(R.color.accent));
                view.setClickable(true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent data = new Intent();
                        // A specific day is returned together with the zero-based month and the
                        // year, so the caller can filter down to one date.
                        data.putExtra("day_of_month", d);
                        data.putExtra("month", month);
                        data.putExtra("year", year);

                        setResult(1, data);
                        finish();
                    }
                });
            // Current day is not active
            } else {
                // Days without events are grey and not clickable.
                view.setTextColor(getResources().getColor(android.R.color.darker_gray));
                view.setClickable(false);
            }

            // dayOfWeek is the column after the current one; past column 7 the position wraps to
            // column 1 of the next row, otherwise it moves one column right.
            dayOfWeek = currentCell+1;
            if (dayOfWeek>7) {
                currentCell = 1;
                currentRow++;
            } else currentCell++;
        }
    }
}
