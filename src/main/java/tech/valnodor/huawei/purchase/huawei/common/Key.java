/*
 * Holds one base64-encoded public key as a private constant and exposes it through a static
 * getter; the stored string is returned unchanged, with no decoding or validation in this class.
 */
package tech.valnodor.huawei.purchase.huawei.common;

public class Key {

    // base64 encoded public key
    private static final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo4joI4akHTMOj1UFU2L7IXl7LOIeN01YTOSOlmVauS9QlMJJ3bkRd0oOofVhXf9EOGlo34JrHlp3PulKZcAeBedX6dKh8+3wUZdzh0bY+cs4yqPIB7zQ898Wl2Muo6BAH8lpi96CI/VY7F+HhFcp4ReBDV2NhazCD21lcgcYCSoYFNUK80zMWiWQKLHMNsP2EpdHO4fIifP0wtSSM4RGl9gToLAdn/2FtyZFOOZC+AdH5rvur14xdxK3b16yaXFaE98QwUa0YH7Ll3uG0+a3HtTBYhGzfZUAXx7zoW7yz26EGCEqeSXXZS1Ri9AkGUcfsSPHKPIbL6MaapKe88xKfwIDAQAB";

    // this is your public key
    public static String getPublicKey() {
        return publicKey;
    }
}
