/*
 * Turns each build identity in a build manifest plist into one key. The key holds the identity's
 * board, chip, security domain, device class, restore behaviour, optional unique build ID and
 * manifest dictionary, plus the manifest's top-level version strings. toDict writes a key back
 * into a dictionary and toKey gives a short text key. equals and hashCode cover all nine fields.
 */
package com.evmerex.fw;

import com.evmerex.util.plist.DataElement;
import com.evmerex.util.plist.DictionaryElement;
import com.evmerex.util.plist.PElement;
import com.evmerex.util.plist.PList;
import com.evmerex.util.plist.StringElement;

import java.util.List;

public class FirmwareKey {
    private String apBoardId;
    private String apChipId;
    private String apSecurityDomain;
    private String deviceClass;
    private String restoreBehavior;
    private String productBuild;
    private String productBuildVersion;
    private String uniqueBuildId;

    /**
     * Produces one key per BuildIdentities entry, in the same order. Each entry must be a
     * dictionary or the cast fails, and the shared version strings are read again for every entry.
     */
    public static FirmwareKey[] getKeys(PList manifest) {
        List<PElement> identities = manifest.get("BuildIdentities").asArray();
        FirmwareKey[] keys = new FirmwareKey[identities.size()];
        int index=0;
        for (PElement dict : identities) {
            keys[index] = new FirmwareKey();
            // productBuild holds ProductVersion, while productBuildVersion holds
            // ProductBuildVersion.
            keys[index].productBuild = manifest.getPath("ProductVersion").asString();
            keys[index].productBuildVersion = manifest.getPath("ProductBuildVersion").asString();
            keys[index].setValues((DictionaryElement) dict);
            index++;
        }
        return keys;
    }

    /**
     * Starts as an empty dictionary and is replaced by the identity's Manifest entry in setValues.
     */
    private DictionaryElement manifests = new DictionaryElement();

    /**
     * The first three values sit directly in the identity dictionary; DeviceClass and
     * RestoreBehavior are read from its nested Info dictionary.
     */
    private void setValues(DictionaryElement dict) {
        apBoardId = dict.get("ApBoardID").asString();
        apChipId = dict.get("ApChipID").asString();
        apSecurityDomain = dict.get("ApSecurityDomain").asString();
        deviceClass = dict.getPath("Info/DeviceClass").asString();
        restoreBehavior = dict.getPath("Info/RestoreBehavior").asString();
        // UniqueBuildID is optional. When it is absent the field becomes an empty string, which
        // toDict uses to leave the entry out.
        uniqueBuildId = dict.asDict().containsKey("UniqueBuildID")?dict.get("UniqueBuildID").asData().trim():"";
        manifests = (DictionaryElement) dict.get("Manifest");
    }

    public String getApBoardId() {
        return apBoardId;
    }

    public String getApChipId() {
        return apChipId;
    }

    public String getApSecurityDomain() {
        return apSecurityDomain;
    }

    public String getDeviceClass() {
        return deviceClass;
    }

    public String getRestoreBehavior() {
        return restoreBehavior;
    }

    public String getProductBuild() {
        return productBuild;
    }

    public String getProductBuildVersion() {
        return productBuildVersion;
    }

    public String getUniqueBuildId() {
        return uniqueBuildId;
    }

    public DictionaryElement getManifests() {
        return manifests;
    }

    public void setManifests(DictionaryElement manifests) {
        this.manifests = manifests;
    }

    /**
     * Joins only the device class, build version and restore behaviour; for example, class n90ap,
     * build 11D257 and behaviour Erase give n90ap:11D257:Erase. Identities that differ only in
     * board or chip ID get the same text.
     */
    public String toKey() {
        return (deviceClass+":"+productBuildVersion+":"+restoreBehavior);
    }

    /**
     * Writes DeviceClass and RestoreBehavior at the top level rather than under Info and omits
     * both version strings, so the result is not in the shape setValues reads.
     */
    public DictionaryElement toDict() {
        DictionaryElement dict = new DictionaryElement();
        dict.put("ApBoardID", new StringElement(apBoardId));
        dict.put("ApChipID", new StringElement(apChipId));
        dict.put("ApSecurityDomain", new StringElement(apSecurityDomain));
        dict.put("DeviceClass", new StringElement(deviceClass));
        dict.put("RestoreBehavior", new StringElement(restoreBehavior));
        // Expects uniqueBuildId to be set, as getKeys does through setValues; for a key whose
        // fields were never filled, it is null here.
        if (uniqueBuildId.length()>0)
            dict.put("UniqueBuildID", new DataElement(uniqueBuildId));
        dict.put("Manifest", manifests);

        return dict;
    }

    /**
     * Compares every field, including the manifest dictionary, so two keys that differ only in
     * manifest contents are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FirmwareKey that = (FirmwareKey) o;

        if (apBoardId != null ? !apBoardId.equals(that.apBoardId) : that.apBoardId != null) return false;
        if (apChipId != null ? !apChipId.equals(that.apChipId) : that.apChipId != null) return false;
        if (apSecurityDomain != null ? !apSecurityDomain.equals(that.apSecurityDomain) : that.apSecurityDomain != null)
            return false;
        if (deviceClass != null ? !deviceClass.equals(that.deviceClass) : that.deviceClass != null) return false;
        if (manifests != null ? !manifests.equals(that.manifests) : that.manifests != null) return false;
        if (productBuild != null ? !productBuild.equals(that.productBuild) : that.productBuild != null) return false;
        if (productBuildVersion != null ? !productBuildVersion.equals(that.productBuildVersion) : that.productBuildVersion != null)
            return false;
        if (restoreBehavior != null ? !restoreBehavior.equals(that.restoreBehavior) : that.restoreBehavior != null)
            return false;
        if (uniqueBuildId != null ? !uniqueBuildId.equals(that.uniqueBuildId) : that.uniqueBuildId != null)
            return false;

        return true;
    }

    /**
     * Combines the same nine fields as equals using the usual multiply-by-31 scheme, which keeps
     * equal keys at equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = apBoardId != null ? apBoardId.hashCode() : 0;
        result = 31 * result + (apChipId != null ? apChipId.hashCode() : 0);
        result = 31 * result + (apSecurityDomain != null ? apSecurityDomain.hashCode() : 0);
        result = 31 * result + (deviceClass != null ? deviceClass.hashCode() : 0);
        result = 31 * result + (restoreBehavior != null ? restoreBehavior.hashCode() : 0);
        result = 31 * result + (productBuild != null ? productBuild.hashCode() : 0);
        result = 31 * result + (productBuildVersion != null ? productBuildVersion.hashCode() : 0);
        result = 31 * result + (uniqueBuildId != null ? uniqueBuildId.hashCode() : 0);
        result = 31 * result + (manifests != null ? manifests.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "FirmwareKey{" +
                "apBoardId='" + apBoardId + '\'' +
                ", apChipId='" + apChipId + '\'' +
                ", apSecurityDomain='" + apSecurityDomain + '\'' +
                ", deviceClass='" + deviceClass + '\'' +
                ", restoreBehavior='" + restoreBehavior + '\'' +
                ", productBuild='" + productBuild + '\'' +
                ", productBuildVersion='" + productBuildVersion + '\'' +
                ", uniqueBuildId='" + uniqueBuildId + '\'' +
                ", manifests=" + manifests +
                '}';
    }
}
