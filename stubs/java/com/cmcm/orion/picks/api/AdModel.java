package com.cmcm.orion.picks.api;

/** Stands in for the ad SDK's ad model (not in the tree): BrandScreenCardView only names it. */
public class AdModel {
}
