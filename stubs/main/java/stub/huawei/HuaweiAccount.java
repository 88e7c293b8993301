/*
 * Stand-in for Huawei account sign-in (HMS Account Kit), a sign-in service that is not rebuilt here.
 * It signs in the account named by the system property "huawei.account"; with none set, sign-in fails.
 */
package stub.huawei;

public class HuaweiAccount {
    /** Returns the signed-in account's id, or null when sign-in fails. */
    public static String signIn() {
        String account = System.getProperty("huawei.account", "");
        return account.isEmpty() ? null : account;
    }
}
