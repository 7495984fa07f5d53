/*
 * Implementations return fixed values; AboutTest checks that DevConfigMcpsh's email, phone,
 * website and icon reach the About screen.
 */
package com.bradario.Multimeter.Interface;

/**
 * A vendor's About contents: contact values, logo and which extras the screen offers.
 */
public interface IDevConfig {
    String getVendor();

    String getEMAIL();

    int getICON();

    String getTEL();

    String getWEBSITE();

    boolean isOwonCopyright();

    boolean isUnicheck();

    boolean isUpgradeOn();
}
