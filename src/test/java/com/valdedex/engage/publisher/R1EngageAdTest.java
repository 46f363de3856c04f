package com.valdedex.engage.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdedex.engage.EngageTestCase;
import com.valdedex.engage.publisher.storage.R1EngageDbHelper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class R1EngageAdTest extends EngageTestCase {

    /** Notifies a click at the given click path and returns the url handed on. */
    private String click(String clickPath, String loadUrl) throws Exception {
        final List<String> handedOn = Collections.synchronizedList(new ArrayList<String>());
        R1EngageAd.notifyServerAbtClick("track-c", loadUrl, PANEL + API + clickPath + "?adId=c1", activity,
                new R1EngageAdClickListener() {
                    @Override
                    public void onAdClickListener(String url) {
                        handedOn.add(url);
                    }
                });
        await(() -> handedOn.size() == 1);
        return handedOn.get(0);
    }

    @Test
    public void clickAsksTheClickUrlStoresTheSidAndHandsOnTheUrl() throws Exception {
        backEnd.giveClick(API + "v4/click1", "sid-c1", null, "ref=7");
        assertEquals("http://shop.example/p?ref=7", click("v4/click1", "http://shop.example/p"));
        assertEquals("adId=c1&trackId=track-c", backEnd.received(API + "v4/click1").get(0).query);
        assertTrue(R1EngageDbHelper.getR1EngageDbHelper(activity).selectSidsMap().containsKey("sid-c1"));

        // params join the load url's query, a path is appended, the network's own url wins, an error hands on the load url
        backEnd.giveClick(API + "v4/click2", "sid-c2", null, "&ref=8");
        assertEquals("http://shop.example/p?a=1&ref=8", click("v4/click2", "http://shop.example/p?a=1"));
        backEnd.giveClick(API + "v4/click3", "sid-c3", null, "/offer/9");
        assertEquals("http://shop.example/offer/9", click("v4/click3", "http://shop.example"));
        backEnd.giveClick(API + "v4/click4", "sid-c4", "http://landing.example/", null);
        assertEquals("http://landing.example/", click("v4/click4", "http://shop.example/p"));
        assertEquals("http://shop.example/p", click("v4/no-such-click", "http://shop.example/p"));
        assertEquals(4, R1EngageDbHelper.getR1EngageDbHelper(activity).selectSidsMap().size());
    }

    @Test
    public void aClickAnswerWithoutAUrlHandsOnTheLoadUrl() throws Exception {
        backEnd.giveStaticPage(API + "v4/click5", "application/json", "{\"sid\":\"sid-c5\",\"params\":null}".getBytes("UTF-8"));
        assertEquals("http://shop.example/p", click("v4/click5", "http://shop.example/p"));
    }
}
