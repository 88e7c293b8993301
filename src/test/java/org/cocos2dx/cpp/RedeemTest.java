/*
 * Checks redeem codes against the local RedeemServer. A registered code gives result 0 with its
 * type and count, and an unknown code gives 1 with type 0 and count 0. With the server stopped,
 * the game only gets destroyProgress().
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import stub.redeem.RedeemServer;

public class RedeemTest extends GameTest {

    @Test
    public void registeredCodeGivesItsReward() {
        start("huawei", null);
        RedeemServer.register("CHEF-100", 2, 100);
        LemonjamRedeemCheck.checkRedeem("CHEF-100");
        // Asserted without waiting, so checkRedeem has called back before it returns.
        assertEquals(Arrays.asList("nativeCheckRedeemCallback(0,2,100)"), calls);
    }

    @Test
    public void unknownCodeIsRefused() {
        start("huawei", null);
        LemonjamRedeemCheck.checkRedeem("NO-SUCH-CODE");
        assertEquals(Arrays.asList("nativeCheckRedeemCallback(1,0,0)"), calls);
    }

    @Test
    public void serverDownEndsTheProgress() {
        start("huawei", null);
        RedeemServer.stop();
        LemonjamRedeemCheck.checkRedeem("CHEF-100");
        assertEquals(Arrays.asList("destroyProgress()"), calls);
    }
}
