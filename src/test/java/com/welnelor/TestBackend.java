package com.welnelor;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.welnelor.database.CacheDatabase;
import com.welnelor.database.TransactionLogHelper;
import com.welnelor.sync.SyncService;
import com.welnelor.ui.LoginActivity;

import io.socket.client.Socket;

import java.lang.reflect.Field;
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

  /**
   * Statics outlive a test while Android state is reset: the app's signed-in socket, the adapter SyncService keeps and
   * the two database singletons would still belong to an earlier test's application. Drops them so the app makes its own.
   * The sockets share one static OkHttp client, whose five requests a host an earlier test's sockets may still hold:
   * this test's sockets get a client of their own.
   */
  public static void freshApp() throws Exception {
    setStatic(io.socket.engineio.client.Socket.class, "defaultOkHttpClient", null);
    Socket old = (Socket) setStatic(MainApplication.class, "socket", null);
    if (old != null) old.close();
    setStatic(SyncService.class, "syncAdapter", null);
    for (Class<?> helper : new Class<?>[] {TransactionLogHelper.class, CacheDatabase.class}) {
      SQLiteOpenHelper instance = (SQLiteOpenHelper) setStatic(helper, "instance", null);
      if (instance != null) instance.close();
    }
  }

  /** Sets a private static field and returns what it held. */
  public static Object setStatic(Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    Object old = field.get(null);
    field.set(null, value);
    return old;
  }

  /** A new account on the server, stored in the app as LoginActivity stores a sign-in. Returns the token. */
  public static String signIn(Context context, String email) throws Exception {
    String token = get().addUser(email, "Secret123!");
    JSONObject login = new JSONObject().put("token", token).put("user", new JSONObject(get().user(email)));
    LoginActivity.storeLogin(context, login);
    return token;
  }
}
