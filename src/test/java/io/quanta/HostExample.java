/*
 * Drives the modules of both packages the way a React Native host would, under Robolectric. A
 * share intent starts a test Activity, and a ReactApplicationContext is resumed with it, which is
 * what lets the common module read the intent and finish the activity. The emitter registered
 * through setJSModule plays the JS side: it echoes each request event back as JSON through
 * respond. run then calls the module methods through call, starts the server, keeps it up for a
 * while, and tears everything down. The module tests also use call statically.
 */
package io.quanta;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import io.quanta.common.QviCommonPackage;
import io.quanta.protocol.QviProtocolPackage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The host's part: what React Native does with the two packages, and no more.
// mvn -B test -Dtest=HostExample [-Dtext=...] [-Dport=...] [-Dseconds=...]
@RunWith(RobolectricTestRunner.class)
public class HostExample {

  // calls a public @ReactMethod by name as the bridge does, printing and giving back what its Promise resolved
  public static Object call(NativeModule module, String name, Object... args) throws Exception {
    // The anonymous Promise can only write into an effectively final holder, so the resolved value
    // goes into this one-slot array.
    Object[] result = new Object[1];
    // getMethods lists only public methods, inherited ones included, and every annotated overload
    // with this name is invoked in turn.
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(name) || !method.isAnnotationPresent(ReactMethod.class)) { continue; }
      List<Object> all = new ArrayList<>(Arrays.asList(args));
      // A Promise is appended only when the method declares more parameters than were passed;
      // otherwise nothing resolves and call returns null.
      if (method.getParameterCount() > args.length) {
        all.add(new Promise() {
          @Override public void resolve(Object value) {
            // A WritableMap becomes a plain HashMap, so tests can compare it with Map.of.
            result[0] = value instanceof WritableMap ? ((WritableMap) value).toHashMap() : value;
            System.out.println(name + " -> " + result[0]);
          }
          @Override public void reject(String code, String message) {
            System.out.println(name + " rejected: " + message);
          }
        });
      }
      // The result is read right after invoke returns, so a promise resolved later on another
      // thread leaves call returning null.
      method.invoke(module, all.toArray());
    }
    return result[0];
  }

  @Test
  public void run() throws Exception {
    // The shared text comes from -Dtext, defaulting to "hello".
    Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, System.getProperty("text", "hello"));
    Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    // This sets the current activity that data, moveTaskToBack and close act on.
    context.onHostResume(activity);

    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage reactPackage : new ReactPackage[] {new QviCommonPackage(), new QviProtocolPackage()}) {
      modules.addAll(reactPackage.createNativeModules(context));
    }
    // Index 1 is the protocol module only if the common package gives exactly one module.
    NativeModule common = modules.get(0), protocol = modules.get(1);
    // The params field arrives as a JSON string and is parsed back into an object for the echo; a
    // non-JSON value makes the emit throw.
    context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (eventName, data) -> {
      Map<String, Object> event = ((WritableMap) data).toHashMap();
      System.out.println(eventName + ": " + event);
      try {
        JSONObject echo = new JSONObject().put("method", event.get("method")).put("url", event.get("url"))
            .put("params", new JSONObject((String) event.get("params"))).put("data", event.get("data"));
        call(protocol, "respond", event.get("uid"), 200, "application/json", echo.toString());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });

    for (NativeModule module : modules) {
      System.out.println(module.getName() + " constants: " + ((ReactContextBaseJavaModule) module).getConstants());
    }
    call(common, "data");
    call(common, "nativeSeed");
    call(common, "getNativeSeed");
    call(common, "getPackageInfo");
    // The unboxing needs findRandomOpenPort to resolve synchronously; a null result throws here.
    int found = (Integer) call(protocol, "findRandomOpenPort");
    call(protocol, "checkPortAvailable", found);
    call(protocol, "getLocalIpAddress");
    // -Dport overrides the found port, which then goes unchecked.
    int port = Integer.getInteger("port", found);
    call(protocol, "start", port, "");
    System.out.println("serving on http://127.0.0.1:" + port + "/");
    // Requests are served for -Dseconds, defaulting to 30.
    Thread.sleep(1000L * Integer.getInteger("seconds", 30));
    call(common, "moveTaskToBack", true);
    call(common, "close");
    System.out.println("activity finishing: " + activity.isFinishing());
    // Listeners run before the activity is cleared, so the protocol module can stop its server
    // here.
    context.onHostDestroy();
    System.out.println("stopped");
  }
}
