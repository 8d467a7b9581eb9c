package com.example.sadas.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.example.sadas.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rotating hot words of a search bar: shows one word at a time and moves to the next every
 * switchInt ms while flipping. Java, so callers may read both currentText and getCurrentText().
 */
public class SearchTextSwitcher extends TextSwitcher {
    private final List<String> words = new ArrayList<>();
    private int index;
    private long switchInt = 4000;
    private boolean flipping;
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            index = (index + 1) % words.size();
            setText(words.get(index));
            postDelayed(this, switchInt);
        }
    };

    public SearchTextSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFactory(() -> {
            TextView tv = new SadaTextView(context);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tv.setTextColor(ContextCompat.getColor(context, R.color.text_color_thirteen));
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setSingleLine();
            return tv;
        });
    }

    /** The words, blank ones left out; the first is shown at once. */
    public void setTextSwitcherData(List<String> list) {
        words.clear();
        for (String s : list) if (!s.trim().isEmpty()) words.add(s);
        index = 0;
        setCurrentText(words.isEmpty() ? "" : words.get(0));
        if (flipping) startFlipping();
    }

    public void setSwitchInt(long ms) {
        switchInt = ms;
    }

    /** Shows [hint] in place of the words. */
    public void setHint(String hint) {
        words.clear();
        setCurrentText(hint);
    }

    /** The word shown now, or "" when there is none. */
    public String getCurrentText() {
        return words.isEmpty() ? "" : words.get(index);
    }

    public void setOnTextClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void startFlipping() {
        flipping = true;
        removeCallbacks(next);
        if (words.size() > 1) postDelayed(next, switchInt);
    }

    public void stopFlipping() {
        flipping = false;
        removeCallbacks(next);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(next);
    }
}
