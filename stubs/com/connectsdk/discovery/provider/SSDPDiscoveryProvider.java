// Stand-in for Connect SDK's SSDPDiscoveryProvider.
package com.connectsdk.discovery.provider;

import com.connectsdk.discovery.DiscoveryProvider;

public class SSDPDiscoveryProvider extends DiscoveryProvider {
}
