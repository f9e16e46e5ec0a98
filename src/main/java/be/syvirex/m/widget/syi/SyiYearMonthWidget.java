/*
 * Lets the user pick a month and a year from two spinners and reports the choice to a listener as
 * a Calendar. Each spinner's adapter puts a hint entry at position 0, so position 0 means nothing
 * has been chosen. The year list runs downward from maxYear to minYear. Each selection change on
 * either spinner builds a date from both selections, or from the year alone when the month spinner
 * is hidden. It passes null while a needed part is still on the hint. setValue maps a Calendar
 * back to spinner positions, and changing either year bound installs a new year adapter.
 */
package be.syvirex.m.widget.syi;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import be.syvirex.m.R;

import java.util.Calendar;

public class SyiYearMonthWidget extends SyiWidget<Calendar> implements AdapterView.OnItemSelectedListener {

    public interface OnDateSelectedListener {
        void onDateSelectedListener(SyiYearMonthWidget widget, Calendar date);
    }

    private int minYear = 1900;
    /**
     * Fixed at the year in which the widget is constructed, unless setMaxYear changes it.
     */
    private int maxYear = getCurrentYear();

    private Spinner monthView;
    private Spinner yearView;
    private OnDateSelectedListener listener;
    private String monthHint;
    private String yearHint;

    public SyiYearMonthWidget(Context context) {
        super(context);
        // Children are inflated in the constructor so they exist when onFinishInflate looks them
        // up. The framework does not call onFinishInflate for a widget created in code.
        init();
        onFinishInflate();
    }

    public SyiYearMonthWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(11)
    public SyiYearMonthWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SyiYearMonthWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Passing this as the root attaches the layout's children directly inside this
        // FrameLayout, where onFinishInflate finds the spinners by id.
        inflate(getContext(), R.layout.widget_syi_year_month, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        yearView = (Spinner)findViewById(R.id.spinner_year);
        monthView = (Spinner) findViewById(R.id.spinner_month);
        monthView.setTag("spinner_month");
        yearView.setTag("spinner_year");
        monthView.setAdapter(new MonthsAdapter());
        yearView.setAdapter(new YearsAdapter(minYear, maxYear));
        monthView.setOnItemSelectedListener(this);
        yearView.setOnItemSelectedListener(this);

        requiredView.setVisibility(GONE);

        // With state saving off, the framework does not restore spinner positions after
        // recreation, so the selection has to be set again through setValue.
        setSaveEnabled(false);
        yearView.setSaveEnabled(false);
        monthView.setSaveEnabled(false);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    private int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    private class MonthsAdapter extends BaseAdapter {

        private final String[] months;

        public MonthsAdapter() {
            months = getResources().getStringArray(R.array.months);
        }

        @Override
        public int getCount() {
            // One extra position for the hint, which occupies position 0.
            return months.length + 1;
        }

        @Override
        public String getItem(int position) {
            // Position k above 0 shows months[k - 1], so a month's array index equals its position
            // minus one. This matches the zero-based Calendar.MONTH used in setValue and
            // getSelectedMonth.
            return position == 0 ? monthHint : String.valueOf(months[position - 1]);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TextView text = (TextView) LayoutInflater.from(getContext())
                    .inflate(R.layout.my_mp_spinner_item, parent, false);
            text.setText(getItem(position));
            if (position == 0) {
                text.setTextColor(getResources().getColor(R.color.secondary_text));
            } else {
                text.setTextColor(getResources().getColor(R.color.primary_text));
            }
            return text;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The hint position gets an empty plain View in the drop-down, so it shows no text and
            // only the real months are readable there.
            if (position == 0) {
                return new View(getContext());
            } else {
                final TextView text = (TextView) LayoutInflater.from(getContext())
                        .inflate(R.layout.my_mp_spinner_dropdown_item, parent, false);
                text.setText(getItem(position));
                return text;
            }
        }
    }

    private class YearsAdapter extends BaseAdapter {

        private final int minYear;
        private final int maxYear;

        private YearsAdapter(int minYear, int maxYear) {
            this.minYear = minYear;
            this.maxYear = maxYear;
        }

        @Override
        public int getCount() {
            // + 1 for the extra 'hint' view
            return maxYear - minYear + 1 + 1;
        }

        @Override
        public String getItem(int position) {
            // Position 1 is maxYear and each later position is one year earlier. With maxYear
            // 2010, position 3 gives 2008.
            return position == 0 ? yearHint : String.valueOf(maxYear - position + 1);
        }

        public int positionByYear(int year) {
            // Inverse of getItem: with maxYear 2010, year 2008 maps to position 3.
            return maxYear - year + 1;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TextView text = (TextView) LayoutInflater.from(getContext())
                    .inflate(R.layout.my_mp_spinner_item, parent, false);
            text.setText(getItem(position));
            if (position == 0) {
                text.setTextColor(getResources().getColor(R.color.secondary_text));
            } else {
                text.setTextColor(getResources().getColor(R.color.primary_text));
            }
            return text;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return new View(getContext());
            } else {
                final TextView text = (TextView) LayoutInflater.from(getContext())
                        .inflate(R.layout.my_mp_spinner_dropdown_item, parent, false);
                text.setText(getItem(position));
                return text;
            }
        }
    }

    public void setMinYear(int minYear) {
        this.minYear = minYear;
        // A new adapter is required because YearsAdapter holds its own final copy of the bounds.
        this.yearView.setAdapter(new YearsAdapter(minYear, maxYear));
    }

    public void setMaxYear(int maxYear) {
        this.maxYear = maxYear;
        this.yearView.setAdapter(new YearsAdapter(minYear, maxYear));
    }

    public void setMonthHint(String hint) {
        this.monthHint = hint;
    }

    public void setYearHint(String hint) {
        this.yearHint = hint;
    }

    public void setYearOnly(boolean yearOnly) {
        this.monthView.setVisibility(yearOnly ? GONE : VISIBLE);
    }

    @Override
    public void setValue(Calendar date) {
        if (date == null) {
            // A null date puts both spinners back on their hint entries.
            monthView.setSelection(0);
            yearView.setSelection(0);
        } else {
            int month = date.get(Calendar.MONTH);
            // Calendar.MONTH is zero-based, so adding one skips the hint: MONTH 0 selects position
            // 1.
            monthView.setSelection(month + 1);
            int year = date.get(Calendar.YEAR);
            // The cast holds because onFinishInflate and both bound setters only ever install a
            // YearsAdapter.
            YearsAdapter yearsAdapter = ((YearsAdapter)this.yearView.getAdapter());
            yearView.setSelection(yearsAdapter.positionByYear(year));
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // Month-spinner visibility, set through setYearOnly, decides whether the month takes
            // part in the reported date.
            if (monthView.getVisibility() == VISIBLE) {
                notifyYearMonthSelected();
            } else {
                notifyYearOnlySelected();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    private void notifyYearMonthSelected() {
        // Either helper returns -1 while its spinner sits on the hint, and then the listener
        // receives null.
        if (getSelectedMonth() < 0 || getSelectedYear() < 0) {
            listener.onDateSelectedListener(this, null);
        } else {
            final Calendar date = Calendar.getInstance();
            // The day is fixed at 15, and the time fields keep the values from getInstance. Month
            // position 3 with year 2008 gives set(2008, 2, 15), which is the 15th of March.
            date.set(getSelectedYear(), getSelectedMonth(), 15);
            listener.onDateSelectedListener(this, date);
        }
    }

    private void notifyYearOnlySelected() {
        if (getSelectedYear() < 0) {
            listener.onDateSelectedListener(this, null);
        } else {
            final Calendar date = Calendar.getInstance();
            // Only the year is replaced, so the month, day and time stay at the current moment's
            // values.
            date.set(Calendar.YEAR, getSelectedYear());
            listener.onDateSelectedListener(this, date);
        }
    }

    private int getSelectedMonth() {
        // Subtracting one maps the hint at position 0 to -1 and position k to Calendar month k -
        // 1.
        return monthView.getSelectedItemPosition() - 1;
    }

    private int getSelectedYear() {
        // Parses the displayed text back into a year, and returns -1 while the hint is selected.
        return yearView.getSelectedItemPosition() == 0 ? -1 : Integer.parseInt(yearView.getSelectedItem().toString());
    }
}
