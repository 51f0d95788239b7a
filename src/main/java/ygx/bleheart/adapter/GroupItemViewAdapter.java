package ygx.bleheart.adapter;

import android.content.Context;

/**
 * The group list of the group management screen: the main menu's list, with the checked group
 * given by its id as text.
 */
public class GroupItemViewAdapter extends ListItemViewAdapter {

    public GroupItemViewAdapter(Context context) {
        super(context);
    }

    public void setSelectIndex(String id) {
        setSelectIndex(Integer.parseInt(id));
    }
}
