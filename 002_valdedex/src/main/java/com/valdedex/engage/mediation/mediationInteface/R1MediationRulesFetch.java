package com.valdedex.engage.mediation.mediationInteface;

/**
 * <h1>R1MediationRulesFetch</h1>
 * R1MediationRulesFetch defines two functions that are called when synchronization with the R1 server for a
 * set of ad network component plugins is complete or has failed.
 */
public interface R1MediationRulesFetch {

	public void onRulesFetched();

  public void onRulesFetchedError();
}
