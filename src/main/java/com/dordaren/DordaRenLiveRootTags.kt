/*
 * Tests each candidate tag once, so repeated calls only test candidates between the last scan and
 * a raised ceiling.
 */
package com.dordaren

/**
 * The live root tags among the candidates 1, 11, 21 ... below a ceiling. Candidates already
 * scanned are not scanned again until [rescanAll].
 */
internal class DordaRenLiveRootTags {
    private var nextCandidate = FIRST_TAG
    private val live = sortedSetOf<Int>()

    @Synchronized
    fun liveTags(
        ceiling: Int,
        isLive: (Int) -> Boolean,
    ): List<Int> {
        // Example: ceiling 35 tests 1, 11, 21 and 31 and leaves nextCandidate at 41; a tag once
        // found live stays listed until rescanAll.
        while (nextCandidate < ceiling) {
            if (isLive(nextCandidate)) live += nextCandidate
            nextCandidate += TAG_STEP
        }
        return live.toList()
    }

    @Synchronized
    fun rescanAll() {
        nextCandidate = FIRST_TAG
        live.clear()
    }

    private companion object {
        const val FIRST_TAG = 1
        const val TAG_STEP = 10
    }
}
