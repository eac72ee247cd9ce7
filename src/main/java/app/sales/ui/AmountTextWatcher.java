/*
 * Reformats an amount field after each edit. It strips commas and whitespace, groups the digits
 * before the first decimal point by thousands with US symbols, and keeps the point and everything
 * after it unchanged. It writes the result back only when it differs from what was typed. The
 * formatting flag makes the callback that its own setText triggers return at once.
 */
package app.sales.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Groups the whole part of a typed amount by thousands ("1234567.5" shows as "1,234,567.5");
 * MainActivity.parseAmount reads it back by dropping the commas.
 */
public class AmountTextWatcher implements TextWatcher {

    private final EditText editText;
    /**
     * True only while afterTextChanged writes its own result back, so the nested callback from
     * setText leaves the text alone.
     */
    private boolean formatting = false;

    public AmountTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        String typed = s.toString();
        // Earlier grouping commas are dropped before regrouping, so an edit such as "1,2345"
        // becomes "12345" and then shows as "12,345".
        String clean = typed.replace(",", "").replaceAll("\\s+", "");
        if (clean.isEmpty()) {
            return;
        }
        int point = clean.indexOf('.');
        String whole = point < 0 ? clean : clean.substring(0, point);
        // the decimal point and what follows it stay as typed
        String fraction = point < 0 ? "" : clean.substring(point);
        String formatted;
        try {
            // An empty whole part, as in ".5", becomes "0" and gives "0.5". A whole part that
            // BigDecimal cannot parse, such as one with letters, throws NumberFormatException,
            // which leaves the text as typed.
            formatted = (whole.isEmpty() ? "0" : new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US))
                    .format(new BigDecimal(whole))) + fraction;
        } catch (NumberFormatException e) {
            return;
        }
        // Equal text is left untouched, so the cursor stays where the user put it; after a rewrite
        // the cursor goes to the end.
        if (!formatted.equals(typed)) {
            formatting = true;
            editText.setText(formatted);
            editText.setSelection(formatted.length());
            formatting = false;
        }
    }
}
