/*
 * Wraps a location-trace SDK as a uni-app module that JavaScript calls with a JSON options object
 * or plain arguments and an optional callback. initTraceService must run first: it builds the
 * client, the Trace holding the service id, and the listener that the SDK reports back to.
 * startTrace then starts the service, and the listener's start callback starts gathering. The
 * gather callback answers the JavaScript callback that startTrace stored. stopTrace and
 * stopTraceService undo this, and the two query methods read history and latest points for any
 * entity name. The flags isServiceStarted, isGatherStarted and isStoppingService are shared
 * between the JS-facing methods and the SDK callbacks, and getGatheringStatus reports them.
 */
package com.zallanix.bdtrace;

import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.lbsapi.auth.tracesdk.LBSAuthManager;
import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.Trace;
import com.baidu.trace.api.track.HistoryTrackRequest;
import com.baidu.trace.api.track.HistoryTrackResponse;
import com.baidu.trace.api.track.LatestPointRequest;
import com.baidu.trace.api.track.LatestPointResponse;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.api.track.TrackPoint;
import com.baidu.trace.model.LocationMode;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.PushMessage;
import com.baidu.trace.model.SortType;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Every replying path hands the callback a JSON object with at least status and msg. Each
 * JS-facing method is marked uiThread = true, so these calls are dispatched on the UI thread.
 */
public class TFXKBDTrace extends UniModule {
    private static final String TAG = "TFXKBDTrace";
    /**
     * Null until initTraceService succeeds, and replaced on each later init. Every method that
     * talks to the SDK checks it for null first.
     */
    private LBSTraceClient mTraceClient;
    /**
     * Carries the service id set at init and the entity name set by the latest startTrace. The two
     * query methods read only its service id; they take the entity name from their own argument.
     */
    private Trace mTrace;
    /**
     * Rebuilt by initListeners on each init and registered on the new client. It writes the flags
     * and answers mStartCallback and mStopCallback.
     */
    private OnTraceListener mTraceListener;
    /**
     * Set true only when onStartTraceCallback reports status 0, and false only when
     * onStartTraceCallback fails, onStopTraceCallback succeeds or initTraceService stops the
     * service of the client it replaces. Until the start callback arrives it stays false, so a
     * second startTrace in that window calls startTrace on the client again.
     */
    private boolean isServiceStarted = false;
    /**
     * Set from the success of onStartGatherCallback. stopTrace, stopGatherSync and
     * stopTraceService clear it as soon as they call stopGather, without waiting for
     * onStopGatherCallback.
     */
    private boolean isGatherStarted = false;
    /**
     * True only while stopTraceService is waiting for onStopTraceCallback, or briefly during its
     * early-return paths. Only getGatheringStatus reads it; no method refuses work because of it.
     */
    private boolean isStoppingService = false;
    /**
     * Pending reply for the latest startTrace. It is answered once, either by a failed
     * onStartTraceCallback or by onStartGatherCallback, and then nulled. A new startTrace before
     * that reply overwrites it, so the earlier caller gets no answer.
     */
    private UniJSCallback mStartCallback;
    /**
     * Pending reply for stopTraceService. onStopTraceCallback answers it and then nulls it.
     */
    private UniJSCallback mStopCallback;
    /**
     * Last entity given to startTrace. It is echoed in the start reply and by getGatheringStatus,
     * which reports an empty string while it is null.
     */
    private String currentEntityName;
    /**
     * Kept across inits, so a later initTraceService without "ak" reuses the key from an earlier
     * call.
     */
    private String apiKey;

    /**
     * 初始化百度鹰眼服务
     */
    @UniJSMethod(uiThread = true)
    public void initTraceService(JSONObject options, UniJSCallback callback) {
        try {
            Log.i(TAG, "========== 初始化鹰眼服务 ==========");
            // A null options object throws here, before any state changes; the outer catch then
            // replies with status false.
            Log.i(TAG, "Service ID: " + options.getString("serviceId"));
            
            // 检查定位权限
            if (!checkLocationPermission()) {
                // The permission check comes before any SDK call, so with no location permission
                // the existing client, Trace and flags are left untouched.
                Log.e(TAG, "❌ 缺少位置权限");
                JSONObject res = new JSONObject();
                res.put("status", 0);
                res.put("msg", "缺少位置权限，请先授予位置权限");
                if (callback != null) {
                    callback.invoke(res);
                }
                return;
            }
            
            // 同意隐私政策
            LBSTraceClient.setAgreePrivacy(mUniSDKInstance.getContext(), true);
            
            // 初始化 AK/key（从 options 中读取）
            if (options.containsKey("ak")) {
                // The key is read only when "ak" is present, and it is handed to the auth manager
                // before a client is constructed.
                apiKey = options.getString("ak");
                LBSAuthManager.getInstance(mUniSDKInstance.getContext()).setKey(apiKey);
            }
            // Reached with a key from an earlier init when "ak" is absent. An empty string counts
            // as not set.
            if (apiKey == null || apiKey.isEmpty()) {
                JSONObject res = new JSONObject();
                res.put("status", 0);
                res.put("msg", "API Key未设置");
                if (callback != null) {
                    callback.invoke(res);
                }
                return;
            }
            
            // 初始化LBSTraceClient
            try {
                // Privacy consent and the key are applied before the client is constructed. The
                // client is rebuilt on every init; an earlier one is stopped before it is replaced.
                if (mTraceClient != null) {
                    // Gathering is stopped before the service, and the old client is shut down
                    // before the field is overwritten. isServiceStarted is cleared at once rather
                    // than in onStopTraceCallback.
                    stopGatherSync();
                    if (isServiceStarted) {
                        mTraceClient.stopTrace(mTrace, null);
                        isServiceStarted = false;
                    }
                }
                // Built only after privacy consent and the key have been applied above.
                mTraceClient = new LBSTraceClient(mUniSDKInstance.getContext());
            } catch (Exception e) {
                // Reached when stopping the old client or constructing the new one throws. The
                // field then keeps its previous client, and no new Trace or listener is set.
                Log.e(TAG, "初始化LBSTraceClient失败", e);
                JSONObject res = new JSONObject();
                res.put("status", 0);
                res.put("msg", "初始化LBSTraceClient失败: " + e.getMessage());
                if (callback != null) {
                    callback.invoke(res);
                }
                return;
            }
            
            // 设置定位模式
            mTraceClient.setLocationMode(LocationMode.High_Accuracy);
            
            // 创建Trace对象
            mTrace = new Trace();
            
            // 设置serviceId
            if (options.containsKey("serviceId")) {
                // When "serviceId" is absent, setServiceId is not called and the fresh Trace keeps
                // its constructed default.
                mTrace.setServiceId(options.getLongValue("serviceId"));
            }
            
            // 初始化监听器
            initListeners();
            // initListeners swallows its own exceptions. If it failed, the field still holds the
            // listener from an earlier init (or null), and that is what gets registered here.
            mTraceClient.setOnTraceListener(mTraceListener);
            
            Log.i(TAG, "✅ 百度鹰眼服务初始化成功");
            
            // Success means only that the objects are ready; no service has been started yet.
            JSONObject res = new JSONObject();
            res.put("status", true);
            res.put("msg", "百度鹰眼服务初始化成功");
            if (callback != null) {
                callback.invoke(res);
            }
        } catch (Exception e) {
            // Catches anything thrown after the early guards, including errors in the SDK setters,
            // and always replies with status false.
            Log.e(TAG, "初始化鹰眼服务失败", e);
            JSONObject res = new JSONObject();
            res.put("status", false);
            res.put("msg", "百度鹰眼服务初始化失败: " + e.getMessage());
            if (callback != null) {
                callback.invoke(res);
            }
        }
    }
    
    /**
     * 检查定位权限
     */
    private boolean checkLocationPermission() {
        // A missing instance or context is reported as a missing permission, because
        // initTraceService only sees false.
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            Log.e(TAG, "上下文为空，无法检查权限");
            return false;
        }
        
        int fineLocationPermission = ContextCompat.checkSelfPermission(
            mUniSDKInstance.getContext(),
            android.Manifest.permission.ACCESS_FINE_LOCATION
        );
        
        int coarseLocationPermission = ContextCompat.checkSelfPermission(
            mUniSDKInstance.getContext(),
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        );
        
        // Either permission is enough. For example, with coarse granted and fine denied this
        // returns true and init goes on.
        return fineLocationPermission == PackageManager.PERMISSION_GRANTED || 
               coarseLocationPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 开启轨迹服务
     * @param entityName 实体名称（用户ID/设备ID）
     * @param gatherInterval 采集间隔（秒），默认5
     * @param packInterval 打包间隔（秒），默认10
     * @param callback 回调函数，返回 {status: boolean, msg: string}
     */
    @UniJSMethod(uiThread = true)
    public void startTrace(String entityName, int gatherInterval, int packInterval, UniJSCallback callback) {
        try {
            // 如果服务已经启动，先停止旧采集，然后重新开始采集
            if (isServiceStarted) {
                // This runs before the null and entity checks below, so even a call that is then
                // rejected stops gathering that is already running.
                Log.i(TAG, "⚠️ 服务已经启动，先停止旧采集，然后重新开始采集");
                stopGatherSync();
            }
            
            // Requires a prior successful initTraceService; the pending callback and entity name
            // are not touched on this path.
            if (mTraceClient == null || mTrace == null) {
                Log.i(TAG, "❌ 请先调用initTraceService初始化服务");
                JSONObject res = new JSONObject();
                res.put("status", false);
                res.put("msg", "请先调用initTraceService初始化服务");
                if (callback != null) {
                    callback.invoke(res);
                }
                return;
            }
            
            // Null and empty names are both rejected before any SDK state is changed.
            if (entityName == null || entityName.isEmpty()) {
                Log.i(TAG, "❌ entityName不能为空");
                JSONObject res = new JSONObject();
                res.put("status", false);
                res.put("msg", "entityName不能为空");
                if (callback != null) {
                    callback.invoke(res);
                }
                return;
            }
            
            // 保存回调和实体名称（用于startGather回调中返回）
            mStartCallback = callback;
            // Stored for onStartGatherCallback, which echoes it in the success reply.
            currentEntityName = entityName;
            
            // 使用用户设置的采集间隔和打包间隔
            // 如果传入的值为0或无效，使用默认值
            if (gatherInterval <= 0) {
                // Only non-positive values are replaced. For example, gatherInterval 0 and
                // packInterval -3 become 5 and 10 seconds, while 3 and 7 pass through unchanged.
                // There is no upper bound and no check of one interval against the other.
                gatherInterval = 5;
            }
            if (packInterval <= 0) {
                packInterval = 10;
            }
            
            // The intervals and the entity name are applied to the client and Trace before either
            // start path below, so both paths use them.
            Log.i(TAG, "准备开始轨迹服务，entity: " + entityName + ", 采集间隔: " + gatherInterval + "秒, 打包间隔: " + packInterval + "秒");
            
            // 设置采集间隔和打包间隔
            mTraceClient.setInterval(gatherInterval, packInterval);
            
            // 设置实体名称
            mTrace.setEntityName(entityName);
            
            // 如果服务未启动，先启动服务然后采集；如果服务已启动，直接开始采集
            if (!isServiceStarted) {
                // 服务未启动，启动服务（启动成功后会在onStartTraceCallback中自动调用startGather）
                mTraceClient.startTrace(mTrace, null);
                // The reply comes later: onStartTraceCallback either answers a failure directly,
                // or calls startGather, whose callback answers mStartCallback.
                Log.i(TAG, "已调用startService，等待回调...");
            } else {
                // 服务已启动，直接开始采集
                Log.i(TAG, "服务已启动，直接startGather，等待回调...");
                // The service is already online, so the start step is skipped;
                // onStartGatherCallback answers mStartCallback.
                mTraceClient.startGather(null);
            }
        } catch (Exception e) {
            // Synchronous exceptions are answered here directly, with status false.
            Log.e(TAG, "开启轨迹服务失败", e);
            JSONObject res = new JSONObject();
            res.put("status", false);
            res.put("msg", "开启服务失败: " + e.getMessage());
            if (callback != null) {
                callback.invoke(res);
            }
        }
    }

    /**
     * 停止采集
     * @param callback 回调函数，返回 {status: boolean, msg: string}
     */
    @UniJSMethod(uiThread = true)
    public void stopTrace(UniJSCallback callback) {
        // Stops gathering only; the service stays started. The flag is cleared and success is
        // reported without waiting for onStopGatherCallback.
        if (isGatherStarted) {
            if (mTraceClient != null) {
                mTraceClient.stopGather(null);
            }
            isGatherStarted = false;
            JSONObject res = new JSONObject();
            res.put("status", true);
            res.put("msg", "百度鹰眼停止采集成功");
            if (callback != null) {
                callback.invoke(res);
            }
        } else {
            // When no gathering is recorded, nothing is sent to the SDK and the reply is status
            // false.
            JSONObject res = new JSONObject();
            res.put("status", false);
            res.put("msg", "百度鹰眼停止采集失败，未开始采集");
            if (callback != null) {
                callback.invoke(res);
            }
        }
        
    }

    /**
     * 查询历史轨迹
     * @param entityName 实体名称（用户ID/设备ID）
     * @param startTime 开始时间（时间戳）
     * @param endTime 结束时间（时间戳）
     * @param callback 回调函数，返回 {status: boolean, msg: string, distance: number, trackPoints: array, totalCount: number}
     */
    @UniJSMethod(uiThread = true)
    public void queryHistoryTrack(String entityName, double startTime, double endTime, UniJSCallback callback) {
        try {
            // 参数校验
            if (entityName == null || entityName.isEmpty()) {
                JSONObject res = new JSONObject();
                res.put("status", false);
                res.put("msg", "entityName不能为空");
                if (callback != null) {
                    callback.invoke(res);
                }
                return;
            }
            
            // Equal start and end times pass. Start 100 with end 50 is rejected, as is any value
            // of zero or below. The units are not checked.
            if (startTime <= 0 || endTime <= 0 || endTime < startTime) {
                JSONObject res = new JSONObject();
                res.put("status", false);
                res.put("msg", "时间参数不合法");
                if (callback != null) {
                    callback.invoke(res);
                }
                return;
            }
            
            // 检查客户端是否初始化
            if (mTraceClient == null || mTrace == null) {
                JSONObject res = new JSONObject();
                res.put("status", false);
                res.put("msg", "轨迹服务未初始化");
                if (callback != null) {
                    callback.invoke(res);
                }
                return;
            }
            
            // 创建历史轨迹请求
            HistoryTrackRequest historyTrackRequest = new HistoryTrackRequest(1, mTrace.getServiceId(), entityName);
            
            // 设置时间范围
            historyTrackRequest.setStartTime((long)startTime);
            // The doubles are cast to long, which drops any fraction, so 1.9 becomes 1. The
            // request uses tag 1, the service id from mTrace and the entity name from the
            // argument, asks for processed points and sorts them by ascending time.
            historyTrackRequest.setEndTime((long)endTime);
            
            // 设置是否纠偏（返回百度纠偏后的轨迹）
            historyTrackRequest.setProcessed(true);
            
            // 设置排序（按时间升序）
            historyTrackRequest.setSortType(SortType.asc);
            
            // Logs the raw double times, not the truncated values sent in the request.
            Log.i(TAG, "查询历史轨迹，entity=" + entityName + ", start=" + startTime + ", end=" + endTime);
            
            // 查询历史轨迹
            OnTrackListener trackListener = new OnTrackListener() {
                @Override
                public void onHistoryTrackCallback(HistoryTrackResponse response) {
                    try {
                        // Only a non-null response with status 0 counts as success; anything else
                        // goes to the failure branch.
                        if (response != null && response.getStatus() == 0) {
                            Log.i(TAG, "✅ 查询历史轨迹成功");
                            
                            // 处理轨迹点数据
                            JSONArray trackPoints = new JSONArray();
                            
                            // A null point list yields an empty array and a totalCount of 0.
                            if (response.getTrackPoints() != null) {
                                for (TrackPoint point : response.getTrackPoints()) {
                                    JSONObject pointObj = new JSONObject();
                                    // A point whose location is null throws here. The catch below
                                    // turns that into a status-false reply for the whole query.
                                    pointObj.put("latitude", point.getLocation().getLatitude());
                                    pointObj.put("longitude", point.getLocation().getLongitude());
                                    pointObj.put("locTime", point.getLocTime());
                                    pointObj.put("speed", point.getSpeed());
                                    pointObj.put("direction", point.getDirection());
                                    trackPoints.add(pointObj);
                                }
                            }
                            
                            JSONObject res = new JSONObject();
                            res.put("status", true);
                            res.put("msg", "查询历史轨迹成功");
                            // totalCount is the size of the array built above, so it counts only
                            // the points in this response.
                            res.put("distance", response.getDistance());
                            res.put("trackPoints", trackPoints);
                            res.put("totalCount", trackPoints.size());
                            
                            // Each listener answers the callback of the call that sent its
                            // request, so queries that overlap each get their own reply.
                            if (callback != null) {
                                callback.invoke(res);
                            }
                        } else {
                            // With a null response the message falls back to a fixed text, and no
                            // code field is added.
                            String errorMsg = response != null ? response.getMessage() : "查询失败";
                            Log.e(TAG, "❌ 查询历史轨迹失败: " + errorMsg);

                            JSONObject res = new JSONObject();
                            res.put("status", false);
                            res.put("msg", errorMsg);
                            if (response != null) {
                                res.put("code", response.getStatus());
                            }
                            
                            if (callback != null) {
                                callback.invoke(res);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while building the reply is still reported to this query's
                        // own callback.
                        Log.e(TAG, "查询历史轨迹回调异常", e);
                        
                        JSONObject res = new JSONObject();
                        res.put("status", false);
                        res.put("msg", "查询回调异常: " + e.getMessage());
                        
                        if (callback != null) {
                            callback.invoke(res);
                        }
                    }
                }
            };
            
            // The query is asynchronous: the method returns at once and the listener replies
            // later.
            mTraceClient.queryHistoryTrack(historyTrackRequest, trackListener);
            
        } catch (Exception e) {
            // Covers exceptions thrown before or during the dispatch of the query, not those
            // thrown inside the listener.
            Log.e(TAG, "查询历史轨迹失败", e);
            JSONObject res = new JSONObject();
            res.put("status", false);
            res.put("msg", "查询历史轨迹失败: " + e.getMessage());
            if (callback != null) {
                callback.invoke(res);
            }
        }
    }

    /**
     * 查询实时位置
     * @param entityName 实体名称（用户ID/设备ID）
     * @param callback 回调函数，返回 {status: boolean, msg: string, entityName: string, latitude, longitude, locTime, speed, direction}
     */
    @UniJSMethod(uiThread = true)
    public void queryEntityLocation(String entityName, UniJSCallback callback) {
        try {
            // 参数校验
            if (entityName == null || entityName.isEmpty()) {
                JSONObject res = new JSONObject();
                res.put("status", false);
                res.put("msg", "entityName不能为空");
                if (callback != null) {
                    callback.invoke(res);
                }
                return;
            }
            
            // 检查客户端是否初始化
            if (mTraceClient == null || mTrace == null) {
                JSONObject res = new JSONObject();
                res.put("status", false);
                res.put("msg", "轨迹服务未初始化");
                if (callback != null) {
                    callback.invoke(res);
                }
                return;
            }
            
            // 创建实时位置查询请求
            LatestPointRequest latestPointRequest = new LatestPointRequest(1, mTrace.getServiceId(), entityName);
            
            // The request is built with tag 1, the service id from mTrace and the argument's
            // entity name, independent of the entity that startTrace is gathering for.
            Log.i(TAG, "查询实时位置，entity=" + entityName);
            
            // 查询实时位置
            OnTrackListener trackListener = new OnTrackListener() {
                @Override
                public void onLatestPointCallback(LatestPointResponse response) {
                    try {
                        // The success test matches the one in the history query: a non-null
                        // response with status 0.
                        if (response != null && response.getStatus() == 0) {
                            Log.i(TAG, "✅ 查询实时位置成功");
                            
                            JSONObject res = new JSONObject();
                            res.put("status", true);
                            res.put("msg", "查询实时位置成功");
                            // Echoes the requested name, captured from the method argument, rather
                            // than a value read from the response.
                            res.put("entityName", entityName);
                            
                            // A success with no latest point replies with only status, msg and
                            // entityName; the coordinate fields are left out.
                            if (response.getLatestPoint() != null) {
                                res.put("latitude", response.getLatestPoint().getLocation().getLatitude());
                                res.put("longitude", response.getLatestPoint().getLocation().getLongitude());
                                res.put("locTime", response.getLatestPoint().getLocTime());
                                res.put("speed", response.getLatestPoint().getSpeed());
                                res.put("direction", response.getLatestPoint().getDirection());
                            }
                            
                            if (callback != null) {
                                callback.invoke(res);
                            }
                        } else {
                            // With a null response the message falls back to a fixed text and no
                            // code is added.
                            String errorMsg = response != null ? response.getMessage() : "查询失败";
                            Log.e(TAG, "❌ 查询实时位置失败: " + errorMsg);

                            JSONObject res = new JSONObject();
                            res.put("status", false);
                            res.put("msg", errorMsg);
                            if (response != null) {
                                res.put("code", response.getStatus());
                            }
                            
                            if (callback != null) {
                                callback.invoke(res);
                            }
                        }
                    } catch (Exception e) {
                        // Errors inside the reply building, such as a null location, are turned
                        // into a status-false reply.
                        Log.e(TAG, "查询实时位置回调异常", e);
                        
                        JSONObject res = new JSONObject();
                        res.put("status", false);
                        res.put("msg", "查询回调异常: " + e.getMessage());
                        
                        if (callback != null) {
                            callback.invoke(res);
                        }
                    }
                }
            };
            
            // Asynchronous; onLatestPointCallback delivers the reply after this method has
            // returned.
            mTraceClient.queryLatestPoint(latestPointRequest, trackListener);
            
        } catch (Exception e) {
            Log.e(TAG, "查询实时位置失败", e);
            JSONObject res = new JSONObject();
            res.put("status", false);
            res.put("msg", "查询实时位置失败: " + e.getMessage());
            if (callback != null) {
                callback.invoke(res);
            }
        }
    }
    
    /**
     * 清除本地轨迹缓存
     */
    @UniJSMethod(uiThread = true)
    public void clearTraceCache(UniJSCallback callback) {
        try {
            // Requires only a client; a Trace is not needed for clearing.
            if (mTraceClient == null) {
                JSONObject res = new JSONObject();
                res.put("status", false);
                res.put("msg", "轨迹服务未初始化");
                if (callback != null) {
                    callback.invoke(res);
                }
                return;
            }
            
            // 清除本地缓存
            mTraceClient.clear();
            // Only the SDK's local cache is cleared. The service and gather flags and the pending
            // callbacks stay as they were.
            Log.i(TAG, "✅ 清除缓存成功");
            JSONObject res = new JSONObject();
            res.put("status", true);
            res.put("msg", "清除轨迹缓存成功");
            if (callback != null) {
                callback.invoke(res);
            }
        } catch (Exception e) {
            Log.e(TAG, "清除缓存失败", e);
            JSONObject res = new JSONObject();
            res.put("status", false);
            res.put("msg", "清除缓存失败: " + e.getMessage());
            if (callback != null) {
                callback.invoke(res);
            }
        }
    }
    
    /**
     * 获取百度鹰眼服务当前采集状态
     * @param callback 回调函数，返回状态信息
     */
    @UniJSMethod(uiThread = true)
    public void getGatheringStatus(UniJSCallback callback) {
        // The flags reflect the last SDK callbacks together with the immediate clears made by the
        // stop methods, so they can be ahead of the SDK's real state.
        try {
            JSONObject result = new JSONObject();
            result.put("status", true);
            result.put("msg", "获取状态成功");
            result.put("entityName", currentEntityName != null ? currentEntityName : "");
            result.put("isServiceStarted", isServiceStarted);
            result.put("isGatherStarted", isGatherStarted);
            result.put("isStoppingService", isStoppingService);
            
            if (callback != null) {
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取状态失败", e);
            JSONObject result = new JSONObject();
            result.put("status", false);
            result.put("msg", "获取状态失败: " + e.getMessage());
            if (callback != null) {
                callback.invoke(result);
            }
        }
    }

    /**
     * 初始化监听器
     */
    private void initListeners() {
        // A new listener is built on each init. Its callbacks read and write the module's shared
        // fields, not copies.
        try {
            mTraceListener = new OnTraceListener() {
                @Override
                public void onStartTraceCallback(int status, String message) {
                    Log.i(TAG, "开启服务回调: status=" + status + ", message=" + message);
                    // 对于startService返回status=0成功
                    boolean success = status == 0;
                    
                    // On success mStartCallback is left pending on purpose, so that
                    // onStartGatherCallback answers it once gathering starts.
                    if (success) {
                        // startService成功后，标记服务已启动，并自动调用startGather
                        isServiceStarted = true;
                        Log.i(TAG, "✅ startService成功，开始startGather");
                        // The gather start uses whichever client the field holds when this
                        // callback runs.
                        if (mTraceClient != null) {
                            mTraceClient.startGather(null);
                        }
                    } else {
                        // startService失败，直接返回错误
                        isServiceStarted = false;
                        Log.e(TAG, "❌ startService失败，status=" + status + ", message=" + message);
                        // On failure gathering is never attempted, and the pending start reply is
                        // answered here and cleared.
                        if (mStartCallback != null) {
                            JSONObject res = new JSONObject();
                            res.put("status", false);
                            res.put("msg", message);
                            res.put("code", status);
                            mStartCallback.invoke(res);
                            mStartCallback = null;
                        }
                    }
                }

                @Override
                public void onStopTraceCallback(int status, String message) {
                    Log.i(TAG, "停止服务回调: status=" + status + ", message=" + message);
                    // Only status 0 clears isServiceStarted, but isStoppingService is reset
                    // whatever the status.
                    boolean success = status == 0;
                    // 只有stopService成功，才标记服务已停止
                    if (success) {
                        isServiceStarted = false;
                    }
                    // 重置停止标志
                    isStoppingService = false;
                    // The reply carries the raw status as code, so a caller can tell which
                    // non-zero value it got.
                    if (mStopCallback != null) {
                        JSONObject res = new JSONObject();
                        res.put("status", success);
                        res.put("msg", success ? "停止轨迹服务成功" : "stopService失败");
                        res.put("code", status);
                        mStopCallback.invoke(res);
                        mStopCallback = null;
                    }
                }

                @Override
                public void onStartGatherCallback(int status, String message) {
                    // Status 0 and 12003 both count as success. isGatherStarted takes the result,
                    // so a failure also clears it.
                    Log.i(TAG, "开启采集回调: status=" + status + ", message=" + message);
                    // 12003 也视为采集已开始
                    boolean success = status == 0 || status == 12003;
                    
                    // 只有startGather成功才认为已开始采集
                    isGatherStarted = success;
                    
                    if (success) {
                        // startGather成功（或已经采集中）
                        Log.i(TAG, "✅ startGather成功，entity=" + currentEntityName);
                        // The reply is nulled after use, so a later gather callback without a new
                        // startTrace answers no one.
                        if (mStartCallback != null) {
                            JSONObject res = new JSONObject();
                            res.put("status", true);
                            res.put("msg", "开始轨迹服务成功");
                            res.put("entityName", currentEntityName);
                            mStartCallback.invoke(res);
                            mStartCallback = null;
                        }
                    } else {
                        // startGather失败：服务已在线但采集未启动
                        Log.e(TAG, "❌ startGather失败，status=" + status + ", message=" + message);
                        // On failure the service may still be online while gathering is off;
                        // isServiceStarted is not changed here.
                        if (mStartCallback != null) {
                            JSONObject res = new JSONObject();
                            res.put("status", false);
                            res.put("msg", message);
                            res.put("code", status);
                            mStartCallback.invoke(res);
                            mStartCallback = null;
                        }
                    }
                }

                @Override
                public void onStopGatherCallback(int status, String message) {
                    // Only status 0 or 13003 clears the flag; any other status leaves
                    // isGatherStarted as it was.
                    Log.i(TAG, "停止采集回调: status=" + status + ", message=" + message);
                    // 13003 也视为采集已停止
                    if (status == 0 || status == 13003) {
                        isGatherStarted = false;
                    }
                }

                @Override
                public void onPushCallback(byte messageNo, PushMessage message) {
                    // Push messages are only logged and never forwarded to JavaScript.
                    Log.i(TAG, "推送回调: messageNo=" + messageNo + ", message=" + message);
                }

                @Override
                public void onTraceDataUploadCallBack(int status, String message, int dataNum, int errorNum) {
                    // Upload results are only logged; dataNum and errorNum are not passed to any
                    // caller.
                    Log.i(TAG, "轨迹数据上传回调: status=" + status + ", message=" + message + 
                          ", interval=" + dataNum + ", points=" + errorNum);
                }

                @Override
                public void onInitBOSCallback(int status, String message) {
                    // Only logged; no state depends on this callback.
                    Log.i(TAG, "初始化BOS回调: status=" + status + ", message=" + message);
                }

                @Override
                public void onBindServiceCallback(int status, String message) {
                    // Only logged; no state depends on this callback.
                    Log.i(TAG, "绑定服务回调: status=" + status + ", message=" + message);
                }
            };
        } catch (Exception e) {
            // If building the listener throws, mTraceListener keeps its previous value.
            Log.e(TAG, "初始化监听器失败", e);
        }
    }

    /**
     * 停止轨迹服务
     */
    @UniJSMethod(uiThread = true)
    public void stopTraceService(UniJSCallback callback) {
        // Stops gathering and then the service. The reply comes either at once or from
        // onStopTraceCallback, depending on whether the service was started.
        Log.i(TAG, "同步停止轨迹服务");
        try {
            // 标记停止服务中，防止重复调用
            isStoppingService = true;
            
            // With no client, or with neither flag set, nothing is sent to the SDK and the reply
            // is status true.
            if (mTraceClient == null || (!isServiceStarted && !isGatherStarted)) {
                isStoppingService = false;
                JSONObject res = new JSONObject();
                res.put("status", true);
                res.put("msg", "服务未启动，无需停止");
                if (callback != null) {
                    callback.invoke(res);
                }
                return;
            }
            
            // Stored before the SDK calls, replacing any stop reply still pending from an earlier
            // call.
            mStopCallback = callback;
            
            if (isGatherStarted) {
                // The flag is cleared right after the call rather than in onStopGatherCallback.
                mTraceClient.stopGather(null);
                isGatherStarted = false;
            }
            
            if (isServiceStarted) {
                // onStopTraceCallback then answers mStopCallback and resets isStoppingService.
                mTraceClient.stopTrace(mTrace, null);
                // 结果在onStopTraceCallback回调中返回
            } else {
                // Only gathering was running, so nothing is left to wait for and success is
                // reported at once.
                isStoppingService = false;
                JSONObject res = new JSONObject();
                res.put("status", true);
                res.put("msg", "停止轨迹服务成功");
                if (callback != null) {
                    callback.invoke(res);
                }
            }
        } catch (Exception e) {
            // Any exception resets isStoppingService, so getGatheringStatus does not show a stop
            // in progress.
            Log.e(TAG, "停止轨迹服务失败", e);
            isStoppingService = false;
            JSONObject res = new JSONObject();
            res.put("status", false);
            res.put("msg", "停止服务失败: " + e.getMessage());
            if (callback != null) {
                callback.invoke(res);
            }
        }
    }
    
    /**
     * 同步停止采集
     */
    private void stopGatherSync() {
        // Clears isGatherStarted right after the stopGather call, without waiting for
        // onStopGatherCallback. initTraceService and startTrace rely on this before they restart
        // gathering.
        Log.i(TAG, "同步停止采集");
        if (isGatherStarted) {
            if (mTraceClient != null) {
                mTraceClient.stopGather(null);
            }
            isGatherStarted = false;
        }
    }
}
