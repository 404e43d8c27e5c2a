/*
 * Empty dialog fragment with only a default constructor, adding no behavior.
 */
package com.norvetro.sfnp;

import android.support.v4.app.DialogFragment;

public class OptionsDialog extends DialogFragment{
	
	
	
	public OptionsDialog() {
		super();
		
	}
}
