package com.zenlelor.iap;

public final class R {
	public R(){}
}
