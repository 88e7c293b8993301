/*
 * Tests SMS login on the taptap channel, where no Huawei account signs in. LeanCloudSaveUtil
 * requests a code, and the test reads it from the server as the phone would. Verifying the code
 * closes the login popup, resets the game and keeps the player logged in until logout. The tests
 * also cover wrong or empty codes and a sixth code request in one day.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SmsLoginTest extends GameTest {

    /**
     * Polls because the code request completes in the background. The server forgets the code once
     * it has been verified.
     */
    private String awaitCode(String phone) {
        await(() -> leanCloud.smsCode(phone) != null, "an SMS code for " + phone);
        return leanCloud.smsCode(phone);
    }

    @Test
    public void verifiedPhoneLogsInUntilLogout() {
        start("taptap", null);
        LeanCloudSaveUtil saveUtil = LeanCloudSaveUtil.GetInstance();
        assertFalse(saveUtil.isPlayerLogin());
        saveUtil.sendSMS("13800000001");
        saveUtil.verifySMS(awaitCode("13800000001"));
        await("destroyLoginPopup(13800000001)");
        await("resetGame()");
        awaitToast("登录成功");
        assertTrue(saveUtil.isPlayerLogin());
        // IsChangeId is false only for the phone that is logged in; after logout it is true even
        // for that phone.
        assertFalse(saveUtil.IsChangeId("13800000001"));
        assertTrue(saveUtil.IsChangeId("13800000002"));

        saveUtil.logout();
        awaitToast("登出");
        assertFalse(saveUtil.isPlayerLogin());
        assertTrue(saveUtil.IsChangeId("13800000001"));
    }

    @Test
    public void wrongOrEmptyCodeIsRefused() {
        start("taptap", null);
        LeanCloudSaveUtil saveUtil = LeanCloudSaveUtil.GetInstance();
        saveUtil.sendSMS("13800000003");
        awaitCode("13800000003");
        saveUtil.verifySMS("0000000");
        awaitToast("Invalid SMS code.");
        assertTrue(calls.contains("destroyProgress()"));
        saveUtil.verifySMS("");
        awaitToast("empty");
        assertFalse(saveUtil.isPlayerLogin());
        assertFalse(calls.contains("destroyLoginPopup(13800000003)"));
    }

    @Test
    public void sixthCodeInADayIsRefused() {
        start("taptap", null);
        LeanCloudSaveUtil saveUtil = LeanCloudSaveUtil.GetInstance();
        for (int send = 1; send <= 5; send++) {
            saveUtil.sendSMS("13800000004");
        }
        awaitCode("13800000004");
        // Five sends give no toast. The server sets no limit on codes, so the refusal of the sixth
        // comes from the app itself.
        assertNull(ShadowToast.getTextOfLatestToast());
        saveUtil.sendSMS("13800000004");
        awaitToast("发送次数超限");
    }
}
