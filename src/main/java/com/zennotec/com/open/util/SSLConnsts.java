package com.zennotec.com.open.util;

/**
 * 类 名: SSLConnsts.java <br>
 * 说 明: SSL公共串和常量 <br>
 */
public class SSLConnsts {
    /**
     * Java KeyStore file name.
     */
    public static final String COCALL_SSL_FILENAME = "cc4cChat.jks";

    /**
     * Password for the keystore named above.
     */
    public static final String COCALL_SSL_PASSWORD = "<SSL_KEYSTORE_PASSWORD>";
}
