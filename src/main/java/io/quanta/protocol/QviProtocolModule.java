/*
 * Lets JavaScript run an embedded HTTP server and inspect the device's network. The server
 * instance and its port are static fields, so every module instance shares one server. start
 * records the port, and startServer creates the QviProtocolServer on first use. respond forwards
 * JS answers to that server, and stop or host destruction shuts it down and clears both fields.
 * Helper methods check whether a port can be bound, ask the OS for a free port and report a local
 * address.
 */
package io.quanta.protocol;

import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Enumeration;

public class QviProtocolModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

  // ================================
  // P R O T O C O L   S E R V E R
  // ================================

  private static QviProtocolServer instance;
  private static final String MODULE_NAME = "QVIProtocol";
  private static int port = 0;
  ReactApplicationContext reactContext;

  //===========================================
  // C O N S T R U C T O R
  //===========================================
  public QviProtocolModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    this.reactContext.addLifecycleEventListener(this);
  }

  private void startServer(){
    // Does nothing while no port is set. An existing instance is reused, so a new port passed to
    // start only takes effect after stopServer has cleared the instance; failures to start are
    // only logged.
    if(QviProtocolModule.port == 0){return;}
    if(QviProtocolModule.instance == null){
      QviProtocolModule.instance = new QviProtocolServer(reactContext, QviProtocolModule.port);
    }
    try {
      if(!QviProtocolModule.instance.isAlive()){ QviProtocolModule.instance.start(); }
    } catch (IOException ioe) {
      Log.e(QviProtocolModule.MODULE_NAME, ioe.getMessage());
    }
  }

  private void stopServer(){
    // Resetting port to 0 means startServer cannot reopen the server until start supplies a port
    // again.
    if(QviProtocolModule.instance != null){
      QviProtocolModule.instance.stop();
      QviProtocolModule.instance = null;
      QviProtocolModule.port = 0;
    }
  }

  @Override
  public String getName() {
    return QviProtocolModule.MODULE_NAME;
  }

  //============================================
  // L I F E C Y C L E  M E T H O D S
  //============================================
  @Override
  public void onHostDestroy() {
    this.stopServer();
  }

  @Override
  public void onHostResume() {}

  @Override
  public void onHostPause() {}

  //===========================================
  // R E A C T  -  E X P O S E D - M E T H O D S
  //===========================================

  @ReactMethod
  public Integer checkPortAvailable(int portToCheck, Promise promise){


    // The port counts as available if a ServerSocket can bind to it and then close. Any
    // IOException, such as the port already being in use, resolves 0 instead of rejecting.
    try {
      ServerSocket socket = new ServerSocket(portToCheck);
      socket.close();
      promise.resolve(portToCheck);
      return portToCheck;
    } catch (IOException e) {
      promise.resolve(0);
      return 0;
    }

  }

  @ReactMethod


  public Integer findRandomOpenPort(Promise promise) {

    try {

      // Port 0 lets the operating system choose a free ephemeral port, which is read back before
      // the socket closes.
      ServerSocket socket = new ServerSocket(0);
      int port = socket.getLocalPort();
      Log.w(MODULE_NAME, "port:"+port);
      socket.close();
      promise.resolve(port);
      return port;
    } catch (IOException e) {
      promise.resolve(0);
      return 0;
    }
  }

  @ReactMethod
  public String getLocalIpAddress(Promise promise){
    try {
      // Walks every interface and address in enumeration order and resolves the first non-loopback
      // address that IpAddressUtils.isValidAddress accepts. If none qualifies or the enumeration
      // throws, it falls back to 127.0.0.1.
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress()) {

            String ipString = inetAddress.getHostAddress();
            if (IpAddressUtils.isValidAddress(ipString)) {
              Log.w(MODULE_NAME, "local IP: "+ipString);
              promise.resolve(ipString);
              return ipString;
            }
          }
        }
      }
    } catch (SocketException ex) {
      Log.e(MODULE_NAME, ex.toString());
    }
    promise.resolve("127.0.0.1");
    return "127.0.0.1";
  }

  @ReactMethod
  public void respond(String uid, int status, String mimeType, String json){
    // Answers the request identified by uid; a call made while no server exists is dropped.
    if(instance != null){
      instance.setResponse(uid, status, mimeType, json);
    }
  }

  @ReactMethod
  public void start(int port, String uri){
    // Stores the port statically first so that startServer can read it.
    QviProtocolModule.port = port;
    this.startServer();
  }

  @ReactMethod
  public void stop(){
    this.stopServer();
  }

}
