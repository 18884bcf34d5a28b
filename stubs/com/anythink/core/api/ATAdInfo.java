// Stand-in for the ad SDK's ad information: the plain value handed to the ad listeners.
package com.anythink.core.api;

public class ATAdInfo {
}
