package uz.family.parentapp.map

import uz.family.parentapp.common.LatLng

/** Локатор/тарих экрани UI ҳолати. */
data class LocationMapUiState(
    val isLoading: Boolean = true,
    val latestLocation: LatLng? = null,
    val latestAccuracy: Double? = null,
    val latestCapturedAt: String? = null,
    val mode: HistoryMode = HistoryMode.Live,
    val historyPoints: List<TimedLocationPoint> = emptyList(),
    val stops: List<LocationStop> = emptyList(),
    /** Мавжуд саналар. */
    val availableDates: List<String> = emptyList(),
    /** Танланган тарих нуқтаси. */
    val selectedPoint: TimedLocationPoint? = null,
    val selectedPointStop: LocationStop? = null,
    val errorMessage: String? = null,
    val hasAnyData: Boolean = false
)
