/*
 * Tests the cloud save flow end to end against the in-memory LeanCloudServer. Each test starts
 * AppActivity on the huawei channel and drives LeanCloudSaveUtil. It then checks both the calls
 * the game received and the gameData objects stored on the server. saves() returns the server's
 * live objects, so a test can also edit a save in place. The tests cover linking at sign-in,
 * create-then-update saving, restores and their limit, server outages and saves from a newer
 * version.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.leancloud.AVObject;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.leancloud.LeanCloudServer;

public class CloudSaveTest extends GameTest {

    /**
     * Queries the server's store directly by userName, without going through the SDK.
     */
    private List<JSONObject> saves(String userName) {
        JSONObject where = new JSONObject();
        where.put("userName", userName);
        return leanCloud.find("gameData", where);
    }

    /** Signs in to an account without a save and saves this data. */
    private void saveAs(String account, String data) {
        start("huawei", account);
        // For an account without a save, linking ends with resetGame(). Waiting for it lets the
        // link finish before SaveGame runs.
        await("resetGame()");
        LeanCloudSaveUtil.GetInstance().SaveGame(data, false);
        await("onSaveResult(true)");
    }

    @Test
    public void startSignsInAndLinksTheCloudSave() {
        AppActivity activity = start("huawei", "hw-start");
        assertSame(activity, LeanCloudSaveUtil.GetInstance().appActivity);
        assertEquals("hw-start", activity.userId);
        await("resetGame()");
    }

    @Test
    public void failedSignInLinksNothing() {
        AppActivity activity = start("huawei", null);
        assertNull(activity.userId);
        assertFalse(calls.contains("addProgress()"));
        // With no sign-in, start linked nothing. An explicit link then only shows and ends the
        // progress, and no save or reset reaches the game.
        LeanCloudSaveUtil.GetInstance().LinkLeanCloudAndLoadGame();
        assertEquals(Arrays.asList("addProgress()", "destroyProgress()"), calls);
    }

    @Test
    public void saveCreatesOneGameDataThenUpdatesIt() {
        saveAs("hw-save", "gold=1");
        awaitToast("云端儲存成功");
        JSONObject save = saves("hw-save").get(0);
        assertEquals("gold=1", save.get("data"));
        // A new gameData starts with downloadTimes 0 and records the version of the build under
        // test. These expected values must follow the app's versionCode and versionName.
        assertEquals(0, save.get("downloadTimes"));
        assertEquals(69, save.get("versionCode"));
        assertEquals("1.0.8", save.get("versionName"));

        // Clearing calls makes the next await see only this second save's onSaveResult(true), not
        // the first one's.
        calls.clear();
        LeanCloudSaveUtil.GetInstance().SaveGame("gold=2", false);
        await("onSaveResult(true)");
        // Still one object: the second save updated the linked gameData instead of creating
        // another.
        assertEquals(1, saves("hw-save").size());
        assertEquals("gold=2", saves("hw-save").get(0).get("data"));
    }

    @Test
    public void signInWithASaveGivesItToTheGame() {
        saveAs("hw-linked", "level=4");
        start("huawei", "hw-linked");
        // The save handed over at sign-in arrives with isAuto true, and it counts as a download:
        // downloadTimes goes from 0 to 1.
        await("receiveSaveData(level=4,true)");
        assertEquals(1, saves("hw-linked").get(0).get("downloadTimes"));
    }

    @Test
    public void signInWithTwoSavesGivesTheGameOne() {
        saveAs("hw-two", "level=1");
        // A second gameData for the same userName is written straight through the SDK, so the
        // account now holds two saves.
        AVObject other = new AVObject("gameData"); // saved on another device
        other.put("userName", "hw-two");
        other.put("data", "level=2");
        other.put("downloadTimes", 0);
        other.put("versionCode", 69);
        other.save();
        calls.clear();
        start("huawei", "hw-two");
        await("destroyProgress()");
        LeanCloudSaveUtil.GetInstance().SaveGame("level=3", false);
        await("onSaveResult(true)");
        // Counts every receiveSaveData since calls.clear(), including any after the later save, so
        // exactly one save reached the game.
        assertEquals(1, calls.stream().filter(call -> call.startsWith("receiveSaveData")).count());
    }

    @Test
    public void saveAfterAFailedLinkKeepsOneGameData() throws Exception {
        saveAs("hw-relink", "level=1");
        // Stopping the server before sign-in makes linking fail. get() then restarts it on the
        // same port with its objects kept, so the SDK's configured URL works again.
        LeanCloudServer.stop();
        start("huawei", "hw-relink");
        await("destroyProgress()");
        LeanCloudServer.get();
        LeanCloudSaveUtil saveUtil = LeanCloudSaveUtil.GetInstance();
        saveUtil.SaveGame("level=2", false);
        // This is checked without waiting, so the refusal is already reported by the time SaveGame
        // returns.
        assertTrue(calls.contains("onSaveResult(false)"));
        // Auto saves are retried until one reaches the original gameData. The size check after the
        // loop shows that no second object was created along the way.
        await(() -> {
            saveUtil.SaveGame("level=2", true);
            return "level=2".equals(saves("hw-relink").get(0).get("data"));
        }, "the save to reach the linked gameData");
        assertEquals(1, saves("hw-relink").size());
    }

    @Test
    public void serverDownFailsTheSaveAndEndsTheRestore() {
        saveAs("hw-down", "level=5");
        LeanCloudServer.stop();
        calls.clear();
        LeanCloudSaveUtil saveUtil = LeanCloudSaveUtil.GetInstance();
        saveUtil.SaveGame("level=6", false);
        await("onSaveResult(false)");
        // With the server down, a confirmed restore only ends the progress. The assertion below
        // checks that no data reached the game.
        saveUtil.loadSaveDataConfirm("hw-down", false);
        await("destroyProgress()");
        assertFalse(calls.toString().contains("receiveSaveData"));
    }

    @Test
    public void restoreIsAllowedTwiceADay() {
        saveAs("hw-restore", "level=3");
        LeanCloudSaveUtil saveUtil = LeanCloudSaveUtil.GetInstance();
        // Each round, LoadGame reports the stored uploadTime, the confirm delivers the save with
        // isAuto false, and downloadTimes rises to 1 and then to 2.
        for (int restore = 1; restore <= 2; restore++) {
            calls.clear();
            saveUtil.LoadGame();
            // The expected argument is read from the server object, so the game must get
            // uploadTime exactly as stored.
            await("getLastUploadTimeSuccess(" + saves("hw-restore").get(0).get("uploadTime") + ")");
            saveUtil.loadSaveDataConfirm("hw-restore", false);
            await("receiveSaveData(level=3,false)");
            assertEquals(restore, saves("hw-restore").get(0).get("downloadTimes"));
        }
        calls.clear();
        // The third LoadGame is refused with a toast before any uploadTime reaches the game.
        saveUtil.LoadGame();
        awaitToast("每天只能同步两次");
        assertFalse(calls.toString().contains("getLastUploadTimeSuccess"));
    }

    @Test
    public void restoreWithoutASaveIsRefused() {
        start("huawei", "hw-nosave");
        await("resetGame()");
        LeanCloudSaveUtil.GetInstance().LoadGame();
        awaitToast("没有可以恢复的存档");
    }

    @Test
    public void aSaveFromANewerVersionAsksForAnUpdate() {
        saveAs("hw-newer", "level=9");
        // Raises versionCode on the server's live object from 69 to 70, so the stored save is
        // newer than the running build.
        saves("hw-newer").get(0).put("versionCode", 70);
        start("huawei", "hw-newer");
        await("receiveSaveData(level=9,true)");

        calls.clear();
        LeanCloudSaveUtil.GetInstance().LoadGame();
        awaitToast("请更新最新版本");
        assertFalse(calls.toString().contains("getLastUploadTimeSuccess"));
        // The toast count is compared instead of the text, since the refusal may repeat the
        // earlier toast. Exactly one toast appears and the data stays level=9, so the older build
        // does not overwrite the newer save.
        int toasts = ShadowToast.shownToastCount();
        LeanCloudSaveUtil.GetInstance().SaveGame("level=1", false);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("level=9", saves("hw-newer").get(0).get("data"));
    }
}
