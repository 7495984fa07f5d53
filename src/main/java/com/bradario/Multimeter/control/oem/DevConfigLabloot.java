/*
 * Fixed vendor profile for IDevConfig. Each getter returns a constant: the upper-cased vendor
 * name, support email, phone, website and the vendor's own about-screen logo.
 */
package com.bradario.Multimeter.control.oem;

import com.bradario.Multimeter.Interface.IDevConfig;
import com.brinodex.MultimeterBLE.R;

public class DevConfigLabloot implements IDevConfig {
    @Override
    public String getVendor() {
        return "labloot".toUpperCase();
    }

    @Override
    public String getEMAIL() {
        return "support@oem-two.example";
    }

    @Override
    public int getICON() {
        return R.drawable.about_logo_labloot;
    }

    @Override
    public String getTEL() {
        return "+00 (00) 00000002";
    }

    @Override
    public String getWEBSITE() {
        // The website has no scheme, unlike two of the other profiles, so code that opens it
        // cannot rely on an http prefix.
        return "www.oem-two.example";
    }

    /**
     * All three feature flags are off for this vendor.
     */
    @Override
    public boolean isOwonCopyright() {
        return false;
    }

    @Override
    public boolean isUnicheck() {
        return false;
    }

    @Override
    public boolean isUpgradeOn() {
        return false;
    }
}
