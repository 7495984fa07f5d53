/*
 * Fixed vendor profile for IDevConfig. Every getter returns a constant: the upper-cased vendor
 * name, contact email and phone, the about-screen logo drawable, and three feature flags. Among
 * the profiles shown, only this one has no website and the isUnicheck flag turned on.
 */
package com.bradario.Multimeter.control.oem;

import com.bradario.Multimeter.Interface.IDevConfig;
import com.brinodex.MultimeterBLE.R;

public class DevConfigGurukirpa implements IDevConfig {
    @Override
    public String getVendor() {
        return "neutral".toUpperCase();
    }

    @Override
    public String getEMAIL() {
        return "support@oem-one.example";
    }

    @Override
    public int getICON() {
        return R.drawable.about_logo_gurukirpa_circle;
    }

    @Override
    public String getTEL() {
        return "+00 00 0000 0001";
    }

    @Override
    public String getWEBSITE() {
        // Returns null rather than an empty string, so any code that shows or opens the website
        // needs a null check for this vendor.
        return null;
    }

    @Override
    public boolean isOwonCopyright() {
        return false;
    }

    @Override
    public boolean isUnicheck() {
        return true;
    }

    @Override
    public boolean isUpgradeOn() {
        return false;
    }
}
