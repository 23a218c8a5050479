package io.quanta.protocol;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class QviProtocolServer extends g.a.a.a_2  {
  private Map<String, g.a.a.a_2.o> responses;
  private ReactContext reactContext;

  public QviProtocolServer(ReactContext reactContext, int port) {
    super(port);
    this.reactContext = reactContext;
    this.responses = new HashMap<>();
  }

  private WritableMap requestToMap(g.a.a.a_2.m request, String uid) throws IOException, g.a.a.a_2.p {
    g.a.a.a_2.n method = request.e();

    WritableMap data = Arguments.createMap();
    Map<String, String> headers = request.b();
    Map<String, String> params = request.c();
    Map<String, String> body = new HashMap<>();

    data.putString("headers", (new JSONObject(headers)).toString());
    data.putString("params", (new JSONObject(params)).toString());
    data.putString("url", request.d());
    data.putString("method", method.name());
    data.putString("uid", uid);

    try{
      request.a(body);
      data.putString("body", request.a());
      data.putString("data",  body.get("postData"));
    }catch (Exception e){
      data.putString("body", "{}");
    }

    return data;
  }

  private void emitEvent(ReactContext reactContext, String eventName, WritableMap map){
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, map);
  }

  @Override public g.a.a.a_2.o a(g.a.a.a_2.m request) {

    // create a unique string
    Random random = new Random();
    int rand = random.nextInt(10000);
    String uid =  String.format("%d.%d",System.currentTimeMillis(), rand);

    WritableMap eventMap;

    try {
      eventMap = requestToMap(request, uid);
    } catch (IOException ioe) {
      return g.a.a.a_2.a(g.a.a.a_2.o.d_2.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
    } catch (g.a.a.a_2.p re) {
      return g.a.a.a_2.a(re.a(), "text/plain", re.getMessage());
    } catch(Exception e){
      return g.a.a.a_2.a(
        g.a.a.a_2.o.d_2.INTERNAL_ERROR,
        "text/html",
        "<html><body><h1>Error</h1>"+e.toString()+"</body></html>"
      );
    }

    this.emitEvent(this.reactContext, "protocolResponseReceived", eventMap);

    // ----------------------------------------
    // wait for the response from RN to return.
    // receiving response is handled by setResponse,
    // called from QviProtocolModule.respond
    // ----------------------------------------
    while(this.responses.get(uid) == null){
      try{Thread.sleep(200);}catch (Exception e){}
    }

    // grab the response stored for this uid so
    // we can pass it back to the server
    g.a.a.a_2.o serverResponse = responses.get(uid);
    responses.remove(uid);

    return serverResponse;
  }

  protected g.a.a.a_2.o addCorsHeaders(g.a.a.a_2.o response, String origin) {
    response.a("Access-Control-Allow-Origin", origin);
    response.a("Access-Control-Allow-Credentials", "true");
    response.a("Access-Control-Allow-Methods", "GET");
    response.a("Access-Control-Max-Age", "151200");
    return response;
  }

  public void setResponse(String uid, int statusCode, String mimeType, String response) {
    // ----------------------------------------
    // the JS side has answered the emitted
    // request at this point. store the response
    // for the waiting request handler.
    // ----------------------------------------

    try{
      g.a.a.a_2.o.d_2 status = g.a.a.a_2.o.d_2.f(statusCode);
      g.a.a.a_2.o serverResponse = g.a.a.a_2.a(status, mimeType, response);
      addCorsHeaders(serverResponse, "*");
      this.responses.put(uid, serverResponse);
    }catch (Exception e){
      g.a.a.a_2.o serverResponse = g.a.a.a_2.a(
        g.a.a.a_2.o.d_2.INTERNAL_ERROR,
        "text/plain",
        "SERVER INTERNAL ERROR: IOException: " + e.getMessage());
      this.responses.put(uid, serverResponse);
    }
  }
}
