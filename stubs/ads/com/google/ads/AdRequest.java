// Stand-in for the ad SDK's AdRequest (no ad service is rebuilt here): a request with no options.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		NO_FILL
	}
}
