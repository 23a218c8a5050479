/*
 * Exposes a handful of Android host facts and actions to React Native JavaScript under the name
 * QVICommon. When the bridge asks for constants, getConstants reports two fixed strings, whether a
 * soft navigation bar is shown and that bar's height in dp. Both bar values come from the same
 * system resource lookups in hasPermanentMenuKey. At runtime JS can close or background the
 * current activity, read text shared into it through a send intent, and read the install and
 * update times. JS can also get a 64-character random string, which nativeSeed generates and
 * stores in currentKey for later reads by getNativeSeed.
 */
package io.quanta.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class QviCommonModule extends ReactContextBaseJavaModule {

  //============================================
  // C O N S T R U C T O R
  //============================================
  private String currentKey = "";
  public QviCommonModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  //============================================
  // P R I V A T E
  //============================================

  private float getSoftMenuBarHeight(DisplayMetrics metrics) {

    // get soft menu bar height
    if (hasPermanentMenuKey()) { return 0; }
    // Returns 0 when hasPermanentMenuKey reports no soft bar. Otherwise the platform's
    // navigation_bar_height dimension is converted from pixels to dp by dividing by density; for
    // example, 126 px at density 3.0 gives 42 dp. If the resource is not found, the result stays
    // 0.
    Context c = getReactApplicationContext();
    Resources resources = c.getResources();
    int resourceIdSoftMenu = resources.getIdentifier("navigation_bar_height", "dimen", "android");
    float heightInDps = 0.0f;
    if (resourceIdSoftMenu > 0) {
      int heightInPx = c.getResources().getDimensionPixelSize(resourceIdSoftMenu);
      heightInDps = heightInPx / metrics.density;
    }
    return heightInDps;
  }

  /**
   * Reads the platform bool config_showNavigationBar and inverts it, so a missing resource (id 0)
   * and a false value both count as a permanent key. That makes SOFT_MENU_BAR_ENABLED false and
   * the reported height 0.
   */
  private boolean hasPermanentMenuKey() {
    Context c = getReactApplicationContext();
    Resources resources = c.getResources();
    int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
    return !(id > 0 && resources.getBoolean(id));
  }

  /**
   * Builds 64 characters, each picked by SecureRandom with equal chance from the 96-character
   * alphabet. That gives about 64 × log2(96), roughly 421 bits.
   */
  public static String random() {
    // characters 32..127, indexed by (code - 32)
    String alphabet = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~\u007f";
    SecureRandom rand = new SecureRandom();
    StringBuilder textBuffer = new StringBuilder();
    for (int i = 0; i < 64; i++) {
      textBuffer.append(alphabet.charAt(rand.nextInt(alphabet.length())));
    }
    return textBuffer.toString();
  }

  //============================================
  // O B J E C T  M E T H O D S
  //============================================

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();

    DisplayMetrics metrics = getReactApplicationContext().getResources().getDisplayMetrics();

    constants.put("VAULT_SALT", "VAULT_SALT_PLACEHOLDER");
    constants.put("VAULT_SALT_LEVEL_2", "VAULT_SALT_LEVEL_2_PLACEHOLDER");


    // soft menu bar
    constants.put("SOFT_MENU_BAR_ENABLED", !hasPermanentMenuKey());
    constants.put("SOFT_MENU_BAR_HEIGHT", getSoftMenuBarHeight(metrics));

    return constants;
  }

  @Override
  public String getName() {
    // Name under which JavaScript finds this module in NativeModules.
    return "QVICommon";
  }

  //============================================
  // M E T H O D S  E X P O S E D  TO  JS
  //============================================
  @ReactMethod
  public void close(){
    getCurrentActivity().finish();
  }

  @ReactMethod
  public void data(Promise promise){
    // Reads the current activity's launch intent again on every call, through processIntent.
    promise.resolve(this.processIntent());
  }

  @ReactMethod
  public void getNativeSeed(Promise promise){
    // Returns whatever nativeSeed last stored without generating a new value, so every call
    // between two nativeSeed calls sees the same string; before any nativeSeed call it returns the
    // field's initial value.
    promise.resolve(this.currentKey);
  }

  @ReactMethod
  public void getPackageInfo(Promise promise){
    try {
      final Context context = getReactApplicationContext();
      final PackageManager packageManager = context.getPackageManager();
      // Flags 0 asks for no extra package data; only the two timestamps are used.
      PackageInfo packageInfo  = packageManager.getPackageInfo(context.getPackageName(), 0);
      long firstInstallTime = packageInfo.firstInstallTime;
      long lastUpdateTime = packageInfo.lastUpdateTime;
      // Formats the time in the device's default time zone as a month/day/year 24-hour string. The
      // raw milliseconds are also sent, as doubles, because a bridge WritableMap has no long type;
      // epoch millisecond values fit a double exactly.
      String installedDateString = DateFormat.format("MM/dd/yyyy HH:mm:ss", new Date(firstInstallTime)).toString();
      String updateDateString = DateFormat.format("MM/dd/yyyy HH:mm:ss", new Date(lastUpdateTime)).toString();
      WritableMap data = Arguments.createMap();
      data.putString("installedDateString", installedDateString);
      data.putString("updateDateString", updateDateString);
      data.putDouble("installedTime", firstInstallTime);
      data.putDouble("lastUpdateTime", lastUpdateTime);
      promise.resolve(data);
    }catch (PackageManager.NameNotFoundException e){
      e.printStackTrace();
      // Both failure paths log the stack trace and reject with a null code and the exception
      // message.
      promise.reject(null, e.getMessage());
    }catch (Exception e){
      e.printStackTrace();
      promise.reject(null, e.getMessage());
    }
  }

  @ReactMethod
  public void moveTaskToBack(boolean nonRoot){
    getCurrentActivity().moveTaskToBack(nonRoot);
  }

  @ReactMethod
  public void nativeSeed(Promise promise){
    // Each call replaces currentKey with a fresh random string and resolves with that same string.
    this.currentKey = random();
    promise.resolve(this.currentKey);
  }

  //============================================
  // H E L P E R
  //============================================
  public WritableMap processIntent(){
    // Both fields start with defaults, so the map carries both keys even when there is no activity
    // or no matching share. value is filled only for an ACTION_SEND intent whose type is exactly
    // text/plain; a null type becomes an empty string before that test.
    WritableMap map = Arguments.createMap();
    String type="", data="";
    Activity activity = getCurrentActivity();
    if (activity != null) {
      Intent intent = activity.getIntent();
      String action = intent.getAction();
      type = intent.getType();
      if(type == null){type="";}
      if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)) {
        data = intent.getStringExtra(Intent.EXTRA_TEXT);
      }
    }
    map.putString("type", type);
    map.putString("value", data);
    return map;
  }

}
