// Stand-in for Connect SDK's CastDiscoveryProvider.
package com.connectsdk.discovery.provider;

import com.connectsdk.discovery.DiscoveryProvider;

public class CastDiscoveryProvider extends DiscoveryProvider {
}
