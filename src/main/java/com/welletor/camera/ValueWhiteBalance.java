/*
 * Supplies white balance options named by decimal number strings rather than parameter words,
 * reusing the labels and drawables of the resource-named set. Every option is created in the
 * constructor, so a null context throws there. Lookups by name walk the list, while lookups by
 * value return null for any input.
 */
package com.welletor.camera;

import android.content.Context;

import com.welletor.resources.ResourceIds;

import java.util.ArrayList;
import java.util.List;

class ValueWhiteBalance implements WhiteBalanceSource
{

	private List<WhiteBalanceOption> options = null;
	private Context context;
	private WhiteBalanceOption lockedOption = null;
	
	public ValueWhiteBalance(Context context)
	{
		this.context = context;
		
		// Named "0" and kept outside the list, so findByName("0") returns null rather than this
		// option.
		this.lockedOption = new WhiteBalanceOption(0, String.valueOf(0), this.context.getString(ResourceIds.CameraIds.wb_locked_start) , this.context.getResources().getDrawable(ResourceIds.DrawableIds.small_wb_locked), this.context.getResources().getDrawable(ResourceIds.DrawableIds.wb_locked), 0);
		
		this.options = new ArrayList<WhiteBalanceOption>();
		this.options.add(new WhiteBalanceOption(1, String.valueOf(1), this.context.getString(ResourceIds.CameraIds.wb_auto), this.context.getResources().getDrawable(ResourceIds.DrawableIds.small_wb_auto), this.context.getResources().getDrawable(ResourceIds.DrawableIds.wb_auto), 1));
		// Names do not follow list order: searching for "6" returns this entry, the second one
		// added, built with the cloudy-daylight resources.
		this.options.add(new WhiteBalanceOption(6, String.valueOf(6), this.context.getString(ResourceIds.CameraIds.wb_cloudy_daylight), this.context.getResources().getDrawable(ResourceIds.DrawableIds.small_wb_cloudy), this.context.getResources().getDrawable(ResourceIds.DrawableIds.wb_cloudy), 2));
		this.options.add(new WhiteBalanceOption(5, String.valueOf(5), this.context.getString(ResourceIds.CameraIds.wb_daylight), this.context.getResources().getDrawable(ResourceIds.DrawableIds.small_wb_daylight), this.context.getResources().getDrawable(ResourceIds.DrawableIds.wb_daylight), 3));
		this.options.add(new WhiteBalanceOption(3, String.valueOf(3), this.context.getString(ResourceIds.CameraIds.wb_fluorescent), this.context.getResources().getDrawable(ResourceIds.DrawableIds.small_wb_fluorescent), this.context.getResources().getDrawable(ResourceIds.DrawableIds.wb_fluorescent), 4));
		this.options.add(new WhiteBalanceOption(2, String.valueOf(2), this.context.getString(ResourceIds.CameraIds.wb_incandescent), this.context.getResources().getDrawable(ResourceIds.DrawableIds.small_wb_incandescent), this.context.getResources().getDrawable(ResourceIds.DrawableIds.wb_incandescent), 5));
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
			// Matching is exact string equality, so "06" or " 6" finds nothing.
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
		// Returns null for every value, including the locked option's.
		return null;
	}

	
}
