package com.cmcm.orion.picks.down.model;

import java.io.Serializable;

/** Stands in for the ad SDK's download item type (not in the tree). */
public interface DownloadItem extends Serializable {
}
