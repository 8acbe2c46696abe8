package uz.family.parentapp.map

/** Картадаги тарих ишлов турини бошқаради. */
sealed class HistoryMode {
    /** Жонли режим. */
    data object Live : HistoryMode()

    /**
     * Танланган кун тарихи.
     * @param date сана.
     */
    data class Day(val date: String) : HistoryMode()
}
