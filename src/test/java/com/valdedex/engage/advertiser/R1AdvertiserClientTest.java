package com.valdedex.engage.advertiser;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;
import android.os.Build;

import backend.BackEnd;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.valdedex.engage.EngageTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class R1AdvertiserClientTest extends EngageTestCase {

    private int goals() {
        return backEnd.received("/goal").size();
    }

    /**
     * Lets the retry timer run (in steps of 1 s of looper time) until the offer url has been called that often
     * and the client has handled the answer.
     */
    private void awaitGoals(int count) throws Exception {
        Field task = R1AdvertiserClient.class.getDeclaredField("sendInformationTask");
        task.setAccessible(true);
        await(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return goals() == count && ((AsyncTask<?, ?, ?>) task.get(R1AdvertiserClient.getInstance(activity)))
                    .getStatus() == AsyncTask.Status.FINISHED;
        });
    }

    @Test
    public void goalCallsTheOfferUrlRetriesFailuresAndStopsAfterA200() throws Exception {
        backEnd.failNext("/goal", 500);
        R1AdvertiserClient.getInstance(activity).signalGoalReached();
        awaitGoals(1);
        BackEnd.Received goal = backEnd.received("/goal").get(0);
        assertEquals("offers.advertiser.example", goal.host);
        assertEquals("sdk=3.1&adTracking=true&aid=" + AdvertisingIdClient.getAdvertisingIdInfo(activity).getId()
                + "&origin=sdk&osName=Android&osVersion=" + Build.VERSION.RELEASE, goal.query);

        // two retries, then it gives up
        backEnd.failNext("/goal", 500);
        awaitGoals(2);
        backEnd.failNext("/goal", 500);
        awaitGoals(3);
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        assertEquals(3, goals());

        // the next goal is sent again; after a 200 it never is
        R1AdvertiserClient.getInstance(activity).signalGoalReached();
        awaitGoals(4);
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        R1AdvertiserClient.getInstance(activity).signalGoalReached();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(4, goals());
    }
}
