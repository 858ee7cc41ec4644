/*
 * Talks to the account server that managed sign-in, SMS and calls rely on. request posts a JSON
 * body to a path under the base address and returns the parsed answer. begin stores the login
 * answer as the session, and clientBody builds the account and token that later calls send.
 * Network work runs on the shared IO pool, and results reach the UI by posting to the main looper.
 * The session is one volatile object, replaced whole on sign-in and cleared by end.
 */
package com.veldanor.history;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import JavaVoipCommonCodebaseItf.Sms.ISms;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.Sms.Sms;
import app.debugsettings.LoginFragment;
import com.itelsophtphone.contacts.R;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.application.MobileVoipApplication;

/**
 * Client of the account server: JSON over HTTP POST to the address of the setting "server" in
 * the preferences "managed_client". With no address set the app is not set up for a managed
 * account, and sign-in and SMS go through the VoIP engine.
 */
public final class ManagedClient {
  /** An answer of the server other than 200, with its HTTP code. */
  public static final class ApiError extends Exception { public final int code; ApiError(int code, String message) { super(message); this.code = code; } }
  /**
   * An unbounded cached pool shared by sign-in, SMS and managed calls.
   */
  public static final ExecutorService IO = Executors.newCachedThreadPool();
  /**
   * SMS references count up from here, so the first managed SMS gets 900001.
   */
  private static final AtomicInteger references = new AtomicInteger(900000);
  /**
   * The login answer with account filled in, or null when there is no managed session.
   */
  private static volatile JSONObject session;
  private ManagedClient() {}

  static Context context() { return MobileApplication.instance; }
  /** The account server's base address, or null when the app is not set up for one. */
  public static String server() { return context().getSharedPreferences("managed_client", Context.MODE_PRIVATE).getString("server", null); }
  public static void setServer(Context c, String url) { c.getSharedPreferences("managed_client", Context.MODE_PRIVATE).edit().putString("server", url).apply(); }
  public static boolean active() { return session != null; }
  /** The signed-in account of the managed session, or null. */
  static String account() { JSONObject s = session; return s == null ? null : s.optString("account", null); }
  static JSONObject session() { return session; }
  public static void end() { session = null; }

  /** The body every call of the signed-in session starts from: its account and token. */
  public static JSONObject clientBody() throws Exception {
    JSONObject s = session; if (s == null) throw new ApiError(401, "No managed session");
    return new JSONObject().put("account", s.getString("account")).put("token", s.getString("token"));
  }

  /** Posts the body to the path and returns the JSON answer; another code than 200 throws ApiError. */
  public static JSONObject request(String path, JSONObject body, int timeoutMs) throws Exception {
    String base = server(); if (base == null) throw new ApiError(503, "No account server");
    // The path is joined with exactly one slash: base "x" and path "sms/send" give "x/sms/send",
    // and base "x/" gives the same.
    HttpURLConnection connection = (HttpURLConnection) new URL(base.endsWith("/") ? base + path : base + "/" + path).openConnection();
    try {
      // The same timeout bounds connecting and each read.
      connection.setConnectTimeout(timeoutMs); connection.setReadTimeout(timeoutMs); connection.setRequestMethod("POST"); connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      int code = connection.getResponseCode();
      // Codes from 400 up carry their body on the error stream, which may be null; read then gives
      // empty text.
      String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
      // Any code but 200, even another 2xx, becomes an ApiError holding the answer's text.
      if (code != 200) throw new ApiError(code, text);
      // An empty 200 answer counts as an empty object; a body that isn't JSON throws
      // JSONException.
      return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    } finally { connection.disconnect(); }
  }

  private static String read(InputStream in) throws Exception {
    if (in == null) return "";
    // Reads 8 KB at a time until read returns -1, then decodes everything as UTF-8 at once, so a
    // character split across two reads stays intact.
    try (InputStream stream = in) { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int n; while ((n = stream.read(buffer)) > 0) out.write(buffer, 0, n); return new String(out.toByteArray(), StandardCharsets.UTF_8); }
  }

  /**
   * Signs in through the account server when the app is set up for one, and answers true; the
   * page then shows the result. Else it answers false, and the page signs in through the engine.
   */
  public static boolean begin(LoginFragment page) {
    // Both fields are trimmed below; an empty one also leaves sign-in to the engine.
    if (server() == null || page.getView() == null) return false;
    View root = page.getView();
    String user = ((EditText) root.findViewById(R.id.EditTextSettingsName)).getText().toString().trim();
    String password = ((EditText) root.findViewById(R.id.EditTextSettingsPassword)).getText().toString().trim();
    if (user.isEmpty() || password.isEmpty()) return false;
    Handler main = new Handler(Looper.getMainLooper());
    IO.execute(() -> {
      String failure = null;
      // 401 and 403 mean wrong credentials. Any other code, including 503 when no server is set,
      // is reported with its number. Any other failure, such as the network or a non-JSON answer,
      // is reported as unreachable. failure stays null on success.
      try {
        JSONObject answer = request("client/login", new JSONObject().put("user", user).put("password", password), 10000);
        // put returns the answer itself, so the session is the server's answer, with account set
        // to the server's value or else the typed user name.
        session = answer.put("account", answer.optString("account", user));
      } catch (ApiError error) { failure = error.code == 401 || error.code == 403 ? "The user name or password is not correct." : "The account server answered " + error.code + "."; }
      catch (Exception error) { failure = "The account server can't be reached."; }
      final String message = failure;
      // The page hears the new state as from the engine; a refusal is also shown to the user.
      main.post(() -> {
        // LoggedOn on success; otherwise LoggedOnFailed, with the error header and text added
        // below.
        Intent state = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE").putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", (message == null ? IUserAccount.UserState.LoggedOn : IUserAccount.UserState.LoggedOnFailed).getId());
        if (message != null) state.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", "Log on failed").putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", message);
        context().sendBroadcast(state);
        if (message != null) ((MobileVoipApplication) MobileApplication.instance).controller.showMessage("Log on failed", message, 1, Gravity.CENTER);
      });
    });
    return true;
  }

  /**
   * Sends an SMS: through the account server while a managed session is active, its result
   * reported to the call hub as the engine's would be; else by the engine's Sms. Returns 0 when
   * the message was taken, and fills reference[0].
   */
  public static int sendSms(Sms engine, int[] reference, String number, String body) {
    // Without a managed session, the engine's return value and reference are passed back
    // unchanged.
    if (!active()) return engine.SendSms(reference, number, body);
    // The reference is filled and 0 is returned before the request runs, so the outcome arrives
    // only through ISmsResult with this same reference.
    final int ref = references.incrementAndGet(); reference[0] = ref;
    Handler main = new Handler(Looper.getMainLooper());
    IO.execute(() -> {
      ISms.SmsResult result;
      // clientBody throws ApiError 401 if the session ended in the meantime, which counts as
      // Failed. Only a 402 from the server maps to BalanceTooLow.
      try { request("sms/send", clientBody().put("to", number).put("text", body), 10000); result = ISms.SmsResult.Success; }
      catch (ApiError error) { result = error.code == 402 ? ISms.SmsResult.BalanceTooLow : ISms.SmsResult.Failed; }
      catch (Exception error) { result = ISms.SmsResult.Failed; }
      final ISms.SmsResult done = result;
      // Reported on the main thread, with empty text.
      main.post(() -> ((MobileVoipApplication) MobileApplication.instance).communication.ISmsResult(ref, done, ""));
    });
    return 0;
  }
}
