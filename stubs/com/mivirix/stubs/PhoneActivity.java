/*
 * Stand-in for the phone's managed dialogs. Android calls onPrepareDialog each time showDialog
 * shows a dialog; Robolectric's ShadowActivity calls it only when the dialog is first created. As
 * Activity's shadow (set in robolectric.properties) this prepares a dialog shown again, as the
 * phone does.
 */
package com.mivirix.stubs;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class PhoneActivity extends ShadowActivity {

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = getDialogById(id);
		if (dialog != null) {
			ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
					from(int.class, id), from(Dialog.class, dialog), from(Bundle.class, args));
		}
		return super.showDialog(id, args);
	}
}
