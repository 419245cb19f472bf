package com.welnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import com.welnelor.sync.SyncAuthenticatorService;
import com.welnelor.sync.SyncService;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The account authenticator the sync account needs, as the account manager finds, binds and asks it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountAuthenticatorJobTest {

  @Before
  public void setUp() throws Exception {
    TestBackend.freshApp();
  }

  @After
  public void tearDown() throws Exception {
    TestBackend.freshApp();
  }

  /** The service the system finds for this action, and the value of an attribute of the xml its meta-data names. */
  static String declared(Application app, String action, String attribute) throws Exception {
    ServiceInfo info = app.getPackageManager().resolveService(new Intent(action).setPackage(app.getPackageName()), PackageManager.GET_META_DATA).serviceInfo;
    XmlResourceParser xml = app.getResources().getXml(info.metaData.getInt(action));
    while (xml.getName() == null || xml.getAttributeCount() == 0) xml.next();
    return info.name + ":" + xml.getAttributeValue("http://schemas.android.com/apk/res/android", attribute);
  }

  @Test
  public void theSyncAccountIsOfTheTypeTheAppsAuthenticatorServesAndItDeclinesCredentialRequests() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String a = SyncJobTest.newId("ann") + "@example.com";
    TestBackend.signIn(app, a);

    // The sign-in added the account the sync runs under, with sync on for the app's authority.
    Account[] accounts = AccountManager.get(app).getAccountsByType("welnelor.com");
    assertEquals(1, accounts.length);
    assertEquals(a, accounts[0].name);
    assertTrue(ContentResolver.getSyncAutomatically(accounts[0], "com.welnelor.sync.provider"));
    // The system pairs the account type with the app's authenticator and sync adapter through the manifest.
    assertEquals(SyncAuthenticatorService.class.getName() + ":welnelor.com", declared(app, "android.accounts.AccountAuthenticator", "accountType"));
    assertEquals(SyncService.class.getName() + ":welnelor.com", declared(app, "android.content.SyncAdapter", "accountType"));
    assertEquals(SyncService.class.getName() + ":com.welnelor.sync.provider", declared(app, "android.content.SyncAdapter", "contentAuthority"));

    // The account manager binds the authenticator and asks for a token: the account holds none, so it is declined.
    shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
    SyncAuthenticatorService service = Robolectric.buildService(SyncAuthenticatorService.class).create().get();
    IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent("android.accounts.AccountAuthenticator")));
    AtomicReference<String> answer = new AtomicReference<>();
    IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
      @Override
      public void onResult(Bundle result) {
        answer.set("result " + result);
      }

      @Override
      public void onRequestContinued() {}

      @Override
      public void onError(int code, String message) {
        answer.set("error " + code);
      }
    };
    authenticator.getAuthToken(response, accounts[0], "token", new Bundle());
    assertEquals("error " + AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, answer.get());
  }
}
