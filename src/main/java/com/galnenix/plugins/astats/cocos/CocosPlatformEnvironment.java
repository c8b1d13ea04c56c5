/*
 * Supplies the activity that the statistics code works against by asking the Cocos2d-x helper for
 * its current activity.
 */
package com.galnenix.plugins.astats.cocos;

import android.app.Activity;

import com.galnenix.plugins.astats.AStatsPlatformEnvironment;

import org.cocos2dx.lib.Cocos2dxHelper;

class CocosPlatformEnvironment implements AStatsPlatformEnvironment
{
    public Activity getCurrentActivity()
    {
        return Cocos2dxHelper.getActivity();
    }

}
