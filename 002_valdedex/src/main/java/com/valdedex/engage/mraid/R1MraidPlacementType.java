/*
 * Pairs each MRAID placement type with the lowercase string that getPlacementType returns, such as
 * "interstitial".
 */
package com.valdedex.engage.mraid;

public enum R1MraidPlacementType {
    INLINE("inline"),INTERSTITIAL("interstitial");
    private String placementType;

    private R1MraidPlacementType(String placementType) {
        this.placementType = placementType;
    }

    public String getPlacementType() {
        return placementType;
    }


}
