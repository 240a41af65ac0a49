/*
 * Builds a server TLS context from one key store whose password also unlocks the private key.
 */
package com.torrorex.websocket.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 单向认证的 SSLContext：只有服务端出示证书
 */
public class SslOneFactory {

    /**
     * @param in        证书库（JKS 或 PKCS12），读完后关闭
     * @param storePass 证书库及私钥的密码
     * @return 服务端 SSLContext
     */
    public static SSLContext getServerContext(InputStream in, String storePass) throws GeneralSecurityException, IOException {
        char[] password = storePass.toCharArray();
        // The store type is the JVM default, so the file must be in a format that type can load.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream keyStoreIn = in) {
            keyStore.load(keyStoreIn, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random select the platform defaults; only the key
        // managers come from the store.
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

}
