/*
 * These tests check TaxAmounts.toGross, which turns an after-fee amount back into the gross before
 * a percentage fee.
 */
package com.cybetra.bbiyakmc.tax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TaxAmountsTest {

    @Test
    void toGrossRoundsHalfUpAndLeavesOutOfRangeFeesAlone() {
        assertEquals(1000, TaxAmounts.toGross(950, 5));
        // 1000 / 0.95 = 1052.63, rounded half up to 1053; likewise 700 / 0.01 = 70000.
        assertEquals(1053, TaxAmounts.toGross(1000, 5));
        assertEquals(2, TaxAmounts.toGross(1, 50));
        assertEquals(0, TaxAmounts.toGross(0, 5));
        assertEquals(0, TaxAmounts.toGross(-10, 5));
        // Fees of 0, 100 or below 0 return the amount unchanged.
        assertEquals(700, TaxAmounts.toGross(700, 0));
        assertEquals(700, TaxAmounts.toGross(700, 100));
        assertEquals(700, TaxAmounts.toGross(700, -5));
        assertEquals(70000, TaxAmounts.toGross(700, 99));
    }
}
