/*
 * Builds a client TLS SSLContext from two BKS key stores read from the app's assets. One store
 * holds the client's keys and the other holds the certificates to trust. The paths and passwords
 * must be set through the setters before getSslContext is called. Any failure is logged and yields
 * null, which callers must check.
 */
package cn.com.do1.dqdp.android.socket;

import android.content.Context;
import android.util.Log;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLContextGenerator {

    public String keyStorePath;
    public String keyStorePwd;
    public String certPwd;
    public String trustKeyStorePath;
    public String trustKeyPwd;

    public SSLContext getSslContext(Context ctx) {

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            KeyManagerFactory keyManager = KeyManagerFactory.getInstance("X509");
            TrustManagerFactory trustManager = TrustManagerFactory.getInstance("X509");
            KeyStore kks = KeyStore.getInstance("BKS");
            KeyStore tks = KeyStore.getInstance("BKS");

            // The key store is opened with certPwd, while its private keys are read with
            // keyStorePwd below, so the two passwords serve different roles.
            kks.load(ctx.getAssets().open(keyStorePath), certPwd.toCharArray());
            // The trust store needs only its own store password, since trust managers read
            // certificates and no private keys.
            tks.load(ctx.getAssets().open(trustKeyStorePath), trustKeyPwd.toCharArray());

            keyManager.init(kks, keyStorePwd.toCharArray());
            trustManager.init(tks);
            // Passing null for the random source leaves its choice to the provider default.
            sslContext.init(keyManager.getKeyManagers(), trustManager.getTrustManagers(), null);

            return sslContext;
        } catch (Exception e) {
            // Missing assets, wrong passwords and unsupported store types all end here. A null
            // password also lands here, because toCharArray throws NullPointerException inside the
            // try.
            Log.e("dqdp-android", e.getMessage(), e);
        }
        return null;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public String getKeyStorePwd() {
        return keyStorePwd;
    }

    public void setKeyStorePwd(String keyStorePwd) {
        this.keyStorePwd = keyStorePwd;
    }

    public String getCertPwd() {
        return certPwd;
    }

    public void setCertPwd(String certPwd) {
        this.certPwd = certPwd;
    }

    public String getTrustKeyStorePath() {
        return trustKeyStorePath;
    }

    public void setTrustKeyStorePath(String trustKeyStorePath) {
        this.trustKeyStorePath = trustKeyStorePath;
    }

    public String getTrustKeyPwd() {
        return trustKeyPwd;
    }

    public void setTrustKeyPwd(String trustKeyPwd) {
        this.trustKeyPwd = trustKeyPwd;
    }
}
