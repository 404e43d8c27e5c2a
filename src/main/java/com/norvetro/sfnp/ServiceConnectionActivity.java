/*
 * Fragment activity with no layout or state of its own; creating it starts LogCatBroadcaster with
 * itself.
 */
package com.norvetro.sfnp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import unnamed.LogCatBroadcaster;

public class ServiceConnectionActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Called before super.onCreate, so it runs ahead of the base class's setup.
    	LogCatBroadcaster.start(this);
        super.onCreate(savedInstanceState);
     }
}
