// Stand-in for Baidu's trace client (the SDK is not served here, and it talks to Baidu's trace server).
// It gathers the device's GPS fixes on the main looper, uploads them every pack interval to STORE, an
// in-memory stand-in for the trace server shared by every client in the process, and answers the
// queries from there. Every callback is posted to the main looper; a null listener means the one
// given to setOnTraceListener.
package com.baidu.trace;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.trace.api.track.HistoryTrackRequest;
import com.baidu.trace.api.track.HistoryTrackResponse;
import com.baidu.trace.api.track.LatestPointRequest;
import com.baidu.trace.api.track.LatestPointResponse;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.api.track.TrackPoint;
import com.baidu.trace.model.BaseRequest;
import com.baidu.trace.model.LocationMode;
import com.baidu.trace.model.OnTraceListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class LBSTraceClient {
    /** The trace server's stand-in: uploaded points by "serviceId/entityName". */
    private static final Map<String, List<TrackPoint>> STORE = new HashMap<>();
    private static boolean agreePrivacy;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocationManager locationManager;
    /** Gathered points not yet uploaded, by the key they are uploaded under. */
    private final Map<String, List<TrackPoint>> pending = new HashMap<>();
    private OnTraceListener traceListener;
    private Trace trace;
    private int gatherInterval = 5;
    private int packInterval = 30;
    private boolean started;
    private boolean gathering;
    private Location lastFix;

    private final Runnable gatherTask = new Runnable() {
        @Override
        public void run() {
            Location fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (fix != null && !fix.equals(lastFix)) {
                lastFix = fix;
                pending.computeIfAbsent(key(trace.getServiceId(), trace.getEntityName()), k -> new ArrayList<>())
                        .add(new TrackPoint(fix));
            }
            handler.postDelayed(this, gatherInterval * 1000L);
        }
    };

    private final Runnable packTask = new Runnable() {
        @Override
        public void run() {
            int dataNum = 0;
            for (Map.Entry<String, List<TrackPoint>> points : pending.entrySet()) {
                STORE.computeIfAbsent(points.getKey(), k -> new ArrayList<>()).addAll(points.getValue());
                dataNum += points.getValue().size();
            }
            pending.clear();
            int uploaded = dataNum;
            answer(null, l -> l.onTraceDataUploadCallBack(0, "上传成功", uploaded, 0));
            handler.postDelayed(this, packInterval * 1000L);
        }
    };

    public LBSTraceClient(Context context) {
        if (!agreePrivacy) {
            throw new IllegalStateException("隐私政策未同意");
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static void setAgreePrivacy(Context context, boolean agree) {
        agreePrivacy = agree;
    }

    /** The stand-in always takes the GPS provider's fixes. */
    public void setLocationMode(LocationMode mode) {
    }

    public void setInterval(int gatherInterval, int packInterval) {
        this.gatherInterval = gatherInterval;
        this.packInterval = packInterval;
    }

    public void setOnTraceListener(OnTraceListener listener) {
        traceListener = listener;
    }

    public void startTrace(Trace trace, OnTraceListener listener) {
        this.trace = trace;
        boolean valid = trace.getServiceId() > 0 && trace.getEntityName() != null && !trace.getEntityName().isEmpty();
        started = valid;
        answer(listener, l -> l.onStartTraceCallback(valid ? 0 : 10001, valid ? "服务开启成功" : "serviceId或entityName无效"));
    }

    public void startGather(OnTraceListener listener) {
        int status = !started ? 12002 : gathering ? 12003 : 0;
        if (status == 0) {
            gathering = true;
            handler.postDelayed(gatherTask, gatherInterval * 1000L);
            handler.postDelayed(packTask, packInterval * 1000L);
        }
        answer(listener, l -> l.onStartGatherCallback(status, status == 12002 ? "服务未开启" : "采集已开启"));
    }

    public void stopGather(OnTraceListener listener) {
        int status = gathering ? 0 : 13003;
        stopTasks();
        answer(listener, l -> l.onStopGatherCallback(status, status == 0 ? "采集已停止" : "未开启采集"));
    }

    public void stopTrace(Trace trace, OnTraceListener listener) {
        int status = started ? 0 : 11002;
        stopTasks();
        started = false;
        answer(listener, l -> l.onStopTraceCallback(status, status == 0 ? "服务已停止" : "服务未开启"));
    }

    /** Drops the gathered points not yet uploaded. */
    public void clear() {
        pending.clear();
    }

    public void queryHistoryTrack(HistoryTrackRequest request, OnTrackListener listener) {
        List<TrackPoint> stored = STORE.get(key(request));
        HistoryTrackResponse response;
        if (stored == null) {
            response = new HistoryTrackResponse(14001, "该实体没有轨迹点", null, 0);
        } else {
            List<TrackPoint> points = new ArrayList<>();
            for (TrackPoint point : stored) {
                if (point.getLocTime() >= request.getStartTime() && point.getLocTime() <= request.getEndTime()) {
                    points.add(point);
                }
            }
            points.sort(Comparator.comparingLong(TrackPoint::getLocTime));
            double distance = 0;
            float[] metres = new float[1];
            for (int i = 1; i < points.size(); i++) {
                Location from = points.get(i - 1).getLocation();
                Location to = points.get(i).getLocation();
                // Distance here is the sum of straight-line WGS84 gaps between consecutive raw
                // fixes in time order, with no denoising or road binding, so it is not the figure
                // the real trace service gives when a processed query is asked for.
                Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), metres);
                distance += metres[0];
            }
            response = new HistoryTrackResponse(0, "成功", points, distance);
        }
        handler.post(() -> listener.onHistoryTrackCallback(response));
    }

    public void queryLatestPoint(LatestPointRequest request, OnTrackListener listener) {
        List<TrackPoint> stored = STORE.get(key(request));
        LatestPointResponse response = stored == null
                ? new LatestPointResponse(14001, "该实体没有轨迹点", null)
                : new LatestPointResponse(0, "成功", stored.stream().max(Comparator.comparingLong(TrackPoint::getLocTime)).get());
        handler.post(() -> listener.onLatestPointCallback(response));
    }

    private void stopTasks() {
        gathering = false;
        handler.removeCallbacks(gatherTask);
        handler.removeCallbacks(packTask);
    }

    private void answer(OnTraceListener listener, Consumer<OnTraceListener> callback) {
        OnTraceListener target = listener != null ? listener : traceListener;
        handler.post(() -> callback.accept(target));
    }

    private static String key(BaseRequest request) {
        return key(request.getServiceId(), request.getEntityName());
    }

    private static String key(long serviceId, String entityName) {
        return serviceId + "/" + entityName;
    }
}
