/*
 * Embedded NanoHTTPD server that hands each HTTP request to JavaScript and waits for JavaScript to
 * supply the reply. serve tags each request with a uid and sends it as a protocolResponseReceived
 * event. It then polls the responses map until setResponse, reached through
 * QviProtocolModule.respond, stores a reply under that uid. The map is synchronized because serve
 * runs on the server's request threads while setResponse is called from a different thread.
 */
package io.quanta.protocol;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public class QviProtocolServer extends NanoHTTPD  {
  /**
   * Pending replies keyed by request uid; each entry is removed by the serve call that was waiting
   * for it.
   */
  private Map<String, NanoHTTPD.Response> responses;
  private ReactContext reactContext;

  public QviProtocolServer(ReactContext reactContext, int port) {
    super(port);
    this.reactContext = reactContext;
    this.responses = Collections.synchronizedMap(new HashMap<>());
  }

  /**
   * Flattens the request for the JS event, turning headers and query parameters into JSON strings.
   * parseBody fills body, where NanoHTTPD puts a raw request body under postData. If parsing
   * throws, body is set to "{}" and data is left out.
   */
  private WritableMap requestToMap(NanoHTTPD.IHTTPSession request, String uid) throws IOException, NanoHTTPD.ResponseException {
    NanoHTTPD.Method method = request.getMethod();

    WritableMap data = Arguments.createMap();
    Map<String, String> headers = request.getHeaders();
    Map<String, String> params = request.getParms();
    Map<String, String> body = new HashMap<>();

    data.putString("headers", (new JSONObject(headers)).toString());
    data.putString("params", (new JSONObject(params)).toString());
    data.putString("url", request.getUri());
    data.putString("method", method.name());
    data.putString("uid", uid);

    try{
      request.parseBody(body);
      data.putString("body", request.getQueryParameterString());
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

  @Override public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession request) {

    // create a unique string
    Random random = new Random();
    int rand = random.nextInt(10000);
    // The uid joins the current time in milliseconds and a number below 10000; for example, 1234
    // ms and 56 give "1234.56".
    String uid =  String.format("%d.%d",System.currentTimeMillis(), rand);

    WritableMap eventMap;

    // If reading the request fails, the error is answered directly and no event is sent to JS.
    try {
      eventMap = requestToMap(request, uid);
    } catch (IOException ioe) {
      return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
    } catch (NanoHTTPD.ResponseException re) {
      return NanoHTTPD.newFixedLengthResponse(re.getStatus(), "text/plain", re.getMessage());
    } catch(Exception e){
      return NanoHTTPD.newFixedLengthResponse(
        NanoHTTPD.Response.Status.INTERNAL_ERROR,
        "text/html",
        "<html><body><h1>Error</h1>"+e.toString()+"</body></html>"
      );
    }

    this.emitEvent(this.reactContext, "protocolResponseReceived", eventMap);

    // ----------------------------------------
    // wait for the response from RN to return.
    // the wait ends if the server stops.
    // receiving response is handled by setResponse,
    // called from QviProtocolModule.respond
    // ----------------------------------------
    while(this.responses.get(uid) == null && isAlive()){
      // Checks every 200 ms; an interrupt also ends the wait.
      try{Thread.sleep(200);}catch (InterruptedException e){break;}
    }

    // grab the response stored for this uid so
    // we can pass it back to the server
    NanoHTTPD.Response serverResponse = responses.get(uid);
    // Removing the entry keeps the map from growing. If the wait ended without a reply,
    // serverResponse is null here.
    responses.remove(uid);

    return serverResponse;
  }

  protected NanoHTTPD.Response addCorsHeaders(NanoHTTPD.Response response, String origin) {
    // Echoes the given origin, allows credentials and GET only, and lets browsers cache the
    // preflight result for 151200 seconds, which is 42 hours.
    response.addHeader("Access-Control-Allow-Origin", origin);
    response.addHeader("Access-Control-Allow-Credentials", "true");
    response.addHeader("Access-Control-Allow-Methods", "GET");
    response.addHeader("Access-Control-Max-Age", "151200");
    return response;
  }

  public void setResponse(String uid, int statusCode, String mimeType, String response) {
    // ----------------------------------------
    // the JS side has answered the emitted
    // request at this point. store the response
    // for the waiting request handler.
    // ----------------------------------------

    try{
      // Any exception while building the reply stores a 500 text/plain response instead, so the
      // waiting serve call still gets an answer under the same uid.
      NanoHTTPD.Response.Status status = NanoHTTPD.Response.Status.lookup(statusCode);
      NanoHTTPD.Response serverResponse = NanoHTTPD.newFixedLengthResponse(status, mimeType, response);
      addCorsHeaders(serverResponse, "*");
      this.responses.put(uid, serverResponse);
    }catch (Exception e){
      NanoHTTPD.Response serverResponse = NanoHTTPD.newFixedLengthResponse(
        NanoHTTPD.Response.Status.INTERNAL_ERROR,
        "text/plain",
        "SERVER INTERNAL ERROR: IOException: " + e.getMessage());
      this.responses.put(uid, serverResponse);
    }
  }
}
