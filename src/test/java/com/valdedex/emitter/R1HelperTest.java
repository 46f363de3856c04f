package com.valdedex.emitter;

import android.app.Application;

import com.valdedex.emitter.dbmobileconnect.KnownParameters;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class R1HelperTest {

    @Test
    public void innerTagsAreKeptInTheirParameterRow() throws Exception {
        Application app = AnalyticsTestSupport.freshApp();
        R1Helper helper = R1Helper.getInstance(app);
        String longTag = new String(new char[200]).replace('\0', 'x');
        String cutTag = longTag.substring(0, 128);

        helper.removeAllTags();
        helper.addInnerTag("red");
        helper.addInnerTag("red");
        helper.addInnerTag(longTag);
        assertEquals(new HashSet<String>(Arrays.asList("red", cutTag)), new HashSet<String>(Arrays.asList(helper.getInnerTags(app))));
        assertEquals(new HashSet<String>(Arrays.asList("red", cutTag)), new HashSet<String>(Arrays.asList(storedTags(app).split(","))));

        helper.removeInnerTag("red");
        assertEquals(cutTag, storedTags(app));
        helper.removeAllTags();
        assertEquals(0, helper.getInnerTags(app).length);
        assertEquals("", storedTags(app));
    }

    @Test
    public void innerTagsCanBeReadWhileAnotherThreadAddsThem() throws Exception {
        Application app = AnalyticsTestSupport.freshApp();
        final R1Helper helper = R1Helper.getInstance(app);
        helper.removeAllTags();
        Thread adder = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 200; i++) {
                    helper.addInnerTag("tag" + i);
                }
            }
        });
        adder.start();
        while (adder.isAlive()) {
            for (String tag : helper.getInnerTags(app)) {
                assertNotNull(tag);
            }
        }
        assertEquals(200, helper.getInnerTags(app).length);
    }

    private String storedTags(Application app) {
        return R1PushDBParameter.getMobileConnectDBParameter(R1PushDBHelper.getDBHelper(app), "parameter_name=?",
                new String[]{KnownParameters.INNER_TAGS}, -1).getParameterValue();
    }
}
