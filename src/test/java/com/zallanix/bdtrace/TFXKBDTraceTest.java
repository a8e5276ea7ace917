/*
 * Robolectric tests drive TFXKBDTrace through its page-facing methods and collect answers through
 * a callback into a list. Answers are posted to the main looper, so each call is followed by
 * answer(), which idles the looper and reads the newest entry. Fixes go in through Robolectric's
 * LocationManager shadow. Time passes only when a test idles the looper for some seconds, and that
 * is what lets scheduled gathering and uploading run. Most tests call init() before startTrace.
 */
package com.zallanix.bdtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

@RunWith(RobolectricTestRunner.class)
public class TFXKBDTraceTest {
    /**
     * A time in seconds: fix() turns it into milliseconds for Location.setTime, while
     * queryHistoryTrack and locTime work in seconds, so T0 + 1 is one second later.
     */
    private static final long T0 = 1700000000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final TFXKBDTrace module = new TFXKBDTrace();
    private final List<JSONObject> answers = new ArrayList<>();
    private final UniJSCallback callback = data -> answers.add((JSONObject) data);
    /** Each test has an entity of its own, since the trace store outlives a test. */
    private String entity;

    @Before
    public void setUp() {
        module.mUniSDKInstance = new UniSDKInstance(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        entity = "entity-" + System.nanoTime();
    }

    /** Idles the main looper so that posted callbacks arrive, and returns the newest answer. */
    private JSONObject answer() {
        // idle() runs only tasks that are already due, not those posted with a delay, so it
        // delivers answers without moving the clock; if no answer has come yet, get(-1) throws
        // IndexOutOfBoundsException.
        shadowOf(Looper.getMainLooper()).idle();
        return answers.get(answers.size() - 1);
    }

    private JSONObject options(Object serviceId, String ak) {
        JSONObject options = new JSONObject();
        options.put("serviceId", serviceId);
        options.put("ak", ak);
        return options;
    }

    private void init() {
        module.initTraceService(options(240001, "ak"), callback);
        assertEquals("init: " + answer(), true, answer().get("status"));
    }

    private JSONObject start(String entityName) {
        // gatherAndUpload's fix each second and its three-second wait are timed to the 1 and 3
        // passed here.
        module.startTrace(entityName, 1, 3, callback);
        return answer();
    }

    private void fix(double lat, double lng, long seconds) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(seconds * 1000);
        fix.setSpeed(2.5f);
        fix.setBearing(90);
        // Robolectric's LocationManager shadow delivers this fix and keeps it as the GPS
        // provider's last known location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Gathers a fix a second at the given longitudes, then lets one pack interval pass to upload them. */
    private void gatherAndUpload(double... longitudes) {
        assertEquals(true, start(entity).get("status"));
        for (int i = 0; i < longitudes.length; i++) {
            fix(30.0, longitudes[i], T0 + i);
            waitSeconds(1);
        }
        // Counting from start at 0 s, the loop ends at n seconds for n fixes; three more seconds
        // let a whole pack interval pass after the last fix is set.
        waitSeconds(3);
    }

    @Test
    public void initNeedsPermissionAndKey() {
        // Denying fine location alone gives the permission error; from here on only coarse
        // location is granted, and the key check and init() still pass with it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        module.initTraceService(options(240001, "ak"), callback);
        assertEquals("缺少位置权限，请先授予位置权限", answer().get("msg"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        module.initTraceService(options(240001, ""), callback);
        assertEquals("API Key未设置", answer().get("msg"));

        init();
    }

    @Test
    public void startTraceStartsServiceThenGathering() {
        init();
        JSONObject res = start(entity);
        assertEquals(true, res.get("status"));
        assertEquals(entity, res.get("entityName"));
        module.getGatheringStatus(callback);
        assertEquals(true, answer().get("isServiceStarted"));
        assertEquals(true, answer().get("isGatherStarted"));
    }

    @Test
    public void startTraceRejectsMissingInitAndEntity() {
        assertEquals("请先调用initTraceService初始化服务", start(entity).get("msg"));
        init();
        assertEquals("entityName不能为空", start("").get("msg"));
    }

    @Test
    public void failedServiceStartAnswersWithItsCode() {
        // A serviceId of 0 makes the service start fail; only a false status and a non-zero code
        // are asserted, and the service must then report as not started.
        module.initTraceService(options(0, "ak"), callback);
        JSONObject res = start(entity);
        assertEquals(false, res.get("status"));
        assertTrue("a non-zero code: " + res, res.getIntValue("code") != 0);
        module.getGatheringStatus(callback);
        assertEquals(false, answer().get("isServiceStarted"));
    }

    @Test
    public void restartWhileServiceIsUpGathersUnderTheNewEntity() {
        init();
        start("first-" + entity);
        JSONObject res = start(entity);
        assertEquals(true, res.get("status"));
        assertEquals(entity, res.get("entityName"));
        fix(30.0, 120.0, T0);
        // Four seconds cover one gather and one pack interval after this fix, so finding a newest
        // point shows the fix was stored under the new entity name.
        waitSeconds(4);
        module.queryEntityLocation(entity, callback);
        assertEquals(true, answer().get("status"));
        module.getGatheringStatus(callback);
        assertEquals(true, answer().get("isGatherStarted"));

        // A second init must give a client whose service is not yet started, so start succeeds
        // again.
        init();
        assertEquals("a new init's client starts its own service", true, start(entity).get("status"));
    }

    @Test
    public void stopTraceStopsGatheringOnlyOnce() {
        init();
        start(entity);
        // Stopping gathering leaves the service up, and a second stop, with nothing gathering, is
        // refused.
        module.stopTrace(callback);
        assertEquals(true, answer().get("status"));
        module.getGatheringStatus(callback);
        assertEquals(true, answer().get("isServiceStarted"));
        assertEquals(false, answer().get("isGatherStarted"));

        module.stopTrace(callback);
        assertEquals("百度鹰眼停止采集失败，未开始采集", answer().get("msg"));
    }

    @Test
    public void stopTraceServiceStopsGatheringAndService() {
        init();
        module.stopTraceService(callback);
        assertEquals("服务未启动，无需停止", answer().get("msg"));

        start(entity);
        // After start, stopTraceService ends both, answers code 0, and isStoppingService is
        // expected back at false once the answer has come.
        module.stopTraceService(callback);
        JSONObject res = answer();
        assertEquals(true, res.get("status"));
        assertEquals(0, res.get("code"));
        module.getGatheringStatus(callback);
        assertEquals(false, answer().get("isServiceStarted"));
        assertEquals(false, answer().get("isGatherStarted"));
        assertEquals(false, answer().get("isStoppingService"));
    }

    @Test
    public void queryHistoryTrackGivesPointsInRangeWithDistance() {
        init();
        gatherAndUpload(120.0, 120.001, 120.002);
        // Fixes are at T0, T0 + 1 and T0 + 2; the range is inclusive at both ends, so two points
        // come back, oldest first.
        module.queryHistoryTrack(entity, T0 + 1, T0 + 2, callback);
        JSONObject res = answer();
        assertEquals(true, res.get("status"));
        JSONArray points = res.getJSONArray("trackPoints");
        assertEquals(2, res.get("totalCount"));
        assertEquals(120.001, points.getJSONObject(0).getDoubleValue("longitude"), 1e-9);
        assertEquals(T0 + 2, points.getJSONObject(1).getLongValue("locTime"));
        float[] metres = new float[1];
        // The expected distance is the one segment between the two points in range, worked out
        // with the same Android formula, to within a centimetre.
        Location.distanceBetween(30.0, 120.001, 30.0, 120.002, metres);
        assertEquals(metres[0], res.getDoubleValue("distance"), 0.01);
    }

    @Test
    public void queryHistoryTrackRejectsBadTimes() {
        init();
        module.queryHistoryTrack(entity, T0 + 10, T0, callback);
        assertEquals("时间参数不合法", answer().get("msg"));
        module.queryHistoryTrack(entity, 0, T0, callback);
        assertEquals("时间参数不合法", answer().get("msg"));
    }

    @Test
    public void queryEntityLocationGivesTheNewestPoint() {
        init();
        module.queryEntityLocation(entity, callback);
        assertEquals(false, answer().get("status"));

        gatherAndUpload(120.0, 120.005);
        List<JSONObject> history = new ArrayList<>();
        // Both queries are sent before the looper idles, so their replies are pending together;
        // each must reach its own callback.
        module.queryHistoryTrack(entity, T0, T0 + 60, data -> history.add((JSONObject) data));
        module.queryEntityLocation(entity, callback);
        JSONObject res = answer();
        assertEquals("an overlapping query keeps its own reply", 2, history.get(0).get("totalCount"));
        assertEquals(true, res.get("status"));
        assertEquals(entity, res.get("entityName"));
        assertEquals(120.005, res.getDoubleValue("longitude"), 1e-9);
        // The newest point is the second fix, at T0 + 1, carrying the speed and bearing that fix()
        // sets.
        assertEquals(T0 + 1, res.getLongValue("locTime"));
        assertEquals(2.5, res.getDoubleValue("speed"), 1e-6);
        assertEquals(90, res.getDoubleValue("direction"), 1e-6);
    }

    @Test
    public void clearTraceCacheDropsPointsNotYetUploaded() {
        init();
        gatherAndUpload(120.0);
        // Traced from start at 0 s with a gather each second: the first fix is uploaded by the
        // pack at 3 s and the clock stands at 4 s, so this fix is gathered at 5 s, before the next
        // pack at 6 s, and is still waiting when the cache is cleared.
        fix(30.0, 120.009, T0 + 10);
        waitSeconds(1);
        List<JSONObject> pendingQuery = new ArrayList<>();
        // A query left pending across the clear must still be answered, on its own callback rather
        // than among answers.
        module.queryEntityLocation(entity, data -> pendingQuery.add((JSONObject) data));
        int before = answers.size();
        module.clearTraceCache(callback);
        assertEquals(true, answer().get("status"));
        assertEquals("the clear is answered once", before + 1, answers.size());
        assertEquals(true, pendingQuery.get(0).get("status"));
        // The pack at 6 s finds nothing left to upload, so only the first point stays.
        waitSeconds(3);
        module.queryHistoryTrack(entity, T0, T0 + 60, callback);
        JSONObject res = answer();
        assertEquals("only the uploaded point stays: " + res, 1, res.get("totalCount"));
    }

    @Test
    public void getGatheringStatusReportsTheLocalState() {
        module.getGatheringStatus(callback);
        JSONObject res = answer();
        assertEquals(true, res.get("status"));
        assertEquals("", res.get("entityName"));
        assertFalse(res.getBooleanValue("isServiceStarted"));
    }
}
