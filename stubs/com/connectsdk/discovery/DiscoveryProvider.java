// Stand-in for Connect SDK's DiscoveryProvider: the way a kind of device is looked for on the network.
package com.connectsdk.discovery;

public class DiscoveryProvider {
}
