/*
 * Runs the authentication step of an autofill request: the master password decrypts and syncs the
 * vault, then the activity either confirms a pending save request or lists matching credentials
 * and returns a FillResponse through setResult. Background tasks run in order on one executor, and
 * vault file access takes VaultStore.LOCK. Each stage compares the Session generation read at its
 * start with the current one and stops if it changed.
 */
package com.talvevex.boveda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.service.autofill.Dataset;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AuthActivity extends Activity {
  /**
   * plain holds the decrypted vault, password is set only after the entered text opens the
   * envelope, and capture holds the pending save record; list replaces status with a new view.
   */
  private final java.util.concurrent.ExecutorService io = java.util.concurrent.Executors.newSingleThreadExecutor(); private VaultStore store; private JSONObject plain; private JSONObject capture; private BroadcastReceiver screen; private String password; private LinearLayout root; private TextView status;
  /**
   * FLAG_SECURE keeps this window out of screenshots and non-secure displays.
   */
  @Override public void onCreate(Bundle state) { super.onCreate(state); getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE); store = new VaultStore(this);
    // Screen off locks the shared Session and closes this activity at any stage.
    screen = new BroadcastReceiver(){ @Override public void onReceive(Context context, Intent intent){ Session.lock(); finish(); }};
    // From Android 13 a receiver must declare whether it is exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(screen, new IntentFilter(Intent.ACTION_SCREEN_OFF), Context.RECEIVER_NOT_EXPORTED); else registerReceiver(screen, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(24,36,24,24); ScrollView scroll=new ScrollView(this); scroll.addView(root); setContentView(scroll);
    status = new TextView(this); status.setText("Bóveda · Confirma el acceso"); status.setTextSize(22); root.addView(status);
    // Kept out of autofill so no service offers to fill or save the master password.
    EditText pass = new EditText(this); pass.setHint("Contraseña maestra"); pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD); pass.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO); root.addView(pass);
    // The generation is read and the field cleared before any work. Under the lock, a missing
    // vault.json, a wrong password or a changed generation throws, and the session unlocks only if
    // still current. Sync runs outside the lock; its failure is ignored and the local vault stays
    // in use. Generation and password are checked again before the refresh and choose. Every
    // failure, even a missing vault, shows one message and re-enables the button.
    Button go = new Button(this); go.setText("Desbloquear"); root.addView(go); go.setOnClickListener(view -> { long sessionGeneration=Session.generation(); String entered = pass.getText().toString(); pass.setText(""); go.setEnabled(false); io.execute(() -> { try { synchronized (VaultStore.LOCK) { JSONObject committed = store.read("vault.json"); if (committed == null) throw new Exception("Abre Bóveda y vincula o crea tu archivo primero."); plain = VaultCrypto.open(committed.getJSONObject("envelope"), entered); if (sessionGeneration != Session.generation()) throw new Exception("La sesión se bloqueó"); password = entered; if (!Session.unlockIfCurrent(entered, plain, sessionGeneration)) throw new Exception("La sesión se bloqueó"); } try { JSONObject updated = VaultSync.sync(this, entered); if (updated != null) plain = updated; } catch (Exception ignored) {} if (sessionGeneration != Session.generation() || Session.password()==null) throw new Exception("La sesión se bloqueó"); if (!Session.refreshIfCurrent(entered, plain, sessionGeneration)) throw new Exception("La sesión se bloqueó"); runOnUiThread(this::choose); } catch (Exception error) { runOnUiThread(() -> { status.setText("No se pudo desbloquear. Revisa tu contraseña."); go.setEnabled(true); }); } }); }); }
  /**
   * A saveId selects the save path; it must be 36 lowercase hex or hyphen characters, so it cannot
   * put a slash or dot into the file name, and an unreadable record's file is deleted. Otherwise
   * cert must equal the digest of the app's first signer, computed as in AutofillFields.parse. A
   * browser is approved once per package and certificate, remembered in this activity's
   * preferences. Thrown messages appear in status.
   */
  private void choose(){ try { String saveId = getIntent().getStringExtra("saveId"); if (saveId != null) { if (!saveId.matches("[a-f0-9-]{36}")) throw new Exception("Solicitud inválida"); capture = store.privateRead("save-" + saveId + ".json"); if (capture == null) { store.file("save-" + saveId + ".json").delete(); throw new Exception("No se encontró la solicitud de guardado"); } confirmSave(saveId); return; } String pkg=getIntent().getStringExtra("pkg"), cert=getIntent().getStringExtra("cert"), domain=getIntent().getStringExtra("domain"); if (pkg==null || cert==null) throw new Exception("Destino inválido"); android.content.pm.PackageInfo info=getPackageManager().getPackageInfo(pkg, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES); if (!cert.equals(VaultCrypto.digest(Base64.getEncoder().encodeToString(info.signingInfo.getApkContentsSigners()[0].toByteArray())))) throw new Exception("La firma de la aplicación cambió"); if (domain!=null&&!domain.isEmpty()&&!getPreferences(MODE_PRIVATE).getBoolean("browser:"+pkg+cert,false)) new android.app.AlertDialog.Builder(this).setTitle("Autorizar este navegador").setMessage("Aplicación: "+pkg+"\nSitio solicitado: https://"+domain+"\nAutoriza solo si reconoces este navegador. La identidad quedará vinculada a su firma.").setPositiveButton("Autorizar",(d,w)->{getPreferences(MODE_PRIVATE).edit().putBoolean("browser:"+pkg+cert,true).apply(); list(pkg,cert,domain);}).setNegativeButton("Cancelar",(d,w)->finish()).show(); else list(pkg,cert,domain); }catch(Exception e){status.setText(e.getMessage());}}

  private void list(String pkg,String cert,String domain){ root.removeAllViews(); status=new TextView(this); status.setText("Elige la cuenta para\n"+((domain!=null&&!domain.isEmpty())?"https://"+domain:"Aplicación: "+pkg)); status.setTextSize(20); root.addView(status); JSONArray entries = plain.optJSONArray("entries"); int shown = 0; for (int index=0; index<entries.length(); index++) { JSONObject entry = entries.optJSONObject(index); if (entry.optString("credentialType").equals("passkey") || entry.optString("password").isEmpty()) continue; boolean matches; boolean site=domain!=null&&!domain.isEmpty(); if(site){ try { java.net.URI uri=new java.net.URI(entry.optString("url")); matches="https".equalsIgnoreCase(uri.getScheme())&&uri.getHost()!=null&&uri.getHost().equalsIgnoreCase(domain)&&(uri.getPort()<=0||uri.getPort()==443)&&uri.getUserInfo()==null; } catch(Exception ignored){ matches=false; } } else matches=entry.optString("androidPackage").isEmpty()||(entry.optString("androidPackage").equals(pkg)&&entry.optString("androidCertificate").equals(cert)); if(!matches) continue; Button button=new Button(this); button.setText(entry.optString("title")+" · "+entry.optString("username")); root.addView(button); shown++; button.setOnClickListener(view -> new android.app.AlertDialog.Builder(this).setTitle("Confirmar autorellenado").setMessage((site?"Sitio: https://"+domain:"Aplicación: "+pkg)+"\nCuenta: "+entry.optString("username")+"\nSe rellenarán los campos; no se enviará el formulario.").setPositiveButton(site?"Rellenar":"Vincular y rellenar",(dialog,which)->fill(entry,pkg,cert,site)).setNegativeButton("Cancelar",null).show()); } if (shown==0) { TextView empty=new TextView(this); empty.setText("No hay cuentas compatibles. Puedes escribir la contraseña; Android propondrá guardarla al completar el formulario."); root.addView(empty); } }

  /**
   * For app requests, under the lock the vault is decrypted again, entries with the chosen id get
   * the package and certificate, and the vault is saved and the session refreshed, so the entry
   * matches this app directly next time. A generation change or lock since the call ends the
   * activity without a result. Otherwise one dataset fills the password and, if known, the
   * username, and SaveInfo requires the password field with the username optional.
   */
  private void fill(JSONObject entry,String pkg,String cert,boolean site){ long generation=Session.generation(); if(Session.password()==null){status.setText("La sesión se bloqueó. Vuelve a desbloquear.");return;} io.execute(()->{try{ synchronized(VaultStore.LOCK){ if(!site){ JSONObject current=VaultCrypto.open(store.read("vault.json").getJSONObject("envelope"),password); JSONArray values=current.getJSONArray("entries"); for(int i=0;i<values.length();i++){ JSONObject value=values.getJSONObject(i); if(value.optString("id").equals(entry.optString("id"))){value.put("androidPackage",pkg).put("androidCertificate",cert);} } store.save(current,password); Session.refreshIfOpen(password,current);} } runOnUiThread(()->{if(generation!=Session.generation()||Session.password()==null){finish();return;} RemoteViews presentation=new RemoteViews(getPackageName(),android.R.layout.simple_list_item_1); presentation.setTextViewText(android.R.id.text1,entry.optString("title")); Dataset.Builder dataset=new Dataset.Builder(presentation); android.view.autofill.AutofillId passwordId=getIntent().getParcelableExtra("passwordId"),usernameId=getIntent().getParcelableExtra("usernameId"); dataset.setValue(passwordId,android.view.autofill.AutofillValue.forText(entry.optString("password"))); if(usernameId!=null)dataset.setValue(usernameId,android.view.autofill.AutofillValue.forText(entry.optString("username"))); SaveInfo.Builder save=new SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_PASSWORD,new android.view.autofill.AutofillId[]{passwordId}); if(usernameId!=null)save.setOptionalIds(new android.view.autofill.AutofillId[]{usernameId}); FillResponse response=new FillResponse.Builder().addDataset(dataset.build()).setSaveInfo(save.build()).build(); setResult(RESULT_OK,new Intent().putExtra(android.view.autofill.AutofillManager.EXTRA_AUTHENTICATION_RESULT,response)); finish();}); } catch(Exception ignored){runOnUiThread(()->status.setText("No se pudo rellenar; desbloquea y vuelve a intentarlo."));}}); }

  /**
   * A capture missing pkg, domain or cert throws back to choose, which shows the message; an empty
   * domain marks an app request. Saving runs on the executor only while the session is unlocked,
   * and Cancelar deletes the request file.
   */
  private void confirmSave(String saveId) throws Exception { String pkg=capture.getString("pkg"),domain=capture.getString("domain"),cert=capture.getString("cert"); new android.app.AlertDialog.Builder(this).setTitle("Guardar contraseña en Bóveda").setMessage((domain.isEmpty()?"Aplicación: "+pkg:"Sitio: https://"+domain)+"\nUsuario: "+capture.optString("username")+"\nSe guardará cifrada y se sincronizará con tu ordenador.").setPositiveButton("Guardar",(dialog,which)->io.execute(()->{try{ if(Session.password()==null)throw new Exception("La sesión se bloqueó"); VaultSaver.save(this,capture,password); runOnUiThread(this::finish);}catch(Exception error){runOnUiThread(()->status.setText("No se pudo guardar. Abre Bóveda; la solicitud sigue pendiente."));}})).setNegativeButton("Cancelar",(dialog,which)->{store.file("save-"+saveId+".json").delete();finish();}).show(); }

  /**
   * References to decrypted data and the password are dropped when the activity ends. The executor
   * is shut down; work already queued still finishes.
   */
  @Override protected void onDestroy(){ if(screen!=null)unregisterReceiver(screen); io.shutdown(); password=null; plain=null; capture=null; super.onDestroy(); }
}
