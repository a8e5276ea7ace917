// Example uni-app host: does the runtime's part under Robolectric. It loads TFXKBDTrace, hands it the
// page instance, and runs a page script (-Djs=FILE), one JSON array a line: ["method", arg...] calls the
// module's @UniJSMethod method and prints "method -> {json}" for each answer; ["grant", permission],
// ["location", lat, lng, timeSeconds, speed, bearing] and ["wait", seconds] do what the user, the
// device and time do. Run: mvn -q test -Dtest=UniAppHost -Djs=example/demo.jsonl
package com.zallanix.bdtrace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TFXKBDTrace module = new TFXKBDTrace();

    @Test
    public void runPage() throws Exception {
        module.mUniSDKInstance = new UniSDKInstance(app);
        // Without -Djs the property is null and Paths.get throws NullPointerException; the whole
        // file is read before its first line runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("js")))) {
            if (!line.isBlank()) {
                run(JSON.parseArray(line));
            }
        }
    }

    private void run(JSONArray call) throws Exception {
        String name = call.getString(0);
        // Host verbs are matched first, so a module method named grant, location or wait could not
        // be reached from a script.
        switch (name) {
            case "grant":
                shadowOf(app).grantPermissions(call.getString(1));
                return;
            case "location":
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(call.getDoubleValue(1));
                fix.setLongitude(call.getDoubleValue(2));
                fix.setTime(call.getLongValue(3) * 1000);
                fix.setSpeed(call.getFloatValue(4));
                fix.setBearing(call.getFloatValue(5));
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                return;
            case "wait":
                // Seconds may be fractional: 1.5 becomes 1500 ms, the clock moves that far, and
                // delayed tasks falling due run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (call.getDoubleValue(1) * 1000)));
                return;
            default:
                invoke(name, call);
        }
    }

    private void invoke(String name, JSONArray call) throws Exception {
        // getMethods lists public methods, inherited ones included, in no set order, so with two
        // annotated overloads of one name it is not fixed which runs; the first match ends the
        // search.
        for (Method method : TFXKBDTrace.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                // Parameter i takes script element i + 1, and a callback parameter uses up its
                // position without reading it: for four parameters ending in a callback,
                // ["startTrace", "e", 1, 3] fills the first three, and the callback prints each
                // answer.
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == UniJSCallback.class) {
                        args[i] = (UniJSCallback) data -> System.out.println(name + " -> " + JSON.toJSONString(data));
                    } else {
                        Object value = i + 1 < call.size() ? call.get(i + 1) : null;
                        // Missing or null values become 0 for a primitive parameter, since invoke
                        // cannot unbox null.
                        if (value == null && types[i].isPrimitive()) {
                            value = 0;
                        }
                        // TypeUtils.cast turns the parsed JSON value into the parameter type, such
                        // as an Integer into a long.
                        args[i] = TypeUtils.cast(value, types[i], ParserConfig.getGlobalInstance());
                    }
                }
                method.invoke(module, args);
                // Runs answers posted without delay, so each call's output prints before the next
                // script line; delayed tasks run only on a wait line.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An unknown name is reported and the script goes on.
        System.out.println(name + ": no such JS method");
    }
}
