package com.garmelin;

import com.obsano.PanioApplication;

/**
 * Pro build of the application. isPro always reports true here.
 */
public class GarmeLinApplication extends PanioApplication {

    @Override
    public boolean isPro() {
        return true;
    }
}
