/*
 * Supplies the fixed step lists offered by the price, year and mileage range widgets, and checks a
 * selection against a list's end points. Price and mileage steps use private `Value` subclasses
 * whose `toString` formats the number with '.' as the grouping separator, adding a euro sign or a
 * "km" suffix. Year steps are plain `RefinementRangeWidget.Value`s. The end-point checks rely on
 * `Value.equals` to match the selected value with the first or last step.
 */
package be.syvirex.m.activities.cars;

import be.syvirex.m.widget.RefinementRangeWidget;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class RangeRefinementHelper {
    /**
     * The list has 27 ascending steps: 0 and 500, ten steps from 1000 to 10000 in thousands, then
     * fifteen wider steps from 12500 to 10000000.
     */
    public List<RefinementRangeWidget.Value> buildPriceValues() {
        ArrayList<RefinementRangeWidget.Value> result = new ArrayList<>();
        result.add(new PriceValue(0));
        result.add(new PriceValue(500));
        for (int i = 1000; i <= 10000; i += 1000) {
            result.add(new PriceValue(i));
        }
        result.add(new PriceValue(12500));
        result.add(new PriceValue(15000));
        result.add(new PriceValue(17500));
        result.add(new PriceValue(20000));
        result.add(new PriceValue(25000));
        result.add(new PriceValue(30000));
        result.add(new PriceValue(40000));
        result.add(new PriceValue(50000));
        result.add(new PriceValue(75000));
        result.add(new PriceValue(100000));
        result.add(new PriceValue(150000));
        result.add(new PriceValue(250000));
        result.add(new PriceValue(500000));
        result.add(new PriceValue(1000000));
        result.add(new PriceValue(10000000));
        return result;
    }

    /**
     * Nine fixed years from 1900 to 1995 are followed by every year from 2000 up to the current
     * year inclusive, so the list grows by one each calendar year.
     */
    public List<RefinementRangeWidget.Value> buildYearValues() {
        ArrayList<RefinementRangeWidget.Value> result = new ArrayList<>();
        result.add(new RefinementRangeWidget.Value(1900));
        result.add(new RefinementRangeWidget.Value(1910));
        result.add(new RefinementRangeWidget.Value(1950));
        result.add(new RefinementRangeWidget.Value(1970));
        result.add(new RefinementRangeWidget.Value(1975));
        result.add(new RefinementRangeWidget.Value(1980));
        result.add(new RefinementRangeWidget.Value(1985));
        result.add(new RefinementRangeWidget.Value(1990));
        result.add(new RefinementRangeWidget.Value(1995));
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        for (int i = 2000; i <= year; i++) {
            result.add(new RefinementRangeWidget.Value(i));
        }
        return result;
    }

    /**
     * Each loop adds the previous `runningIndex` and only then moves it to `i`, so the values
     * added lag one step behind the loop variable. Tracing it gives 0, then 20000 to 90000 in
     * steps of 10000, then 100000 to 180000 in steps of 20000 (runningIndex ends at 200000), then
     * 200000, 250000, 300000 and `Integer.MAX_VALUE` as the top step.
     */
    public List<RefinementRangeWidget.Value> buildMileageValues() {
        ArrayList<RefinementRangeWidget.Value> result = new ArrayList<>();
        int runningIndex = 20000;
        result.add(new MileageValue(0));
        for (int i = 30000; i < 100000; i+=10000) {
            result.add(new MileageValue(runningIndex));
            runningIndex = i;
        }
        for (int i = 100000; i <= 200000; i+=20000) {
            result.add(new MileageValue(runningIndex));
            runningIndex = i;
        }
        result.add(new MileageValue(200000));
        result.add(new MileageValue(250000));
        result.add(new MileageValue(300000));
        result.add(new MileageValue(Integer.MAX_VALUE));
        return result;
    }

    /**
     * This returns false for an empty array; otherwise the result is decided by the first step's
     * `equals`.
     */
    public boolean isMinValueSelected(RefinementRangeWidget.Value[] values, @Nullable RefinementRangeWidget.Value selectedMinValue) {
        return values.length >= 1 && values[0].equals(selectedMinValue);
    }

    public boolean isMaxValueSelected(RefinementRangeWidget.Value[] values, @Nullable RefinementRangeWidget.Value selectedMaxValue) {
        return values.length >= 1 && values[values.length - 1].equals(selectedMaxValue);
    }

    /**
     * This is true only when the selected minimum equals the first step and the selected maximum
     * equals the last step.
     */
    public boolean isWholeRangeSelected(RefinementRangeWidget.Value[] values,
                                        @Nullable RefinementRangeWidget.Value selectedMinValue,
                                        @Nullable RefinementRangeWidget.Value selectedMaxValue) {
        return isMinValueSelected(values, selectedMinValue) && isMaxValueSelected(values, selectedMaxValue);
    }

    private static class PriceValue extends RefinementRangeWidget.Value {
        /**
         * The format is shared by all instances and built once. With '.' as the grouping
         * separator, a value of 12500 formats as "€ 12.500".
         */
        private static final DecimalFormat FORMAT;

        static {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setGroupingSeparator('.');
            FORMAT = new DecimalFormat("\u20ac ###,###", symbols);
        }

        public PriceValue(int value) {
            super(value);
        }

        @Override
        public String toString() {
            return FORMAT.format(value);
        }
    }

    private static class MileageValue extends RefinementRangeWidget.Value {
        /**
         * This uses the same separator as the price format, so 150000 formats as "150.000 km".
         */
        private static final DecimalFormat FORMAT;

        static {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setGroupingSeparator('.');
            FORMAT = new DecimalFormat("###,### km", symbols);
        }

        public MileageValue(int value) {
            super(value);
        }

        @Override
        public String toString() {
            return FORMAT.format(value);
        }
    }
}
