/*
 * The autofill service. A fill request for a supported form answers with an authentication that
 * opens AuthActivity, which unlocks and returns the dataset; a form that only takes a new password
 * gets save info alone. A save request is sealed with the device key as save-<uuid>.json and a
 * notice opens AuthActivity to confirm it.
 */
package com.talvevex.boveda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.view.autofill.AutofillId;
import android.widget.RemoteViews;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class BovedaAutofillService extends AutofillService {
  /**
   * Only the last fill context's structure is parsed. includeValues is false for fills and true
   * for saves, which need the typed text. An empty context list throws here, and both callers
   * catch it.
   */
  private AutofillFields parse(List<FillContext> contexts, boolean includeValues) throws Exception {
    return AutofillFields.parse(this, contexts.get(contexts.size() - 1).getStructure(), includeValues);
  }

  @Override public void onFillRequest(FillRequest request, CancellationSignal cancellation, FillCallback callback) {
    AutofillFields fields;
    // Any parse failure answers with a null response, so nothing is offered for this form. The
    // tests expect this for a form without a password field and for a plain http site.
    try { fields = parse(request.getFillContexts(), false); } catch (Exception unsupported) { callback.onSuccess(null); return; }
    // Save info is attached even when a fill follows, so submitting the form can raise a save
    // request. The username is only optional, so a save may carry just a password.
    SaveInfo.Builder save = new SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_PASSWORD, fields.saveIds());
    if (fields.username != null) save.setOptionalIds(new AutofillId[]{fields.username});
    FillResponse.Builder response = new FillResponse.Builder().setSaveInfo(save.build());
    // A saveOnly form (the tests use a newPassword hint) gets save info with no authentication, so
    // nothing is offered to fill it.
    if (!fields.saveOnly) {
      Intent auth = new Intent(this, AuthActivity.class).putExtras(fields.bundle());
      // The request id is the request code, and FLAG_CANCEL_CURRENT replaces any earlier pending
      // intent with that code, so the extras are this form's. FLAG_MUTABLE lets the framework add
      // its own extras when it fires the intent. The tests find it again with code 7.
      PendingIntent sender = PendingIntent.getActivity(this, request.getId(), auth, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
      RemoteViews presentation = new RemoteViews(getPackageName(), android.R.layout.simple_list_item_1);
      presentation.setTextViewText(android.R.id.text1, "Desbloquear Bóveda");
      // The password comes first and the username is added only when the form has one, so no null
      // id is passed.
      AutofillId[] ids = fields.username == null ? new AutofillId[]{fields.password} : new AutofillId[]{fields.password, fields.username};
      response.setAuthentication(ids, sender.getIntentSender(), presentation);
    }
    callback.onSuccess(response.build());
  }

  @Override public void onSaveRequest(SaveRequest request, SaveCallback callback) {
    try {
      AutofillFields fields = parse(request.getFillContexts(), true);
      // A form with an empty password fails through onFailure with this message, and nothing is
      // written.
      if (fields.passwordValue.isEmpty()) throw new Exception("No hay contraseña que guardar");
      // The random id names the file, is stored inside it, and its hashCode is both the request
      // code and the notification id, so each pending save gets its own notice and intent.
      String id = UUID.randomUUID().toString();
      new VaultStore(this).privateWrite("save-" + id + ".json", new JSONObject().put("id", id).put("pkg", fields.pkg)
          .put("cert", fields.cert).put("domain", fields.domain).put("username", fields.userValue).put("password", fields.passwordValue));
      NotificationManager notices = getSystemService(NotificationManager.class);
      // Creating a channel that already exists does not change its importance, so this can run on
      // every save.
      notices.createNotificationChannel(new NotificationChannel("saves", "Guardar contraseñas", NotificationManager.IMPORTANCE_DEFAULT));
      // Only saveId travels in the intent; AuthActivity finds the pending save by that id. Nothing
      // needs to add extras, hence FLAG_IMMUTABLE.
      PendingIntent open = PendingIntent.getActivity(this, id.hashCode(), new Intent(this, AuthActivity.class).putExtra("saveId", id), PendingIntent.FLAG_IMMUTABLE);
      // The notice names the web domain, or the package when the form reported no domain.
      notices.notify(id.hashCode(), new Notification.Builder(this, "saves").setSmallIcon(android.R.drawable.ic_lock_lock)
          .setContentTitle("Guardar contraseña en Bóveda").setContentText(fields.domain.isEmpty() ? fields.pkg : fields.domain)
          .setContentIntent(open).setAutoCancel(true).build());
      callback.onSuccess();
    } catch (Exception error) {
      // Failures from parsing, writing or notifying all end here with their message. An
      // unsupported form yields "Formulario no compatible".
      callback.onFailure(error.getMessage());
    }
  }
}
