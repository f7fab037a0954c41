package com.solriren.NGTD;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
