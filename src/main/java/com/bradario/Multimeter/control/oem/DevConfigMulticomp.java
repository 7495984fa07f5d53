/*
 * Fixed vendor profile for IDevConfig. Every method returns a constant: the upper-cased vendor
 * name, a sales email, a phone number, a website with an https scheme and a vendor-specific logo
 * drawable.
 */
package com.bradario.Multimeter.control.oem;

import com.bradario.Multimeter.Interface.IDevConfig;
import com.brinodex.MultimeterBLE.R;

public class DevConfigMulticomp implements IDevConfig {
    @Override
    public String getVendor() {
        return "multicomp".toUpperCase();
    }

    @Override
    public String getEMAIL() {
        return "sales@oem-three.example";
    }

    @Override
    public int getICON() {
        return R.drawable.about_logo_multicomp;
    }

    @Override
    public String getTEL() {
        return "+00 0000 00 00 03";
    }

    @Override
    public String getWEBSITE() {
        return "https://www.oem-three.example";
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
