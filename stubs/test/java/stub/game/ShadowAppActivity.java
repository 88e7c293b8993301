/*
 * Stand-in for the game (C++ on cocos2d-x, not rebuilt here): a Robolectric shadow of AppActivity
 * that implements its JNI natives and records each call, so tests can read what the game received.
 */
package stub.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
    /** Each call the game received, as "name(arg,arg)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected void addProgress() { calls.add("addProgress()"); }

    @Implementation
    protected void destroyProgress() { calls.add("destroyProgress()"); }

    @Implementation
    protected void destroyLoginPopup(String phoneNumber) { calls.add("destroyLoginPopup(" + phoneNumber + ")"); }

    @Implementation
    protected void getLastUploadTimeSuccess(String uploadTime) { calls.add("getLastUploadTimeSuccess(" + uploadTime + ")"); }

    @Implementation
    protected void onSaveResult(boolean success) { calls.add("onSaveResult(" + success + ")"); }

    @Implementation
    protected void resetGame() { calls.add("resetGame()"); }

    @Implementation
    protected void receiveSaveData(String data, boolean isAuto) { calls.add("receiveSaveData(" + data + "," + isAuto + ")"); }

    @Implementation
    protected static void nativeCheckRedeemCallback(int resultCode, int type, int count) {
        calls.add("nativeCheckRedeemCallback(" + resultCode + "," + type + "," + count + ")");
    }
}
