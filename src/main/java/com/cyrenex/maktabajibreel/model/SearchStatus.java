package com.cyrenex.maktabajibreel.model;

/**
 * Reordering the constants changes their ordinal() values.
 */
public enum SearchStatus {
	/**
	 * when search has not yet been started
	 */
	NOT_STARTED,
	
	/**
	 * when search is running
	 */
	RUNNING,
	
	/**
	 * when search is completed
	 */
	COMPLETE;
}
