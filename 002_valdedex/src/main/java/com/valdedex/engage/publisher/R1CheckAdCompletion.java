/*
 * Listener that receives the placement IDs reported as completed and the earned reward amount.
 */
package com.valdedex.engage.publisher;

import java.util.ArrayList;

public interface R1CheckAdCompletion extends R1EngageAdListener {

    public abstract void getCompletedEngagePlacementIds(ArrayList<String> trackIds);
    public abstract void getEarnedRewards(int reward);
}
