/*
 * Tests the QVICommon module under Robolectric, calling its bridge methods through
 * HostExample.call. setUp builds a fresh context and module for each test, so no seed or activity
 * carries over between tests. resume starts an Activity for a given intent and makes it the
 * context's current activity, and data, moveTaskToBack and close all read that activity.
 */
package io.quanta.common;

import static io.quanta.HostExample.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QviCommonModuleTest {
  private ReactApplicationContext context;
  private QviCommonModule module;

  @Before
  public void setUp() {
    context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    // The cast relies on the package listing QviCommonModule first.
    module = (QviCommonModule) new QviCommonPackage().createNativeModules(context).get(0);
  }

  private Activity resume(Intent intent) {
    Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
    // Until this runs, getCurrentActivity gives null; the first check in
    // dataIsEmptyForOtherIntentsAndWithoutActivity covers that case.
    context.onHostResume(activity);
    return activity;
  }

  @Test
  public void packageGivesTheModule() {
    assertEquals("QVICommon", module.getName());
    assertTrue(new QviCommonPackage().createViewManagers(context).isEmpty());
  }

  @Test
  public void constantsShowNoSoftBarWhenTheMenuKeyIsPermanent() {
    Map<String, Object> constants = module.getConstants();
    assertEquals("VAULT_SALT_PLACEHOLDER", constants.get("VAULT_SALT"));
    assertEquals("VAULT_SALT_LEVEL_2_PLACEHOLDER", constants.get("VAULT_SALT_LEVEL_2"));
    assertFalse((Boolean) constants.get("SOFT_MENU_BAR_ENABLED"));
    // assertEquals(Object, Object) uses equals, so the constant must be a Float; a Double 0.0
    // would fail.
    assertEquals(0f, constants.get("SOFT_MENU_BAR_HEIGHT"));
  }

  @Test
  public void dataGivesSharedText() throws Exception {
    resume(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared"));
    assertEquals(Map.of("type", "text/plain", "value", "shared"), call(module, "data"));
  }

  @Test
  public void dataIsEmptyForOtherIntentsAndWithoutActivity() throws Exception {
    // No activity has been resumed yet, so both fields are empty strings.
    assertEquals(Map.of("type", "", "value", ""), call(module, "data"));
    resume(new Intent(Intent.ACTION_VIEW).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "x"));
    // The type is read from any intent, but the value only from ACTION_SEND with text/plain.
    assertEquals(Map.of("type", "text/plain", "value", ""), call(module, "data"));
    resume(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "x"));
    assertEquals(Map.of("type", "image/png", "value", ""), call(module, "data"));
  }

  @Test
  public void nativeSeedIsKeptUntilReplaced() throws Exception {
    String seed = (String) call(module, "nativeSeed");
    assertEquals(seed, call(module, "getNativeSeed"));
    assertEquals(64, seed.length());
    // Every character must lie in 32..127 inclusive.
    assertTrue(seed.chars().allMatch(c -> c >= 32 && c <= 127));
    String next = seed;
    // Up to five more draws allow a new seed to repeat the old one by chance; five repeats in a
    // row fail the test.
    for (int i = 0; i < 5 && next.equals(seed); i++) { next = (String) call(module, "nativeSeed"); }
    assertNotEquals(seed, next);
    assertEquals(next, call(module, "getNativeSeed"));
  }

  @Test
  public void packageInfoGivesTimesAndDates() throws Exception {
    Map<?, ?> info = (Map<?, ?>) call(module, "getPackageInfo");
    assertTrue(info.get("installedTime") instanceof Double && info.get("lastUpdateTime") instanceof Double);
    // Two-digit day and month fields, a four-digit year, then hh:mm:ss.
    String date = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d";
    assertTrue(((String) info.get("installedDateString")).matches(date));
    assertTrue(((String) info.get("updateDateString")).matches(date));
  }

  @Test
  public void closeAndMoveTaskToBackReachTheActivity() throws Exception {
    Activity activity = resume(new Intent());
    call(module, "moveTaskToBack", true);
    // The Robolectric shadow records the moveTaskToBack call.
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    call(module, "close");
    assertTrue(activity.isFinishing());
  }
}
