package com.valdedex.engage.publisher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.valdedex.engage.EngageTestCase;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.publisher.storage.R1EngageCache;
import com.valdedex.engage.publisher.storage.R1EngageDbHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class R1TransactionManagerTest extends EngageTestCase {

    private final List<String> completions = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void checkCompletionsReportsCompletedOffersAndRewardsAndKeepsPendingSids() throws Exception {
        R1AdServer server = showOfferwall();
        R1AndroidNativeInterface wall = bridge(page(startAdScreen(R1Publisher.class)));
        String[][] sids = {{"s-done", "completed"}, {"s-pend", "pending"}, {"s-rej", "rejected"}, {"s-exp", "expired"}};
        for (String[] sid : sids) {
            backEnd.giveSidStatus(sid[0], sid[1], "track-o", 5);
            wall.execute("1", "click", "1", "{\"sid\":\"" + sid[0] + "\"}");
        }

        // the user left the app from the offer; back in the app, it checks
        server.checkCompletions(activity);
        // the check forgets the completed track ids after it has reported them
        await(() -> completions.size() == 2 && R1EngageCache.getInstance().getCompletedKeyMap(activity).isEmpty());
        assertEquals(Arrays.asList("completed [track-o]", "reward 5"), completions);
        String asked = backEnd.received(API + "v4/check").get(0).query;
        for (String[] sid : sids) {
            assertEquals(asked, true, asked.contains("sid=" + sid[0]));
        }
        assertEquals(Collections.singleton("s-pend"), R1EngageDbHelper.getR1EngageDbHelper(activity).selectSidsMap().keySet());

        // a later check reports nothing new
        server.checkCompletions(activity);
        await(() -> completions.size() == 4);
        assertEquals(Arrays.asList("completed []", "reward 0"), completions.subList(2, 4));
    }

    @Test
    public void anOfferThePageCompletesIsReportedWhenTheUserLeavesIt() throws Exception {
        showOfferwall();
        ActivityController<R1Publisher> screen = Robolectric.buildActivity(R1Publisher.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        R1AndroidNativeInterface wall = bridge(page(screen.get()));
        backEnd.giveSidStatus("s-done", "pending", "track-o", 5);
        wall.execute("1", "click", "1", "{\"sid\":\"s-done\"}");
        // the page says the offer is done while the network still has it pending
        wall.execute("1", "complete", "2", "{\"sid\":\"s-done\",\"status\":\"completed\",\"trackId\":\"track-o\",\"reward\":5}");
        await(() -> completions.size() == 2);
        wall.execute("1", "close", "3", null);
        screen.pause();
        await(() -> completions.size() == 4);
        assertEquals(Arrays.asList("completed []", "reward 0", "completed [track-o]", "reward 5"), completions);
    }

    /** Shows the offerwall; what the app hears of completed offers and rewards goes to {@link #completions}. */
    private R1AdServer showOfferwall() throws Exception {
        R1AdServer server = R1AdServer.getInstance(activity);
        server.setCheckCompletion(new R1CheckAdCompletion() {
            @Override
            public void getCompletedEngagePlacementIds(ArrayList<String> trackIds) {
                completions.add("completed " + trackIds);
            }

            @Override
            public void getEarnedRewards(int reward) {
                completions.add("reward " + reward);
            }
        });
        backEnd.giveOffers("offerwall", offers("o1"), 1);
        server.showOfferwall(keys("track-o"), offerwall());
        await(() -> calls.contains("offerwallLoaded"));
        return server;
    }
}
