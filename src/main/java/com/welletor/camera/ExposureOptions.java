/*
 * Builds a fixed list of three exposure choices (auto, locked, locked at start), each stored as a
 * WhiteBalanceOption with a label string and two drawables read from resources. The list is filled
 * once in the constructor and handed out by the getter.
 */
package com.welletor.camera;

import android.content.Context;

import com.welletor.resources.ResourceIds;

import java.util.ArrayList;
import java.util.List;

class ExposureOptions {
    private Context context;
    private List<WhiteBalanceOption> exposureOptions;
    public ExposureOptions(Context context) {
        this.context = context;
        exposureOptions = new ArrayList<>();
        // Entries take ids 0, 1 and 2 with a matching last argument, so each entry's position in
        // the list equals its id.
        exposureOptions.add(new WhiteBalanceOption(0, "",context.getString(ResourceIds.CameraIds.exp_auto) ,context.getResources().getDrawable(ResourceIds.DrawableIds.small_exp_auto), context.getResources().getDrawable(ResourceIds.DrawableIds.exp_auto),0));
        exposureOptions.add(new WhiteBalanceOption(1, "",context.getString(ResourceIds.CameraIds.exp_locked) , context.getResources().getDrawable(ResourceIds.DrawableIds.small_exp_locked),context.getResources().getDrawable(ResourceIds.DrawableIds.exp_locked),1));
        exposureOptions.add(new WhiteBalanceOption(2, "",context.getString(ResourceIds.CameraIds.exp_locked_start), context.getResources().getDrawable(ResourceIds.DrawableIds.small_exp_locked_start),context.getResources().getDrawable(ResourceIds.DrawableIds.exp_locked_start),2));
    }
    public List<WhiteBalanceOption> getExposureOptions() {
        // Returns the field itself, so callers changing the list change this instance's options.
        return exposureOptions;
    }
}
