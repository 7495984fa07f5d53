/*
 * Fixed vendor profile for IDevConfig. The constant getters supply the upper-cased vendor name, a
 * sales email, a phone number and an http website. All feature flags are off.
 */
package com.bradario.Multimeter.control.oem;

import com.bradario.Multimeter.Interface.IDevConfig;
import com.brinodex.MultimeterBLE.R;

public class DevConfigSignumtechs implements IDevConfig {
    @Override
    public String getVendor() {
        return "signumtechs".toUpperCase();
    }

    @Override
    public String getEMAIL() {
        return "sales@oem-four.example";
    }

    @Override
    public int getICON() {
        // Uses the shared neutral logo rather than a vendor-specific drawable.
        return R.drawable.about_logo_neutral;
    }

    @Override
    public String getTEL() {
        return "+00 00 0000 0004";
    }

    @Override
    public String getWEBSITE() {
        return "http://www.oem-four.example";
    }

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
