/*
 * Animates map markers and point lists by reposting a Runnable to a Handler every 16 ms until the
 * elapsed time reaches the duration. animateMarker slides a marker from its current position to a
 * target with deceleration, can extend a polyline along the way, and ends by snapping to the
 * target and starting a pulse. interpolateLatLng produces the same kind of decelerating points but
 * only hands them to a callback. rotateMarker turns a marker linearly over a fixed 1555 ms and can
 * move its info window anchor with it.
 */
package com.dranetec.lib.internal.consumer.view;

import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.dranetec.lib.DraneTecMapFragment;
import com.dranetec.lib.internal.common.util.HTTextUtils;
import com.dranetec.lib.internal.common.util.Utils;
import com.dranetec.lib.internal.consumer.models.ActionListUpdateCallback;

import java.lang.ref.WeakReference;
import java.util.List;

public class MarkerAnimation {
  /**
   * Shared by every animation in this class.
   */
  private static LatLngInterpolator latLngInterpolator = new LatLngInterpolator();

  public static void animateMarker(final DraneTecMapFragment draneTecMapFragment,
                                   @NonNull final Handler handler, final String userID, final Marker marker,
                                   final Polyline polyline, final List<LatLng> latLngList,
                                   final LatLng finalPosition, final float durationInMs) {
    // Read once, so later moves of the marker do not change where this animation starts.
    final LatLng startPosition = marker.getPosition();

    final long start = SystemClock.uptimeMillis();

    final Interpolator interpolator = new DecelerateInterpolator();

    handler.post(new Runnable() {
      long elapsed;
      float t;
      float v;

      @Override
      public void run() {
        elapsed = SystemClock.uptimeMillis() - start;
        // t is not clamped, so the last frame has t at or above 1; the final branch therefore sets
        // finalPosition explicitly.
        t = elapsed / durationInMs;
        v = interpolator.getInterpolation(t);

        LatLng latLng = latLngInterpolator.interpolate(v, startPosition, finalPosition);
        marker.setPosition(latLng);
        // Only the full overload can take this branch: the short one passes null for the polyline,
        // fragment and list, so it only moves the marker.
        if(polyline != null) {
          draneTecMapFragment.updateCurrentLatLngList(latLng);
          latLngList.add(latLng);
          polyline.setPoints(latLngList);
        }
        // Repeat till progress is complete.
        if (t < 1) {
          // 16 ms is roughly one frame at 60 frames per second.
          handler.postDelayed(this, 16);
        } else {
          marker.setPosition(finalPosition);
          // The pulse starts only when a user ID is given; its flag is true when the start and
          // final positions differ.
          if (!HTTextUtils.isEmpty(userID)) {
            draneTecMapFragment.addMarkerPulse(latLng, userID);
            draneTecMapFragment.startPulse(!Utils.isLatLngEqual(startPosition, finalPosition), userID);
          }
        }
      }
    });

  }

  public static void animateMarker(Marker marker, LatLng latLng) {
    // Uses a new Handler on the calling thread's Looper and a 50 ms duration.
    animateMarker(null, new Handler(), null, marker, null, null, latLng, 50);
  }

  public static void interpolateLatLng(final Handler handler, final String actionID, final LatLng
      fromPosition, final LatLng toPosition, final List<LatLng> latLngList, final float durationInMs, final WeakReference<ActionListUpdateCallback> callbackWeakReference) {
    final long start = SystemClock.uptimeMillis();
    final Interpolator interpolator = new DecelerateInterpolator();

    // A one-element array lets the anonymous Runnable carry the previous point from frame to
    // frame, since captured locals must be final.
    final LatLng[] prevLatLng = {fromPosition};
    handler.post(new Runnable() {
      long elapsed;
      float t;
      float v;

      @Override
      public void run() {
        elapsed = SystemClock.uptimeMillis() - start;
        t = elapsed / durationInMs;
        v = interpolator.getInterpolation(t);

        LatLng latLng = latLngInterpolator.interpolate(v, fromPosition, toPosition);
        latLngList.add(latLng);

        // The weak reference does not keep the callback alive; once it is cleared, points are
        // still appended but nobody is notified.
        ActionListUpdateCallback callback = callbackWeakReference != null ? callbackWeakReference.get() : null;
        if(callback != null) {
          callback.onLocationUpdated(actionID, prevLatLng[0], latLng, latLngList);
        }

        prevLatLng[0] = latLng;

        if(t < 1) {
          handler.postDelayed(this, 16);
        }
      }
    });
  }

  public static void rotateMarker(final Marker marker, final float toRotation,
                                  final boolean enableLiveLocationSharing) {
    final Handler handler = new Handler();
    final long start = SystemClock.uptimeMillis();
    final float startRotation = marker.getRotation();
    final long duration = 1555;

    final Interpolator interpolator = new LinearInterpolator();

    handler.post(new Runnable() {
      @Override
      public void run() {
        long elapsed = SystemClock.uptimeMillis() - start;
        // Here t is clamped to 1, so the last frame lands exactly on toRotation.
        float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed / duration));

        // Linear blend: from 0 toward 90, t = 0.5 gives 45.
        float rot = t * toRotation + (1 - t) * startRotation;
        // A blended angle below -180 is halved, so -200 becomes -100; other angles pass through
        // unchanged.
        float bearing = -rot > 180 ? rot / 2 : rot;
        marker.setRotation(bearing);

        if(enableLiveLocationSharing) {
          // The anchor moves on a circle of radius 0.5 around the marker centre, following its
          // rotation: 0 degrees gives (0.5, 0), the top centre; 90 degrees gives (0, 0.5), the
          // left middle.
          float anchorX = (float) (0.5 + 0.5 * Math.sin(-marker.getRotation() * Math.PI / 180));
          float anchorY = (float) (0.5 - 0.5 * Math.cos( -marker.getRotation() * Math.PI / 180));
          marker.setInfoWindowAnchor(anchorX,anchorY);

        }

        if (t < 1.0) {
          // Post again 16ms later.
          handler.postDelayed(this, 16);
        }
      }
    });
  }
}
