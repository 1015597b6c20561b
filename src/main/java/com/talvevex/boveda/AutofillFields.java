/*
 * Reads an autofill AssistStructure to find up to two password fields, a username field, the web
 * domain and scheme, and the target app's package with a digest of its signing certificate. parse
 * walks every window, collects password candidates and then rejects forms it cannot read
 * unambiguously; saveIds and bundle then give the field ids for SaveInfo and the extras that
 * AuthActivity reads.
 */
package com.talvevex.boveda;

import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.view.autofill.AutofillId;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Locale;

public final class AutofillFields {
  /**
   * One password-field candidate; fresh means it is hinted as a new password.
   */
  static final class Secret { AutofillId id; String value, domain, scheme; boolean fresh; }
  private final ArrayList<Secret> secrets = new ArrayList<>();
  public AutofillId password, confirmation, username; public String passwordValue="", userValue="", domain="", scheme="", pkg="", cert="";
  /**
   * saveOnly is set when the form looks like creating or confirming a password rather than signing
   * in.
   */
  public boolean saveOnly; private boolean includeValues;
  public static AutofillFields parse(Context context, AssistStructure structure) throws Exception { return parse(context, structure, false); }
  public static AutofillFields parse(Context context, AssistStructure structure, boolean includeValues) throws Exception {
    AutofillFields fields=new AutofillFields(); fields.includeValues=includeValues; fields.pkg=structure.getActivityComponent().getPackageName();
    // Forms of this app itself are refused.
    if(fields.pkg.equals(context.getPackageName()))throw new Exception("No se capturan campos de Bóveda");
    PackageInfo info=context.getPackageManager().getPackageInfo(fields.pkg,PackageManager.GET_SIGNING_CERTIFICATES);
    // Same digest formula that AuthActivity.choose recomputes, so the two strings can be compared.
    fields.cert=VaultCrypto.digest(Base64.getEncoder().encodeToString(info.signingInfo.getApkContentsSigners()[0].toByteArray()));
    for(int i=0;i<structure.getWindowNodeCount();i++)fields.walk(structure.getWindowNodeAt(i).getRootViewNode(),"","");
    // One to three password fields are accepted.
    if(fields.secrets.isEmpty()||fields.secrets.size()>3)throw new Exception("Formulario no compatible");
    // Fields hinted as new are preferred: a change form with current, new and confirm fields, the
    // last two hinted, selects those two; three unhinted fields all stay selected and are rejected
    // as ambiguous.
    ArrayList<Secret> selected=new ArrayList<>(); for(Secret secret:fields.secrets)if(secret.fresh)selected.add(secret); if(selected.isEmpty())selected.addAll(fields.secrets); if(selected.size()>2)throw new Exception("Varias contraseñas ambiguas");
    Secret first=selected.get(0); fields.password=first.id; fields.passwordValue=first.value; fields.domain=first.domain; fields.scheme=first.scheme; fields.saveOnly=first.fresh||selected.size()>1;
    // The confirmation must share domain and scheme and, when values are read, the same text.
    if(selected.size()==2){ Secret second=selected.get(1); if(!first.domain.equals(second.domain)||!first.scheme.equals(second.scheme)||(includeValues&&!first.value.equals(second.value)))throw new Exception("La confirmación no coincide"); fields.confirmation=second.id; }
    // Web forms must be HTTPS; app forms have an empty domain and pass.
    if(!fields.domain.isEmpty()&&!fields.scheme.equalsIgnoreCase("https"))throw new Exception("Solo sitios HTTPS");
    return fields;
  }
  private void walk(AssistStructure.ViewNode node,String inheritedDomain,String inheritedScheme){
    // Domain and scheme pass down from the nearest ancestor that sets them.
    String domain=node.getWebDomain()==null?inheritedDomain:node.getWebDomain(); String scheme=node.getWebScheme()==null?inheritedScheme:node.getWebScheme(); String hints=String.join(" ",node.getAutofillHints()==null?new String[0]:node.getAutofillHints()).toLowerCase(Locale.ROOT); String type="",name="",autocomplete="";
    // name gathers both name and id attribute values.
    if(node.getHtmlInfo()!=null&&node.getHtmlInfo().getAttributes()!=null)for(android.util.Pair<String,String> attribute:node.getHtmlInfo().getAttributes()){if(attribute.first.equalsIgnoreCase("type"))type=attribute.second.toLowerCase(Locale.ROOT);if(attribute.first.equalsIgnoreCase("autocomplete"))autocomplete=attribute.second.toLowerCase(Locale.ROOT);if(attribute.first.equalsIgnoreCase("name")||attribute.first.equalsIgnoreCase("id"))name+=" "+attribute.second.toLowerCase(Locale.ROOT);}
    int input=node.getInputType(), variation=input&InputType.TYPE_MASK_VARIATION;
    // A password field is found by HTML type, by hint, or by a text or number input type with a
    // password variation.
    boolean password=type.equals("password")||hints.contains("password")||(input&InputType.TYPE_MASK_CLASS)==InputType.TYPE_CLASS_TEXT&&(variation==InputType.TYPE_TEXT_VARIATION_PASSWORD||variation==InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD||variation==InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)||(input&InputType.TYPE_MASK_CLASS)==InputType.TYPE_CLASS_NUMBER&&variation==InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    String value=includeValues&&node.getAutofillValue()!=null&&node.getAutofillValue().isText()?node.getAutofillValue().getTextValue().toString():"";
    // Only visible nodes with an autofill id count; each username match overwrites the last, so
    // the final one walked wins.
    if(node.getAutofillId()!=null&&node.getVisibility()==android.view.View.VISIBLE&&!type.equals("hidden")){
      if(password){Secret secret=new Secret();secret.id=node.getAutofillId();secret.value=value;secret.domain=domain.toLowerCase(Locale.ROOT);secret.scheme=scheme.toLowerCase(Locale.ROOT);secret.fresh=hints.contains("newpassword")||autocomplete.contains("new-password");secrets.add(secret);}
      else if(hints.contains("username")||hints.contains("email")||autocomplete.contains("username")||type.equals("email")||name.contains("user")||name.contains("email")||node.getIdEntry()!=null&&(node.getIdEntry().toLowerCase(Locale.ROOT).contains("user")||node.getIdEntry().toLowerCase(Locale.ROOT).contains("email"))){username=node.getAutofillId();userValue=value;}
    }
    for(int i=0;i<node.getChildCount();i++)walk(node.getChildAt(i),domain,scheme);
  }
  public AutofillId[] saveIds(){return confirmation==null?new AutofillId[]{password}:new AutofillId[]{password,confirmation};}
  /**
   * Keys match those AuthActivity reads; usernameId may be null.
   */
  public android.os.Bundle bundle(){android.os.Bundle extras=new android.os.Bundle();extras.putParcelable("passwordId",password);extras.putParcelable("usernameId",username);extras.putString("domain",domain);extras.putString("scheme",scheme);extras.putString("pkg",pkg);extras.putString("cert",cert);return extras;}
}
