/*
 * Shows menu labels from a string list, one TextView row per entry, with a holder cached in each
 * row's tag so recycled rows skip the view lookup.
 */
package com.solmera.picpal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solmera.picpal.R;

import java.util.List;

public class HambergurMenuAdapter extends ArrayAdapter {
    
    Context iContext;
    /**
     * The same list that was given to the superclass; getCount and getView read it directly.
     */
    List<String> iMenuList;

    public HambergurMenuAdapter(Context aContext, List<String> aListOfMenuElements) {
        super(aContext, R.layout.hamburger_menu_item,aListOfMenuElements);
        iMenuList = aListOfMenuElements;
        iContext = aContext;
    }
    
    @Override
    public int getCount() {
        return (iMenuList == null) ? 0 : iMenuList.size();
    }
    
    private class ViewHolder {
        TextView iMenuTextView;
    }
    
    @Override
    public View getView(int aPosition, View aView, ViewGroup aParentView) {
        View lView = aView;
        ViewHolder holder;
        String lMenuData = iMenuList.get(aPosition);
        if (lView == null) {
            LayoutInflater inflater = (LayoutInflater) iContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            // Inflates against the parent with attachToRoot false, so the parent's layout
            // parameters apply while the list attaches the row itself.
            lView = inflater.inflate(R.layout.hamburger_menu_item, aParentView, false);
            holder = new ViewHolder();
            holder.iMenuTextView = (TextView) lView.findViewById(R.id.menu_item_textview);
            lView.setTag(holder);
        } else {
            holder = (ViewHolder) lView.getTag();
        }
        
        holder.iMenuTextView.setText(lMenuData);
        
        return lView;
    }
    
}
