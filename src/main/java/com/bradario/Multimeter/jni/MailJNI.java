/*
 * Supplies the mail account name and password from the native library, loaded at class
 * initialization.
 */
package com.bradario.Multimeter.jni;

public class MailJNI {
    public native String getMailAuth();

    public native String getMailPsw();

    static {
        System.loadLibrary("native-lib");
    }
}
