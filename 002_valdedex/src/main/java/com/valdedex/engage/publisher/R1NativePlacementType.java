package com.valdedex.engage.publisher;

/**
 *@enum R1NativePlacementType
 *
 *<p>
 *Defines the acceptable placement types for ads. 
 *</p>
 */
public enum R1NativePlacementType {
	/** Defines placement type as Banner. */
	BANNER("banner"),
	/** Defines placement type as Offerwall. */
	OFFERWALL("offerwall"),
	/** Defines placement type as Interstitial. */
	INTERSTITIAL("interstitial"),
	/** Defines placement type as Video. */
	VIDEO("video");

	private String placementType;

	private R1NativePlacementType(String placementType) {
		this.placementType = placementType;
	}

	public String getPlacementType() {
		return placementType;
	}
}
