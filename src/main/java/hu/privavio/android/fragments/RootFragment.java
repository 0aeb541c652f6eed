/*
 * Base fragment that carries an extras Bundle from its caller and keeps it across recreation. It
 * writes the bundle into the saved state and reads it back in onCreate.
 */
package hu.privavio.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public abstract class RootFragment extends Fragment{
	
	protected Context mContext;
	
    private Bundle bundle;
    protected InputMethodManager imm;
	
	protected View muRoot;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		super.onCreate(savedInstanceState);
		// A bundle given through setExtras takes precedence over the saved one.
		if(bundle == null && savedInstanceState != null){
			bundle = new Bundle();
			bundle.putAll(savedInstanceState);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Copying the extras into outState is what lets onCreate restore them later.
		if(bundle != null) outState.putAll(bundle);
		super.onSaveInstanceState(outState);
	}
	
	public Bundle getExtras(){
		return bundle;
	}
	
	public void setExtras(Bundle b){
		bundle = b;
	}
	
	/**
	* Ha nincs beállított kontextus, az aktuális Activity-t adja vissza.
	*/
	public Context getmContext() {
		return mContext == null ? getActivity() : mContext;
	}
}
