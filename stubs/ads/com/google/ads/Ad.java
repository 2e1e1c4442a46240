// Stand-in for the ad SDK's Ad (no ad service is rebuilt here): what MainActivity's listener receives.
package com.google.ads;

public interface Ad {
}
