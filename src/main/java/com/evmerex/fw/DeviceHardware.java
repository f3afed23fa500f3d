/*
 * Lists supported hardware models, each with a model string, a build string that is null for some
 * entries, and a baseband flag. The static lookups match the model string without regard to case
 * and return INVALID when nothing matches.
 */
package com.evmerex.fw;

public enum DeviceHardware {
    iPhone("M68AP", null, true),
    iPhone3G("N82AP", "8C148", true),
    iPod("N45AP", null),
    iPod2G("N72AP", "8C148"),
    iPod3G("N18AP", "9B206"),
    iPhone3GS("N88AP", "10B500", true),
    iPod4G("N81AP", "10B500"),
    iPad("K48AP", "9B206"),
    /**
     * Shares K48AP with iPad and differs only in the baseband flag, so only the two-argument get
     * can return it.
     */
    iPad3G("K48AP", "9B206", true),
    AppleTV2("K66AP", "11B511d"),
    AppleTV3("J33AP", "11B511d"),
    AppleTV3_2("J33IAP", "11B511d"),

    // iPad 2
    iPad2WIFI("K93AP", "11D257"),
    iPad23G("K94AP", "11D257", true),
    iPad23GCDMA("K95AP", "11D257", true),
    iPad2WIFI2("K93AAP", "11D257"),

    // iPad mini
    iPadMini("P105AP", "11D257"),
    iPadMiniGSM("P106AP", "11D257", true),
    iPadMiniWorld("P107AP", "11D257", true),

    // iPad 3
    iPad31WIFI("J1AP", "11D257"),
    iPad32CDMA("J2AP", "11D257", true),
    iPad33GSM("J2AAP", "11D257", true),

    // iPad 4
    iPad4("P101AP", "11D257"),
    iPad4GSM("P102AP", "11D257", true),
    iPad4World("P103AP", "11D257", true),
    
    // iPad Air
    iPadAirWifi("J71AP", "11D257"),
    iPadAirCell("J72AP", "11D257"),
    iPadAir2("J73AP", "11D257"),
    
    // iPad mini 2G
    iPadMini2GWifi("J85AP", "11D257"),
    iPadMini2GCell("J86AP", "11D257"),
    iPadMini2G2("J87AP", "11D257"),
    
    // iPhone 4 / 4S / 5
    iPhone4("N90AP", "11D257", true),
    iPhone4New("N90BAP", "11D257", true),
    iPhone4CDMA("N92AP", "11D257", true),
    iPhone4S("N94AP", "11D257", true),
    iPhone5("N41AP", "11D257", true),
    iPhone5_World("N42AP", "11D257", true),

    // iPhone 5C
    iPhone5C("N48AP", "11D257", true),
    iPhone5C_World("N49AP", "11D257", true),

    // iPhone 5S
    iPhone5S("N51AP", "11D257", true),
    iPhone5S_World("N53AP", "11D257", true),

    iPod5G("N78AP", "11D257"),
    /**
     * Returned for unknown models; its empty model string also makes a lookup of an empty string
     * land here.
     */
    INVALID("", null),
    ;

    private String hardwareModel;
    private String latestBuild;
    private boolean hasBaseband;

    DeviceHardware(String hardwareModel, String latestBuild, boolean hasBaseband) {
        this.hardwareModel = hardwareModel;
        this.latestBuild = latestBuild;
        this.hasBaseband = hasBaseband;
    }

    /**
     * Entries built without a flag have no baseband.
     */
    DeviceHardware(String hardwareModel, String latestBuild) {
        this(hardwareModel, latestBuild, false);
    }

    /**
     * May be null, as for iPhone and iPod.
     */
    public String getLatestVersion() {
        return latestBuild;
    }

    public boolean hasBaseband() {
        return hasBaseband;
    }

    /**
     * Both the model and the baseband flag must match; a null model never matches and yields
     * INVALID.
     */
    public static DeviceHardware get(String hardwareModel, boolean hasBaseband) {
        for (DeviceHardware hw : values()) {
            if (hw.hardwareModel.equalsIgnoreCase(hardwareModel) && hw.hasBaseband==hasBaseband) return hw;
        }
        return INVALID;
    }

    /**
     * Returns the first match in declaration order, so reordering constants changes results: K48AP
     * gives iPad, never iPad3G.
     */
    public static DeviceHardware get(String hardwareModel) {
        for (DeviceHardware hw : values()) {
            if (hw.hardwareModel.equalsIgnoreCase(hardwareModel)) return hw;
        }
        return INVALID;
    }

    public String getHardwareModel() {
        return hardwareModel;
    }
}
