/*
 * Launcher activity that runs the base onCreate, then passes a fixed list of seven wrapper plugin
 * classes to initializeWrapper and finally sets the splash drawable.
 */
package com.ixdanix.SpilWrapperSampleApp;

import android.os.Bundle;

import com.ixdanix.wrapper.WrapperActivity;
import com.ixdanix.wrapper.core.WrapperPlugin;
import com.ixdanix.wrapper.plugins.AdjustPlugin;
import com.ixdanix.wrapper.plugins.FacebookPlugin;
import com.ixdanix.wrapper.plugins.GoogleAnalyticsPlugin;
import com.ixdanix.wrapper.plugins.ShopPlugin;
import com.ixdanix.wrapper.plugins.SpilPlugin;
import com.ixdanix.wrapper.plugins.UserInterfacePlugin;
import com.ixdanix.wrapper.plugins.UserPlugin;

import java.util.ArrayList;

public class MainActivity extends WrapperActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The list holds plugin classes rather than instances, and the order of the add calls is
        // the order handed to initializeWrapper.
        ArrayList<Class<? extends WrapperPlugin>> pluginsToLoad = new ArrayList<Class<? extends WrapperPlugin>>();
        pluginsToLoad.add(AdjustPlugin.class);
        pluginsToLoad.add(UserInterfacePlugin.class);
        pluginsToLoad.add(GoogleAnalyticsPlugin.class);
        pluginsToLoad.add(SpilPlugin.class);
        pluginsToLoad.add(UserPlugin.class);
        pluginsToLoad.add(FacebookPlugin.class);
        pluginsToLoad.add(ShopPlugin.class);
        initializeWrapper(pluginsToLoad);
        // The splash image is set only after initializeWrapper has returned.
        setSplashImage(R.drawable.splash);

    }
}
