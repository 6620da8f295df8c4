package com.dalrevia.toko.app.network;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

public class ViewUtil {
	private static final String logTag = ViewUtil.class.getSimpleName();

	//API >= 16
	//if param topcolor equals bottomcolor as normal background color (not gradient)
	public static void setGradientBackground(View view, int topColor, int bottomColor) {
		
		// Does nothing below API 16 or for a null view.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			return;
		}
		
		if(view == null){
			return;
		}
		
		// Equal colours give a plain colour background, replacing any existing gradient.
		if(topColor == bottomColor){
			//if top and bottom are the same color, just use standard view.setbackgroundcolor().
			Logger.logDebug(logTag, "setViewBackgroundGradientDrawable(View, "+topColor+", "+bottomColor+"), top and bottom are the same color (no gradient)");
			view.setBackgroundColor(topColor);
			return;
		}
		
		try{
			int[] colors = new int[]{topColor, bottomColor};
			
			// An existing GradientDrawable is reused with new colours; any other background is
			// replaced by a new top-to-bottom gradient.
			Drawable backgroundDrawable = view.getBackground();
			
			if(backgroundDrawable == null || !(backgroundDrawable instanceof GradientDrawable)){
				//new gradient drawable, because of different type
				Logger.logDebug(logTag, "setViewBackgroundGradientDrawable(View, "+topColor+", "+bottomColor+"), different type, so create new");
				backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			}else{
				//reuse current gradient drawable
				Logger.logDebug(logTag, "setViewBackgroundGradientDrawable(View, "+topColor+", "+bottomColor+"), same type, so reuse");
				
				//update top and bottom gradient
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
					// getColors exists only on API 24 and above.
					int[] colorsOld = ((GradientDrawable) backgroundDrawable).getColors();
					if(colorsOld != null && colorsOld.length > 2){
						colorsOld[0] = topColor;
						colorsOld[1] = bottomColor;
						colors = colorsOld;
					}
				}
				
				((GradientDrawable) backgroundDrawable).setColors(colors);
			}
			
			view.setBackground(backgroundDrawable);
			
		}catch(Exception x){
			x.printStackTrace();
		}
	}

	/**
	 * Equal colours would make the text unreadable, so they become black text with a white shadow.
	 */
	public static void setTextColorWithShadow(TextView view, int textColor, int shadowColor) {
		if(view == null){
			return;
		}
		
		//jika warna sama, just use black text with white shadow
		if(textColor == shadowColor){
			textColor = Color.BLACK;
			shadowColor = Color.WHITE;
		}
		
		view.setTextColor(textColor);
		// Radius 2 with no offset draws the shadow evenly around the glyphs as an outline.
		view.setShadowLayer(2, 0, 0, shadowColor);
	}

}
