/*
 * Robolectric tests for BovedaAutofillService that build fill and save requests from a real login
 * activity of another app, then play the resulting authentication or save-notice intent through
 * AuthActivity. Before each test, the AndroidKeyStore from the stubs package is installed, the
 * session is locked, two packages are installed with one-byte signatures, and a three-entry vault
 * is saved under "maestra1". The fill and save helpers pass callbacks that push onto answers and
 * then pop that one answer, so each call returns its own result. unlock types the master password
 * and waits for AuthActivity's next step.
 */
package com.talvevex.boveda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.view.ViewStructure;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talvevex.boveda.stubs.AndroidKeyStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AutofillTest {
  /** Another app's login form: username, then password, optionally on an https site. */
  public static class LoginForm extends Activity {
    /**
     * The username field is always present. A password-type field is added only when a "hint"
     * extra is given, and that extra becomes its autofill hint, so a null hint makes a form with
     * nothing to fill.
     */
    @Override protected void onCreate(Bundle state) {
      super.onCreate(state);
      LinearLayout box = new LinearLayout(this);
      box.addView(field("username", "ana", InputType.TYPE_CLASS_TEXT));
      if (getIntent().hasExtra("hint")) box.addView(field(getIntent().getStringExtra("hint"), "nueva", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
      setContentView(box);
    }
    private EditText field(String hint, String value, int type) {
      String web = getIntent().getStringExtra("web");
      // This override adds the "web" extra as the view's web domain. That is how a form poses as a
      // page in a browser; with no extra it stays an app form.
      EditText field = new EditText(this) {
        @Override public void onProvideAutofillStructure(ViewStructure structure, int flags) {
          super.onProvideAutofillStructure(structure, flags);
          if (web != null) structure.setWebDomain(web);
        }
      };
      field.setAutofillHints(hint); field.setInputType(type); field.setText(value);
      return field;
    }
  }

  /**
   * JUnit makes a new instance per test, so each test gets a fresh service.
   */
  private final BovedaAutofillService service = Robolectric.setupService(BovedaAutofillService.class);
  private final List<Object> answers = new ArrayList<>();

  @Before public void vault() throws Exception {
    AndroidKeyStore.install();
    Session.lock();
    // Signer bytes 1 and 2 give the two packages different certificates. changedSignerIsRefused
    // reinstalls the app with byte 9.
    install("com.ejemplo.app", 1);
    install("com.ejemplo.navegador", 2);
    JSONArray entries = new JSONArray()
        .put(new JSONObject().put("id", "1").put("title", "Correo").put("username", "ana").put("password", "secreta1"))
        .put(new JSONObject().put("id", "2").put("title", "Banco").put("username", "ana").put("password", "secreta2").put("url", "https://banco.es"))
        .put(new JSONObject().put("id", "3").put("title", "Otro").put("username", "ana").put("password", "secreta3").put("url", "https://otro.es"));
    // Entry 1 has no url, while entries 2 and 3 have different https hosts. This lets the browser
    // test check that only the matching host is listed.
    new VaultStore(service).save(new JSONObject().put("model", "pluma-vault-1").put("entries", entries), "maestra1");
  }

  private void install(String pkg, int signer) {
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.signingInfo = new SigningInfo();
    shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature(new byte[]{(byte) signer})});
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
  }

  private ArrayList<FillContext> form(String pkg, String web, String hint) {
    Intent intent = new Intent().putExtra("web", web);
    if (hint != null) intent.putExtra("hint", hint);
    AssistStructure structure = new AssistStructure(Robolectric.buildActivity(LoginForm.class, intent).setup().get(), true, 0);
    // Setting the activity component makes the request appear to come from pkg rather than from
    // this test.
    structure.setActivityComponent(new ComponentName(pkg, pkg + ".Login"));
    ArrayList<FillContext> contexts = new ArrayList<>();
    contexts.add(new FillContext(1, structure, new android.view.autofill.AutofillId(1)));
    return contexts;
  }

  private Object fill(ArrayList<FillContext> contexts) {
    // Request id 7 matters: the service uses it as the pending intent's request code, and
    // authentication() looks it up by 7. The callback runs before onFillRequest returns, so
    // answers holds exactly one item.
    service.onFillRequest(new FillRequest(7, contexts, new ArrayList<>(), null, 0, null, null), null, new FillCallback(new IFillCallback.Default() {
      @Override public void onSuccess(FillResponse response) { answers.add(response == null ? "none" : response); }
    }, 7));
    return answers.remove(0);
  }

  private Object save(ArrayList<FillContext> contexts) {
    // SaveCallback has no public constructor, so it is built by reflection around a callback that
    // records "ok" or the failure message.
    service.onSaveRequest(new SaveRequest(contexts, null, null), ReflectionHelpers.callConstructor(SaveCallback.class,
        ClassParameter.from(ISaveCallback.class, new ISaveCallback.Default() {
          @Override public void onSuccess(android.content.IntentSender sender) { answers.add("ok"); }
          @Override public void onFailure(CharSequence message) { answers.add(message.toString()); }
        })));
    return answers.remove(0);
  }

  /** The intent that the fill response's authentication opens. */
  private Intent authentication(String pkg, String web) {
    FillResponse response = (FillResponse) fill(form(pkg, web, "password"));
    assertNotNull(response.getAuthentication());
    // FLAG_NO_CREATE returns the existing pending intent for code 7 and AuthActivity. Extras do
    // not count when matching, so this finds the service's intent, and the shadow exposes the
    // extras it carries.
    PendingIntent sender = PendingIntent.getActivity(service, 7, new Intent(service, AuthActivity.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    return shadowOf(sender).getSavedIntent();
  }

  private AuthActivity unlock(Intent intent) {
    // The last dialog is remembered so the wait below can tell when a new one has opened.
    android.app.Dialog before = ShadowDialog.getLatestDialog();
    AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    Ui.field(auth.getWindow().getDecorView()).setText("maestra1");
    Ui.tap(auth, "Desbloquear");
    // There are three ways to continue: a new confirmation dialog, the list of entries ("Elige"),
    // or the refusal for a changed signature.
    Ui.await(() -> ShadowDialog.getLatestDialog() != before || Ui.screen(auth).contains("Elige") || Ui.screen(auth).contains("La firma"));
    return auth;
  }

  private static void confirm(int button) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    Ui.idle();
  }

  private JSONArray stored() throws Exception {
    // This reads vault.json from disk and opens it with the master password, so assertions see
    // what was saved rather than the session.
    return VaultCrypto.open(new VaultStore(service).read("vault.json").getJSONObject("envelope"), "maestra1").getJSONArray("entries");
  }

  /**
   * Picking "Correo · ana" asks for confirmation. After that, the result carries a dataset with
   * both values, and stored entry 0 is bound to the app's package and to the cert extra that the
   * service put in the intent.
   */
  @Test public void appLoginIsFilledAndTheEntryBound() throws Exception {
    AuthActivity auth = unlock(authentication("com.ejemplo.app", null));
    Ui.tap(auth, "Correo · ana");
    confirm(AlertDialog.BUTTON_POSITIVE);
    Ui.await(auth::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
    FillResponse result = shadowOf(auth).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
    List<AutofillValue> values = result.getDatasets().get(0).getFieldValues();
    assertTrue(values.contains(AutofillValue.forText("secreta1")) && values.contains(AutofillValue.forText("ana")));
    JSONObject bound = stored().getJSONObject(0);
    assertEquals("com.ejemplo.app", bound.getString("androidPackage"));
    assertEquals(auth.getIntent().getStringExtra("cert"), bound.getString("androidCertificate"));
  }

  /**
   * The browser must be authorized first, so no entry shows until the dialog is accepted. After
   * that, only the banco.es entry is listed, not the one without a url or the other host.
   */
  @Test public void siteListsOnlyItsHostAfterTheBrowserIsAuthorized() {
    AuthActivity auth = unlock(authentication("com.ejemplo.navegador", "https://banco.es"));
    assertFalse(Ui.screen(auth).contains("Banco · ana"));
    confirm(AlertDialog.BUTTON_POSITIVE);
    assertTrue(Ui.screen(auth).contains("Banco · ana"));
    assertFalse(Ui.screen(auth).contains("Otro") || Ui.screen(auth).contains("Correo"));
  }

  @Test public void changedSignerIsRefused() {
    Intent intent = authentication("com.ejemplo.app", null);
    // The intent was captured under signer 1. Reinstalling with signer 9 before unlocking is what
    // triggers the refusal.
    install("com.ejemplo.app", 9);
    assertTrue(Ui.screen(unlock(intent)).contains("La firma de la aplicación cambió"));
  }

  /**
   * Four cases: no password field gives no response; a newPassword field gives save info without
   * authentication; an http site gives no response; saving a form with no password fails with
   * "Formulario no compatible".
   */
  @Test public void unsupportedAndNewPasswordFormsAndEmptySaves() {
    assertEquals("none", fill(form("com.ejemplo.app", null, null)));
    FillResponse fresh = (FillResponse) fill(form("com.ejemplo.app", null, "newPassword"));
    assertNull(fresh.getAuthentication());
    assertNotNull(fresh.getSaveInfo());
    assertEquals("none", fill(form("com.ejemplo.navegador", "http://banco.es", "password")));
    assertEquals("Formulario no compatible", save(form("com.ejemplo.app", null, null)));
  }

  /** The intent of the save notice that is not for request «other». */
  private Intent notice(String other) {
    // With a null argument, equals is false for every notice, so the first one is returned. With
    // an id, that request's own notice is skipped.
    return shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().stream()
        .map(notice -> shadowOf(notice.contentIntent).getSavedIntent()).filter(intent -> !intent.getStringExtra("saveId").equals(other)).findFirst().get();
  }

  @Test public void savedFormIsConfirmedOrCancelled() throws Exception {
    assertEquals("ok", save(form("com.ejemplo.navegador", "https://nuevo.es", "password")));
    String id = notice(null).getStringExtra("saveId");
    File request = new VaultStore(service).file("save-" + id + ".json");
    assertTrue(request.exists());
    // Opening the session directly lets MainActivity show the pending-review button. It is locked
    // again before the review, so AuthActivity must unlock.
    Session.unlockIfCurrent("maestra1", stored().getJSONObject(0), Session.generation());
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    Ui.tap(main, "Revisar contraseña pendiente");
    Intent review = shadowOf(main).getNextStartedActivity();
    assertEquals(id, review.getStringExtra("saveId"));
    Session.lock();
    unlock(review);
    confirm(AlertDialog.BUTTON_POSITIVE);
    Ui.await(() -> !request.exists());
    // Index 3 is just past the three seeded entries. The url comes from the form's web domain and
    // the password from the "nueva" field.
    JSONObject saved = stored().getJSONObject(3);
    assertEquals("https://nuevo.es", saved.getString("url"));
    assertEquals("nueva", saved.getString("password"));

    // The second save comes from the app form. notice(id) skips the first request, whose file is
    // already gone.
    save(form("com.ejemplo.app", null, "password"));
    Intent second = notice(id);
    AuthActivity auth = unlock(second);
    // Cancelling deletes the pending file without touching the vault, so the count stays at four.
    confirm(AlertDialog.BUTTON_NEGATIVE);
    assertTrue(auth.isFinishing());
    assertFalse(new VaultStore(service).file("save-" + second.getStringExtra("saveId") + ".json").exists());
    assertEquals(4, stored().length());
  }

  @Test public void settingsAskForTheAutofillServiceAndNotices() {
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    Ui.tap(main, "Ajustes");
    Ui.tap(main, "Activar autorrellenado de Android");
    Intent picker = shadowOf(main).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, picker.getAction());
    // The picker is aimed at this package through a "package:" data URI.
    assertEquals("package:com.talvevex.boveda", picker.getDataString());
    Ui.tap(main, "Permitir avisos de guardado");
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
  }
}
