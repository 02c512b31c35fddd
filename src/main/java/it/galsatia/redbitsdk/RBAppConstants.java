package it.galsatia.redbitsdk;

public final class RBAppConstants {

	/**
	 * How long, in ms, the cached campaign JSON is used before the ad service is asked again.
	 */
	public static final long kJsonCacheLimit = 24 * 60 * 60 * 1000L;
}
