package uz.family.parentapp.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import uz.family.parentapp.common.LatLng

/**
 * osmdroid map. [center] and [zoom] apply when the map is created; a non-null [centerTo] moves
 * it. Overlays are rebuilt on every update; the tap overlay is added last so it sees taps first.
 */
@Composable
fun OsmMapView(
    center: LatLng,
    modifier: Modifier = Modifier,
    zoom: Double = 15.0,
    centerTo: LatLng? = null,
    singleMarkers: List<MapMarker> = emptyList(),
    polylinePoints: List<LatLng> = emptyList(),
    circles: List<MapCircle> = emptyList(),
    onMapTap: (LatLng) -> Unit = {},
) {
    // The tap overlay calls the newest onMapTap through this holder, even when the caller passes a
    // new lambda.
    val currentOnMapTap by rememberUpdatedState(onMapTap)
    AndroidView(
        modifier = modifier.testTag("map"),
        factory = { context ->
            Configuration.getInstance().userAgentValue = context.packageName
            MapView(context).apply {
                setMultiTouchControls(true)
                // zoom and center apply only here, at creation. Later changes to them do not move
                // the map; centerTo does.
                controller.setZoom(zoom)
                controller.setCenter(center.toGeoPoint())
            }
        },
        update = { map ->
            map.overlays.clear()
            circles.forEach { circle ->
                map.overlays.add(Polygon(map).apply {
                    // The circle is drawn as a polygon of points around the centre, with the
                    // radius in metres.
                    setPoints(Polygon.pointsAsCircle(circle.center.toGeoPoint(), circle.radiusMeters))
                    fillPaint.color = circle.fillColor
                    outlinePaint.color = circle.strokeColor
                })
            }
            if (polylinePoints.isNotEmpty()) {
                // An empty list adds no polyline.
                map.overlays.add(Polyline(map).apply { setPoints(polylinePoints.map { it.toGeoPoint() }) })
            }
            singleMarkers.forEach { marker ->
                map.overlays.add(Marker(map).apply {
                    position = marker.position.toGeoPoint()
                    title = marker.title
                    snippet = marker.snippet
                    // A bottom-centre anchor puts the tip of the pin on the position.
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                })
            }
            map.overlays.add(MapEventsOverlay(object : MapEventsReceiver {
                // Returning true consumes the tap, so the overlays beneath it never see it.
                override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                    currentOnMapTap(LatLng(p.latitude, p.longitude))
                    return true
                }

                // Long presses are not handled and pass on to the other overlays.
                override fun longPressHelper(p: GeoPoint): Boolean = false
            }))
            centerTo?.let { map.controller.animateTo(it.toGeoPoint()) }
            map.invalidate()
        },
        onRelease = { it.onDetach() },
    )
}

private fun LatLng.toGeoPoint() = GeoPoint(latitude, longitude)
