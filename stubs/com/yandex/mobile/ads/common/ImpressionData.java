// Stand-in for Yandex Mobile Ads (ImpressionData): type of the impression callbacks' argument;
// never produced here, since no ad ever loads.
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}
