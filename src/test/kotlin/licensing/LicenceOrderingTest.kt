/*
 * Fixes the order each licence comparator produces on four licences that each differ in one
 * property. There is a trial, a flagged licence with two limits of 1, a paid licence with one
 * limit of 5, and a licence with three products. Inputs are shuffled per case, so each expected
 * list shows what that comparator, or its fallback, decides.
 */
package licensing

import com.jetbrains.ls.floating.license.FlaggedComparator
import com.jetbrains.ls.floating.licensing.BooleanFlagComparator
import com.jetbrains.ls.floating.licensing.ChainedComparator
import com.jetbrains.ls.floating.licensing.MapValueFallbackComparator
import com.jetbrains.ls.floating.licensing.RankComparator
import com.jetbrains.ls.floating.licensing.SizeComparator
import com.jetbrains.ls.floating.state.License
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LicenceOrderingTest {
    /**
     * Product keys are the code plus an index, so products = 3 gives wide1, wide2 and wide3. The
     * limits pairs are passed on as given.
     */
    private fun licence(code: String, trial: Boolean = false, flagged: Boolean = false, limits: Map<String, Pair<Int, Int>> = emptyMap(), products: Int = 1) =
        License(code, code, (1..products).associate { "$code$it" to null }, null, isTrial = trial, flagged = flagged, limits = limits)

    @Test
    fun `comparators order licences as their flags, sizes and limits say`() {
        val paid = licence("paid", limits = mapOf("ZQA" to (5 to 0)))
        val trial = licence("trial", trial = true)
        val flagged = licence("flagged", flagged = true, limits = mapOf("ZQA" to (1 to 0), "ZQB" to (1 to 0)))
        val wide = licence("wide", products = 3)

        // The trial moves to the end while the others keep their input order, which sortedWith
        // preserves for ties.
        assertEquals(listOf(paid, flagged, wide, trial), listOf(trial, paid, flagged, wide).sortedWith(BooleanFlagComparator()))
        // Only the flagged licence moves to the end, and the rest keep their input order.
        assertEquals(listOf(paid, trial, wide, flagged), listOf(flagged, paid, trial, wide).sortedWith(FlaggedComparator()))
        val byTrial = compareBy<License> { it.isTrial }
        val bySize = SizeComparator(byTrial)
        // The licence with three products sorts first, and the trial goes last through the byTrial
        // fallback. Paid comes before flagged although flagged precedes it in the input, so that
        // pair is ordered by the comparator and not by stability.
        assertEquals(listOf(wide, paid, flagged, trial), listOf(trial, flagged, paid, wide).sortedWith(bySize))
        val byLimit = MapValueFallbackComparator(byTrial, "ZQA")
        // Licences that have a ZQA limit come first, the smaller one first (1 before 5). The two
        // without one fall back to byTrial, non-trial before trial.
        assertEquals(listOf(flagged, paid, wide, trial), listOf(wide, trial, paid, flagged).sortedWith(byLimit))
        // The reversed byTrial puts the trial first, then codes sort alphabetically: flagged,
        // paid, wide.
        assertEquals(listOf(trial, flagged, paid, wide), listOf(wide, paid, flagged, trial).sortedWith(ChainedComparator(byTrial.reversed(), compareBy { it.code })))
        assertEquals(listOf(wide, paid), listOf(paid, wide).sortedWith(RankComparator()))
    }
}
