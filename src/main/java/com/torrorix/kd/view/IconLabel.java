/*
 * Holds a label and an icon drawable, either passed in directly or loaded by resource id from the
 * given context.
 */
package com.torrorix.kd.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * A tag which contains a label and an icon.
 */
public class IconLabel {
    
    public IconLabel(Drawable icon, CharSequence label){
        this.icon = icon;
        this.label = label;
    }
    
    public IconLabel(Context context, int labelId, int iconResId){   
        
        // Both values are looked up once, when the object is constructed.
        label = context.getResources().getText(labelId);
        icon = context.getResources().getDrawable(iconResId);     
    }
    
    public IconLabel(Context context, CharSequence label, int iconResId){   
        
        this.label = label;
        icon = context.getResources().getDrawable(iconResId);     
    }

    /**
     * The icon
     */
    public Drawable icon;
    /**
     * The label
     */
    public CharSequence label;
}
