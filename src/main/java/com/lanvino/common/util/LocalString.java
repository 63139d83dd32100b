/*
 * Expands placeholder tokens in localized text with build, device, locale and provisioning values.
 * getExtStr loads a string resource and passes it to getBrandedString only when it holds a "${"
 * token. getBrandedString does plain text substitution in a fixed sequence and reads credentials
 * and the activation code from the settings held by the BriaGraph singleton. getBrandedStringAsUrl
 * is a separate path for query text: it fills only the two "$login...$" forms, URL-encoded, from
 * Settings.get(aContext).
 */
package com.lanvino.common.util;

import android.content.Context;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class LocalString {

    /**
     * The resource text comes back unchanged unless it contains "${". A resource that carries only
     * the "=$" form, such as "u=$loginusername$", is therefore returned with that token still in
     * place.
     */
    public static String getExtStr(final Context aContext, final int aResId) {
        String branded = aContext.getString(aResId);
        if (branded.contains("${")) {
            branded = getBrandedString(aContext, branded);
        }
        return branded;
    }

    /**
     * Each block tests for its token and then calls String.replace, which substitutes every
     * occurrence. Tokens include their closing brace, so "${appName}" never matches inside
     * "${appNameUpper}" and "${appVersion}" never matches inside "${appVersion3}". The order of
     * the blocks therefore does not change the result for these pairs.
     */
    public static String getBrandedString(final Context aContext, String aBranded) {
        // Text with neither marker is returned as the same instance, without reading any settings.
        if (!aBranded.contains("${") && !aBranded.contains("=$")) return aBranded;

        if (aBranded.contains("${appPlatform}")) {
            aBranded = aBranded.replace("${appPlatform}", Utils.System.getPlatform(aContext));
        }
        if (aBranded.contains("${appBrand}")) {
            aBranded = aBranded.replace("${appBrand}", Utils.Build.getBrandName(aContext));
        }
        if (aBranded.contains("${appBaseBrand}")) {
            aBranded = aBranded.replace("${appBaseBrand}", Utils.Build.getBaseBrandName(aContext));
        }
        if (aBranded.contains("${appName}")) {
            aBranded = aBranded.replace("${appName}", Utils.Build.getApplicationName(aContext));
        }
        if (aBranded.contains("${appNameUpper}")) {
            aBranded = aBranded.replace("${appNameUpper}", Utils.Build.getApplicationName(aContext).toUpperCase());
        }
        if (aBranded.contains("${appNameLong}")) {
            aBranded = aBranded.replace("${appNameLong}", Utils.Build.getLongApplicationName(aContext));
        }
        if (aBranded.contains("${appNameAlt}")) {
            aBranded = aBranded.replace("${appNameAlt}", Utils.Build.getAltApplicationName(aContext));
        }
        if (aBranded.contains("${appVendor}")) {
            aBranded = aBranded.replace("${appVendor}", Utils.Build.getVendorName(aContext));
        }
        if (aBranded.contains("${appVendorLong}")) {
            aBranded = aBranded.replace("${appVendorLong}", Utils.Build.getLongVendorName(aContext));
        }
        if (aBranded.contains("${appVersion}")) {
            aBranded = aBranded.replace("${appVersion}", Utils.Build.getVersion(aContext));
        }
        if (aBranded.contains("${appVersion3}")) {
            aBranded = aBranded.replace("${appVersion3}", Utils.Build.getThreeDigitVersion(aContext));
        }
        if (aBranded.contains("${appRevision}")) {
            aBranded = aBranded.replace("${appRevision}", Utils.Build.getRevision(aContext));
        }
        if (aBranded.contains("${appPackage}")) {
            aBranded = aBranded.replace("${appPackage}", aContext.getPackageName());
        }      
        if (aBranded.contains("${langCode}")) {
            try {
                aBranded = aBranded.replace("${langCode}", Locale.getDefault().getLanguage());
            } catch (Exception e) {
                Log.w("Locale not replaced inside of the branded string.");
            }
        }      
        // All three spellings take the provisioning username. If the settings graph is
        // unavailable, or the value is null (String.replace throws on a null replacement), the
        // exception is caught and the text keeps these placeholders.
        if (aBranded.contains("${username}") || aBranded.contains("${loginUsername}") || aBranded.contains("$loginusername$")) {
            try {
                aBranded = aBranded.replace("${username}", (BriaGraph.INSTANCE.getSettings().getStr(ESetting.ProvisioningUsername)));
                aBranded = aBranded.replace("${loginUsername}", (BriaGraph.INSTANCE.getSettings().getStr(ESetting.ProvisioningUsername)));
                aBranded = aBranded.replace("$loginusername$", (BriaGraph.INSTANCE.getSettings().getStr(ESetting.ProvisioningUsername)));
            } catch (Exception e) {
                Log.w("Username not replaced inside of the branded string. The controllers might be dead.");
            }
        }
        // Follows the same pattern as the username block, using the provisioning password. Here
        // "$loginpassword$" is inserted without URL encoding, unlike in getBrandedStringAsUrl.
        if (aBranded.contains("${password}") || aBranded.contains("${loginPassword}") || aBranded.contains("$loginpassword$")) {
            try {
                aBranded = aBranded.replace("${password}", (BriaGraph.INSTANCE.getSettings().getStr(ESetting.ProvisioningPassword)));
                aBranded = aBranded.replace("${loginPassword}", (BriaGraph.INSTANCE.getSettings().getStr(ESetting.ProvisioningPassword)));
                aBranded = aBranded.replace("$loginpassword$", (BriaGraph.INSTANCE.getSettings().getStr(ESetting.ProvisioningPassword)));
            } catch (Exception e) {
                Log.w("Password not replaced inside of the branded string. The controllers might be dead.");
            }
        }
        // A failure in this block is swallowed without a log entry and leaves "${activationcode}"
        // in the text.
        if (aBranded.contains("${activationcode}")) {
            try {
                aBranded = aBranded.replace("${activationcode}", (BriaGraph.INSTANCE.getSettings().getStr(ESetting.ActivationCode)));
            } catch (Exception e) {
            }
        }
        if (aBranded.contains("${uuid}")) {
            try {
                // Inserts the hashed device identifier from Utils.System; if that call throws, the
                // token stays.
                aBranded = aBranded.replace("${uuid}", (Utils.System.getHashedDeviceId(aContext)));
            } catch (Exception e) {
                Log.w("Username not replaced inside of the branded string. The controllers might be dead.");
            }
        }
        // A marker that survives every substitution means the token is unrecognized or could not
        // be filled; the text is still returned as it is.
        if (aBranded.contains("${") || aBranded.contains("=$")) {
            // The string itself is not logged since it may hold substituted credentials
            Log.w("getBrandedString() String may contain unknown template variables");
        }
        return aBranded;
    }

    /**
     * Is meant for query-string text: only when "=$" appears are the two login tokens filled,
     * URL-encoded as UTF-8. For the username "a b@c", "?u=$loginusername$" becomes "?u=a+b%40c".
     * Tokens of the "${...}" form are not touched here.
     */
    public static String getBrandedStringAsUrl(final Context aContext, String aBranded) {
        if (aBranded.contains("=$")) {
            if (aBranded.contains("$loginusername$")) {
                try {
                    aBranded = aBranded.replace("$loginusername$", 
                            URLEncoder.encode(Settings.get(aContext).getStr(ESetting.ProvisioningUsername),
                                    StandardCharsets.UTF_8.toString()));
                } catch (UnsupportedEncodingException e) {
                    // This catch is needed only because URLEncoder.encode(String, String) declares
                    // a checked exception; if it runs, the token is left unreplaced.
                    Log.w("Exception: " + e);
                }
            }
            if (aBranded.contains("$loginpassword$")) {
                try {
                    aBranded = aBranded.replace("$loginpassword$",
                            URLEncoder.encode(Settings.get(aContext).getStr(ESetting.ProvisioningPassword),
                                    StandardCharsets.UTF_8.toString()));
                } catch (UnsupportedEncodingException e) {
                    Log.w("Exception: " + e);
                }
            }
        }
        return aBranded;
    }
}
