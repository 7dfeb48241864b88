// Stand-in for Connect SDK's FireTVDiscoveryProvider.
package com.connectsdk.discovery.provider;

import com.connectsdk.discovery.DiscoveryProvider;

public class FireTVDiscoveryProvider extends DiscoveryProvider {
}
