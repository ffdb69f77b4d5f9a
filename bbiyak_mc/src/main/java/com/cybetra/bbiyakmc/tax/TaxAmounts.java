package com.cybetra.bbiyakmc.tax;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Net-to-gross conversion for bank fees: computes the gross amount whose
 * fee-reduced value is the given net amount.
 */
@Environment(EnvType.CLIENT)
final class TaxAmounts {
    private TaxAmounts() {}

    /** Gross for {@code net} using the configured {@code bankFeePercent}, rounded half up. */
    static long toGross(long net) {
        return toGross(net, TaxConfig.get().bankFeePercent);
    }

    static long toGross(long net, int feePercent) {
        if (net <= 0) return 0;
        long keep = 100L - feePercent;
        // A fee of 0, of 100 or more, or a negative fee returns net unchanged.
        if (keep <= 0 || keep >= 100L) return net;
        // net*100/keep rounded half up; net 950 at 5% gives 190095 / 190 = 1000.
        return (net * 200L + keep) / (keep * 2L);
    }

    /** Comma-formatted gross amount. */
    static String grossText(long net) {
        return comma(toGross(net));
    }

    static String comma(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }
}
