package jp.co.fenrovex.android.print.ij.sdk;

public final class R {
	 private R(){
	    	// To prevent initialization
	    }
}
