/*
 * Tests the QVIProtocol module. It covers the port helpers, the local address, and the HTTP
 * server, which turns each request into a JS event and answers with whatever JS passes to respond.
 * Each test that serves requests first registers an emitter through setJSModule. That emitter
 * either answers at once or never answers, the latter to hold a request open. tearDown stops the
 * server after every test, started or not. IpAddressUtils is checked here too.
 */
package io.quanta.protocol;

import static io.quanta.HostExample.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QviProtocolModuleTest {
  private ReactApplicationContext context;
  private QviProtocolModule module;

  @Before
  public void setUp() {
    context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    module = (QviProtocolModule) new QviProtocolPackage().createNativeModules(context).get(0);
  }

  @After
  public void tearDown() throws Exception {
    // Runs even where no server was started, so stop must tolerate that.
    call(module, "stop");
  }

  private static boolean free(int port) {
    // Binding succeeds only if the port is unused; try-with-resources releases it at once.
    try (ServerSocket socket = new ServerSocket(port)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private int startServer() throws Exception {
    int port = (Integer) call(module, "findRandomOpenPort");
    call(module, "start", port, "");
    // The port must already be bound when start's call returns.
    assertFalse(free(port));
    return port;
  }

  @Test
  public void packageGivesTheModule() {
    assertEquals("QVIProtocol", module.getName());
    assertTrue(new QviProtocolPackage().createViewManagers(context).isEmpty());
  }

  @Test
  public void portsAreCheckedAndFound() throws Exception {
    int port = (Integer) call(module, "findRandomOpenPort");
    assertTrue(port > 0 && free(port));
    assertEquals(port, call(module, "checkPortAvailable", port));
    // Port 0 lets the OS pick; while held, checkPortAvailable answers 0 instead of the port.
    try (ServerSocket held = new ServerSocket(0)) {
      assertEquals(0, call(module, "checkPortAvailable", held.getLocalPort()));
    }
  }

  @Test
  public void localIpAddressIsIpv4() throws Exception {
    assertTrue(((String) call(module, "getLocalIpAddress")).matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
  }

  @Test
  public void requestsGoToJsAndItsAnswerComesBack() throws Exception {
    List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    // The emitter answers from inside emit, with status 201 and a body of method plus data.
    context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
      Map<String, Object> event = ((WritableMap) data).toHashMap();
      events.add(event);
      try {
        call(module, "respond", event.get("uid"), 201, "text/plain", event.get("method") + " " + event.get("data"));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    int port = startServer();

    HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/a?b=1").openConnection();
    assertEquals(201, get.getResponseCode());
    assertEquals("*", get.getHeaderField("Access-Control-Allow-Origin"));
    assertEquals("GET", get.getHeaderField("Access-Control-Allow-Methods"));
    // A GET has no body, so data is null and string concatenation yields "GET null".
    assertEquals("GET null", new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

    HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/p").openConnection();
    post.setDoOutput(true);
    post.setRequestProperty("Content-Type", "application/json");
    try (OutputStream out = post.getOutputStream()) { out.write("{\"a\":1}".getBytes(StandardCharsets.UTF_8)); }
    assertEquals(201, post.getResponseCode());
    assertEquals("POST {\"a\":1}", new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

    assertEquals("/a", events.get(0).get("url"));
    // The query b=1 arrives as a JSON object string with the value as a string.
    assertEquals("{\"b\":\"1\"}", events.get(0).get("params"));
    assertEquals("/p", events.get(1).get("url"));
    assertFalse(events.get(0).get("uid").equals(events.get(1).get("uid")));
  }

  private static boolean requestWaiting() {
    // A request still waiting for JS keeps a thread with this name prefix alive.
    return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("NanoHttpd Request Processor"));
  }

  @Test
  public void stopAndHostDestroyFreeThePortAndEndWaitingRequestsAfterASecondStart() throws Exception {
    CountDownLatch asked = new CountDownLatch(1);
    // This emitter never responds, so the request stays waiting; the latch only shows it reached
    // JS.
    context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> asked.countDown());
    int port = startServer();
    // A second start on the same running port; the later checks still require stop to free the
    // port and end the waiting request.
    call(module, "start", port, "");
    try (Socket client = new Socket("127.0.0.1", port)) {
      client.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      assertTrue(asked.await(5, TimeUnit.SECONDS));
      // Stop happens while the client socket is open and its request is unanswered.
      call(module, "stop");
    }
    assertTrue(free(port));
    // Polls up to 50 × 100 ms = 5 s for the request thread to end.
    for (int i = 0; i < 50 && requestWaiting(); i++) { Thread.sleep(100); }
    assertFalse(requestWaiting());
    port = startServer();
    // Host destroy alone must free the port, with no stop call.
    context.onHostDestroy();
    assertTrue(free(port));
  }

  @Test
  public void respondWithoutServerAndStartOnBusyPortDoNotThrow() throws Exception {
    // call rethrows any exception from the module, so these calls must complete normally.
    call(module, "respond", "1.2", 200, "text/plain", "x");
    try (ServerSocket held = new ServerSocket(0)) {
      call(module, "start", held.getLocalPort(), "");
    }
  }

  @Test
  public void onlyDottedQuadsAreValidAddresses() {
    assertTrue(IpAddressUtils.isValidAddress("192.168.0.255"));
    assertTrue(IpAddressUtils.isValidAddress("0.0.0.0"));
    // Each bad input is passed as the assertion message, naming the one that failed.
    for (String bad : new String[] {null, "", "1.2.3", "1.2.3.4.5", "256.1.1.1", "1.2.3.-4", "a.b.c.d", "fe80::1%wlan0"}) {
      assertFalse(bad, IpAddressUtils.isValidAddress(bad));
    }
  }
}
