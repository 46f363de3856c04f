/*
 * Keeps a process-wide set of inner tags mirrored into the stored parameter row named INNER_TAGS,
 * and restarts parameter sending when any stored parameter changes. The first getInstance call
 * with a non-null context captures the application context, loads the tags from the database and
 * registers the helper as a change listener. The tag edit methods change the in-memory set under
 * the instance lock, then rewrite the whole set through fillTags. onParameterChanged debounces, so
 * a burst of changes yields one service start. emit and getSessionId pass straight through to
 * R1Emitter.
 */
package com.valdedex.emitter;

import android.content.Context;
import android.text.TextUtils;

import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;
import com.valdedex.emitter.push.R1ConnectService;
import com.valdedex.emitter.utils.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static com.valdedex.emitter.dbmobileconnect.KnownParameters.INNER_TAGS;

public class R1Helper implements R1PushDBParameter.OnChangeListener{
    /**
     * Eager singleton, so every caller shares one tag set and one pending send.
     */
    private static R1Helper r1EmitterHelper = new R1Helper();
    /**
     * Static and overwritten on each getInstance call with a non-null context, so init, fillTags
     * and the scheduled send use the latest one.
     */
    private static Context applicationContext;
    private HashSet<String> tags;
    private R1PushDBParameter tagsParameter;
    /**
     * One thread, so scheduled sends never overlap each other.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle of the pending delayed send, replaced on every change.
     */
    private Future scheduled;

    public static R1Helper getInstance(Context context){
        if(context != null) {
            // Must be assigned before init, because init loads tags with this context.
            applicationContext = context.getApplicationContext();
            if (!r1EmitterHelper.inited()) {
                r1EmitterHelper.init();
                R1PushDBParameter.addChangeListener(r1EmitterHelper);
            }
        }
        return r1EmitterHelper;
    }

    /**
     * Set only after init has loaded the tags.
     */
    private boolean inited;

    private boolean inited() {
        return inited;
    }

    public void init(){
        getInnerTags(applicationContext);
        inited = true;
    }

    public void emit(String eventName, Map<String, Object> parameters, long time, String lastSessionEndSessionId){
        R1Emitter.getInstance().emit(eventName, parameters, time, lastSessionEndSessionId);
    }

    public String getSessionId(){
        return R1Emitter.getInstance().getSessionId();
    }

    /**
     * Method invoked when parameter changed
     * @param id Parameter id.
     * @param key Parameter name.
     * @param value New value of parameter.
     */
    @Override
    public void onParameterChanged(long id, String key, String value) {
        if(scheduled != null){
            // cancel(false) drops a send that is still waiting but lets one already running
            // finish.
            scheduled.cancel(false);
        }
        // Each change pushes the send 2 seconds later. Changes at 0 s and 1.5 s give one start at
        // about 3.5 s.
        scheduled = executor.schedule(new Runnable() {
            @Override
            public void run() {
                R1ConnectService.startService(applicationContext, R1ConnectService.SEND_PARAMETERS);
            }
        }, 2, TimeUnit.SECONDS);
    }

    public synchronized void addInnerTag(String tag){
        // Truncation happens before the duplicate check, so two tags with the same first 128
        // characters count as one tag.
        if(tag != null && tag.length() > 128){
            tag = tag.substring(0, 128);
        }
        if(tags == null){
            tags = new HashSet<>();
        }
        // A null tag is ignored, and a duplicate tag causes no database write.
        if(tag != null && !tags.contains(tag)) {
            tags.add(tag);
            fillTags();
        }
    }

    public synchronized void removeInnerTag(String tag){
        // A tag that is not present causes no write.
        if(tags != null && tag != null && tags.contains(tag)) {
            tags.remove(tag);
            fillTags();
        }
    }

    /**
     * Always writes, even when the set is already empty.
     */
    public synchronized void removeAllTags(){
        if(tags == null){
            tags = new HashSet<>();
        }
        tags.clear();
        fillTags();
    }

    public synchronized String[] getInnerTags(Context context){
        // Loads only once. The stored value is split on commas, so "a,b" becomes {a, b}, and a tag
        // that contains a comma comes back as separate tags after a reload.
        if(tags == null) {
            tagsParameter = R1PushDBParameter.getMobileConnectDBParameter(R1PushDBHelper.getDBHelper(context), "parameter_name=?", new String[]{INNER_TAGS}, -1);
            if (tagsParameter == null) {
                tagsParameter = new R1PushDBParameter();
                tagsParameter.setParameterName(INNER_TAGS);
            }
            if (!TextUtils.isEmpty(tagsParameter.getParameterValue())) {
                String[] tagStrings = tagsParameter.getParameterValue().split(",");
                tags = new HashSet<>(Arrays.asList(tagStrings));
            } else {
                tags = new HashSet<>();
            }
        }
        // Returns a new array in HashSet iteration order, not in insertion order.
        String[] tagsArray = new String[tags.size()];
        tags.toArray(tagsArray);
        return tagsArray;
    }

    private void fillTags(){
        // Fetches the current row so the write updates it. A new row named INNER_TAGS is built
        // only when none is found.
        tagsParameter = Utils.getParameter(R1PushDBHelper.getDBHelper(applicationContext), null, INNER_TAGS, "");
        if(tagsParameter == null){
            tagsParameter = new R1PushDBParameter();
            tagsParameter.setParameterName(INNER_TAGS);
        }
        // Joins the set with commas, for example {a, b} becomes "a,b". An empty or null set stores
        // an empty value.
        if(tags != null && tags.size() > 0) {
            Iterator<String> it = tags.iterator();
            StringBuilder tagsBuilder = new StringBuilder();
            int n = 0;
            while (it.hasNext()) {
                if (n > 0) {
                    tagsBuilder.append(",");
                }
                tagsBuilder.append(it.next());
                n++;
            }
            tagsParameter.setParameterValue(tagsBuilder.toString());
        }else{
            tagsParameter.setParameterValue("");
        }
        tagsParameter.setChanged(true);
        tagsParameter.insertOrUpdate(R1PushDBHelper.getDBHelper(applicationContext));
    }
}
