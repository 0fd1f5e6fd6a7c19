/*
 * Holds fixed int resource ids as static final constants, grouped by kind in nested classes, so
 * callers refer to ids such as DrawableIds.arrow_up instead of the generated R class. Because the
 * constants are primitives, the compiler copies their values into calling code, so callers must be
 * recompiled after a value changes.
 */
package com.welletor.resources;

/* ----------------------------------------------
 * resource ids definitions
 * ----------------------------------------------
 */
public final class ResourceIds {
	/**
	 * View ids. arrow_up and arrow_down also exist in DrawableIds with different values; the
	 * nested class a caller names decides which one it gets.
	 */
	public static final class ViewIds {
		public static final int scroller = 0x7f090163;
		public static final int tracks = 0x7f0901fd;
		public static final int arrow_up = 0x7f09002a;
		public static final int arrow_down = 0x7f090029;
		public static final int title_mine = 0x7f0901f8;
		public static final int iv_radio = 0x7f0900f7;
	}

	/**
	 * Drawable ids, including a full and a small variant of most white balance and exposure icons.
	 */
	public static final class DrawableIds {
		public static final int arrow_up = 0x7f08005c;
		public static final int arrow_down = 0x7f08005b;
		public static final int flash_on = 0x7f0800b4;
		public static final int flash_off = 0x7f0800b3;
		public static final int flash_torch = 0x7f0800b5;
		public static final int rear_front = 0x7f0800e6;
		public static final int wb_locked = 0x7f080100;
		public static final int wb_incandescent = 0x7f0800ff;
		public static final int wb_daylight = 0x7f0800fc;
		public static final int wb_fluorescent = 0x7f0800fd;
		public static final int wb_cloudy = 0x7f0800fb;
		public static final int wb_auto = 0x7f0800fa;
		public static final int gallery = 0x7f0800b6;
		public static final int no_image = 0x7f0800d3;
		public static final int exp_locked = 0x7f0800ac;
		public static final int exp_locked_start = 0x7f0800ad;
		public static final int exp_auto = 0x7f0800ab;
		public static final int hd_on = 0x7f0800b9;
		public static final int hd_off = 0x7f0800b8;
		public static final int color_effect = 0x7f080075;
		public static final int ce_none = 0x7f080068;
		public static final int ce_mono = 0x7f080066;
		public static final int ce_negative = 0x7f080067;
		public static final int ce_solarize = 0x7f08006e;
		public static final int ce_sepia = 0x7f08006d;
		public static final int ce_posterize = 0x7f08006c;
		public static final int ce_whiteboard = 0x7f080072;
		public static final int ce_blackboard = 0x7f080065;
		public static final int ce_aqua = 0x7f080064;
		public static final int ce_point_blue = 0x7f080069;
		public static final int ce_point_green = 0x7f08006a;
		public static final int ce_point_red_yellow = 0x7f08006b;
		public static final int ce_vintage_cold = 0x7f08006f;
		public static final int ce_vintage_warm = 0x7f080070;
		public static final int ce_washed = 0x7f080071;
		public static final int popup = 0x7f0800e2;
		public static final int action_item_btn = 0x7f080059;
		public static final int action_item_selected = 0x7f08005a;
		public static final int small_wb_daylight = 0x7f0800f0;
		public static final int small_wb_cloudy = 0x7f0800ef;
		public static final int small_wb_fluorescent = 0x7f0800f1;
		/**
		 * small_wb_fluprescent and small_wb_fluorescent are separate constants with different
		 * values; callers must use the exact name they need.
		 */
		public static final int small_wb_fluprescent = 0x7f0800f2;
		public static final int small_wb_incandescent = 0x7f0800f3;
		public static final int small_wb_auto = 0x7f0800ee;
		public static final int small_exp_locked_start = 0x7f0800ed;
		public static final int small_exp_locked = 0x7f0800ec;
		public static final int small_exp_auto = 0x7f0800ea;
		public static final int small_wb_locked = 0x7f0800f4;
		public static final int small_exp_hdr = 0x7f0800eb;
		/**
		 * A separate constant from wb_fluorescent above, with its own value.
		 */
		public static final int wb_fluprescent = 0x7f0800fe;
		
		/**
		 * The hdr_off and hdr_on pair sits apart from the other icons but belongs to the same
		 * class.
		 */
		public static final int hdr_off = 0x7f0800ba;
		public static final int hdr_on = 0x7f0800bb;
	}

	/**
	 * Color ids; each is a resource id, not a color value, so it must be resolved through the
	 * resources before use.
	 */
	public static final class ColorIds {
		public static final int color_textviewinfo = 0x7f060038;
		public static final int color_wb_button = 0x7f06003a;
		public static final int color_wb_button_touched = 0x7f06003b;
		public static final int color_toast_background = 0x7f060039;
		public static final int color_black = 0x7f060034;

	}

	/**
	 * Ids under the camera settings names. Several names such as flash_on, wb_auto and exp_locked
	 * repeat in DrawableIds with other values, so the class prefix matters.
	 */
	public static final class CameraIds {
		public static final int wb = 0x7f0d0164;
		public static final int wb_incandescent = 0x7f0d0169;
		public static final int wb_daylight = 0x7f0d0167;
		public static final int wb_cloudy_daylight = 0x7f0d0166;
		public static final int wb_fluorescent = 0x7f0d0168;
		public static final int wb_locked_start = 0x7f0d016a;
		public static final int wb_auto = 0x7f0d0165;
		public static final int exp = 0x7f0d0093;
		public static final int exp_auto = 0x7f0d0094;
		public static final int exp_locked_start = 0x7f0d0097;
		public static final int exp_locked = 0x7f0d0096;
		public static final int ce = 0x7f0d003b;
		public static final int flash_auto = 0x7f0d009f;
		public static final int flash_on = 0x7f0d00a1;
		public static final int flash_torch = 0x7f0d00a2;
		public static final int flash_off = 0x7f0d00a0;
		public static final int exp_hdr = 0x7f0d0095;
		public static final int empty = 0x7f0d008d;
	}
	
	/**
	 * Layout ids, used by name like the other groups.
	 */
	public static final class LayoutIds {
		public static final int popup_vertical = 0x7f0b005c;
		public static final int action_item_vertical = 0x7f0b001d;
	}
	
	/**
	 * Animation ids. The names follow a dotted-style hierarchy written with underscores, for
	 * example Animations_PopUpMenu_Left under Animations_PopUpMenu.
	 */
	public static final class AnimationIds {
		public static final int Animations = 0x7f0e0005;
		public static final int Animations_PopDownMenu = 0x7f0e0006;
		public static final int Animations_PopDownMenu_Center = 0x7f0e0007;
		public static final int Animations_PopDownMenu_Left = 0x7f0e0008;
		public static final int Animations_PopDownMenu_Reflect = 0x7f0e0009;
		public static final int Animations_PopDownMenu_Right = 0x7f0e000a;
		public static final int Animations_PopUpMenu = 0x7f0e000b;
		public static final int Animations_PopUpMenu_Center = 0x7f0e000c;
		public static final int Animations_PopUpMenu_Left = 0x7f0e000d;
		public static final int Animations_PopUpMenu_Reflect = 0x7f0e000e;
		public static final int Animations_PopUpMenu_Right = 0x7f0e000f;
		public static final int Animations_showhide = 0x7f0e0010;
		public static final int Animations_showhide2 = 0x7f0e0011;
	}
}
