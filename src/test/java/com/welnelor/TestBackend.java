package com.welnelor;

import android.content.Context;

import com.welnelor.ui.LoginActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

import stubserver.StandInServer;

/** The stand-in server, started once in this process on the port that assets/config.json gives the app. */
public final class TestBackend {
  private static StandInServer server;

  private TestBackend() {}

  public static synchronized StandInServer get() {
    if (server == null) {
      try {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/config.json")), "UTF-8"));
        int port = Integer.parseInt(config.getJSONObject("socketio").getString("port"));
        server = new StandInServer();
        server.start(port, port);
      } catch (Exception e) {
        throw new IllegalStateException("Stand-in server did not start", e);
      }
    }
    return server;
  }

  /** A new account on the server, stored in the app as LoginActivity stores a sign-in. Returns the token. */
  public static String signIn(Context context, String email) throws Exception {
    String token = get().addUser(email, "Secret123!");
    JSONObject login = new JSONObject().put("token", token).put("user", new JSONObject(get().user(email)));
    LoginActivity.storeLogin(context, login);
    return token;
  }
}
