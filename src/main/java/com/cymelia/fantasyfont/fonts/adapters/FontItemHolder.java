/*
 * Holds the views and bound data of one font grid cell; both adapters keep it as the item view's
 * tag and refill it on every bind.
 */
package com.cymelia.fantasyfont.fonts.adapters;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymelia.fantasyfont.cloudfont.CloudFontFile;

public class FontItemHolder {
    public View recommendBadge;
    public RelativeLayout cardLayout;
    public TextView nameView;
    public View checkIcon;
    public View longPressIcon;

    public CloudFontFile font;
    public int position;

    public TextView infoView;
}
