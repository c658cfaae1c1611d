package tech.valnodor.huawei.server.query;

/**
 * Body of the Facebook sign-in request (POST mobile/accounts/login/facebook). Nothing builds or
 * sends it, so it carries no fields.
 */
public class Facebook {
}
