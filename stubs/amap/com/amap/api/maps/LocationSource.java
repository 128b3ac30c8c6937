// Stand-in for the AMap SDK's LocationSource: what the app gives the map to feed its my-location layer (the app
// never feeds it, so the listener it is handed has no members here).
package com.amap.api.maps;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
    }
}
