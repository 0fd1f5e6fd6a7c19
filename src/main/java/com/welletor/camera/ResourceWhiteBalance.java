/*
 * Supplies a fixed set of white balance options whose names are camera parameter words such as
 * "auto" and "daylight", each built with a label and two drawables from the resource tables. The
 * constructor builds everything from the context at once, so a null context fails there. Lookups
 * then walk the list by name or by value. The locked option is kept apart from the list and is
 * reachable only through getLocked and getNameByValue.
 */
package com.welletor.camera;

import android.content.Context;

import com.welletor.resources.ResourceIds;

import java.util.ArrayList;
import java.util.List;

class ResourceWhiteBalance implements WhiteBalanceSource 
{
	
	/**
	 * Searched in insertion order, and the first match wins.
	 */
	private List<WhiteBalanceOption> options = null;
	private Context context;
	private WhiteBalanceOption lockedOption = null;
	
	public ResourceWhiteBalance(Context context)
	{
		this.context = context;
		
		// Shares the name "auto" with the first list entry but is not in the list, so
		// findByName("auto") returns that list entry and never this one.
		this.lockedOption = new WhiteBalanceOption(0, "auto", this.context.getString(ResourceIds.CameraIds.wb_locked_start), this.context.getResources().getDrawable(ResourceIds.DrawableIds.small_wb_locked), this.context.getResources().getDrawable(ResourceIds.DrawableIds.wb_locked), 0);
		
		this.options = new ArrayList<WhiteBalanceOption>();
		this.options.add(new WhiteBalanceOption(1, "auto", this.context.getString(ResourceIds.CameraIds.wb_auto), this.context.getResources().getDrawable(ResourceIds.DrawableIds.small_wb_auto), this.context.getResources().getDrawable(ResourceIds.DrawableIds.wb_auto), 1));
		this.options.add(new WhiteBalanceOption(2, "cloudy-daylight", this.context.getString(ResourceIds.CameraIds.wb_cloudy_daylight), this.context.getResources().getDrawable(ResourceIds.DrawableIds.small_wb_cloudy), this.context.getResources().getDrawable(ResourceIds.DrawableIds.wb_cloudy),  2));
		this.options.add(new WhiteBalanceOption(3, "daylight", this.context.getString(ResourceIds.CameraIds.wb_daylight), this.context.getResources().getDrawable(ResourceIds.DrawableIds.small_wb_daylight), this.context.getResources().getDrawable(ResourceIds.DrawableIds.wb_daylight), 3));
		this.options.add(new WhiteBalanceOption(4, "fluorescent", this.context.getString(ResourceIds.CameraIds.wb_fluorescent), this.context.getResources().getDrawable(ResourceIds.DrawableIds.small_wb_fluorescent), this.context.getResources().getDrawable(ResourceIds.DrawableIds.wb_fluorescent), 4));
		this.options.add(new WhiteBalanceOption(5, "incandescent", this.context.getString(ResourceIds.CameraIds.wb_incandescent), this.context.getResources().getDrawable(ResourceIds.DrawableIds.small_wb_incandescent), this.context.getResources().getDrawable(ResourceIds.DrawableIds.wb_incandescent), 5));
	}

	@Override
	public WhiteBalanceOption getLocked() {
		return this.lockedOption;
	}

	@Override
	public WhiteBalanceOption findByName(String name) {
		WhiteBalanceOption result = null;
		for(WhiteBalanceOption opt: this.options)
		{
			// Exact string equality; a name with no match leaves result null.
			if(opt.getName().equals(name))
			{
				result = opt;
				break;
			}
		}
		return result;
	}

	@Override
	public String getNameByValue(int value) {
		// The locked option is checked before the list, so if a list entry holds the same value,
		// the locked name wins. A value held by no option yields null.
		if(this.lockedOption.getValue() == value)
		{
			return this.lockedOption.getName();
		}
		else 
		{
			for(WhiteBalanceOption opt : this.options)
			{
				if(opt.getValue()==value)
				{
					return opt.getName();
				}
			}
		}
		return null;
	}
	
	
}
