/*
 * Fixed answers for one build of the About screen: the upper-case vendor text, contact strings,
 * the logo drawable, two extras turned off and the update check turned on.
 */
package com.bradario.Multimeter.control.oem;

import com.bradario.Multimeter.Interface.IDevConfig;
import com.brinodex.MultimeterBLE.R;

/**
 * Mcpsh settings, the config About uses. The update button is on: the app checks for
 * updates at every start, so About offers the check too.
 */
public class DevConfigMcpsh implements IDevConfig {
    @Override
    public String getVendor() {
        // toUpperCase uses the default locale, but these letters map the same way in every locale,
        // so the result is always "MCPSH".
        return "mcpsh".toUpperCase();
    }

    @Override
    public String getEMAIL() {
        // AboutTest takes its expected email, phone, website and icon from this class, so changing
        // a value here changes what the test expects as well.
        return "sales@oem-five.example";
    }

    @Override
    public int getICON() {
        return R.drawable.about_logo_mcp;
    }

    @Override
    public String getTEL() {
        return "+00 00 0000 0005";
    }

    @Override
    public String getWEBSITE() {
        return "www.oem-five.example";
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
        return true;
    }
}
