package co.evmetec.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * Formatting shared by the screens.
 */
public class HOFormatter {

    /**
     * Formats a price given in minor units in the default locale, with the symbol of the ISO 4217
     * currency code. E.g. 590 and "ILS" give "₪5.90" in an English locale. A null code keeps the
     * locale's currency.
     */
    public static String priceFormat(long priceCents, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        if (currencyCode != null) {
            Currency currency = Currency.getInstance(currencyCode);
            format.setCurrency(currency);
            int digits = Math.max(currency.getDefaultFractionDigits(), 0);
            format.setMinimumFractionDigits(digits);
            format.setMaximumFractionDigits(digits);
        }
        int scale = Math.max(format.getMaximumFractionDigits(), 0);
        return format.format(BigDecimal.valueOf(priceCents, scale).setScale(scale, RoundingMode.HALF_UP));
    }
}
