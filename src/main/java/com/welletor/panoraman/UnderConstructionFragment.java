/*
 * Placeholder page that inflates the under_construction layout; both pager adapters return it for
 * any position outside their three tabs.
 */
package com.welletor.panoraman;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welletor.panoramaf.R;

public class UnderConstructionFragment extends Fragment {
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.under_construction, container, false);
    }
}
