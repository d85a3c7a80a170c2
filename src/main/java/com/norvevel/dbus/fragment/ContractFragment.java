package com.norvevel.dbus.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * A fragment that talks to its host activity through the interface T, which the activity
 * implements.
 */
public abstract class ContractFragment<T> extends Fragment {
	private T mContract;

	@SuppressWarnings("unchecked")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContract = (T) activity;
	}

	@Override
	public void onDetach() {
		mContract = null;
		super.onDetach();
	}

	public final T getContract() {
		return mContract;
	}
}
