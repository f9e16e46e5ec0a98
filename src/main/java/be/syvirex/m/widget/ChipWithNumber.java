/*
 * A chip that shows a label and a number, built from the chip_with_number layout inflated into
 * itself. The inner views are found only in onFinishInflate, so setText and setNumber need that to
 * have run first; the constructors do no setup. The number field mirrors what the number view
 * shows, while getText reads the label back from its view.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import be.syvirex.m.R;

@SuppressWarnings("unused")
public class ChipWithNumber extends FrameLayout {

    private TextView numberView;
    private TextView textView;

    private int number = 0;

    public ChipWithNumber(@NonNull Context context) {
        super(context);
    }

    public ChipWithNumber(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ChipWithNumber(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ChipWithNumber(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout's children are added only when this runs, after the chip's own XML content
        // has been inflated.
        inflate(getContext(), R.layout.chip_with_number, this);
        this.numberView = (TextView) findViewById(R.id.number);
        this.textView = (TextView) findViewById(R.id.text);
        // Starts every chip at 0, so the field and the shown number agree from the beginning.
        setNumber(0);
    }

    /**
     * @param text: id of the string resource
     */
    public void setText(int text) {
        // Takes a string resource id, not literal text.
        textView.setText(text);
    }

    public void setNumber(int number) {
        this.number = number;
        numberView.setText(String.valueOf(number));
    }

    public int getNumber() {
        return number;
    }

    public String getText() {
        return this.textView.getText().toString();
    }
}
