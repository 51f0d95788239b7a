package ygx.bleheart.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ygx.bleheart.R;
import ygx.bleheart.bean.GroupBean;

/**
 * List adapter for the groups on the group management screen. The checked row is chosen by group
 * id, not by position.
 */
public class GroupItemViewAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    public GroupItemViewAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    private List<GroupBean> list = new ArrayList<>();

    /**
     * Keeps the caller's list reference and does not redraw. The caller must call
     * notifyDataSetChanged afterwards.
     */
    public void setList(List<GroupBean> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        int size = 0;
        try {
            if (list != null) {
                size = list.size();
            }
        } catch (Exception e) {

        }
        return size;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Holds a group id, not a row position. getView compares it with GroupBean.getId().
     */
    private String selectIndex = "";

    /**
     * Redraws at once so the check mark moves to the group with this id.
     */
    public void setSelectIndex(String selectIndex) {
        this.selectIndex = selectIndex;

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewholder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_list_item, null);
            viewholder = new ViewHolder();

            viewholder.TextView_number = (TextView) convertView.findViewById(R.id.TextView_item);
            viewholder.TextView_checked = (TextView) convertView.findViewById(R.id.TextView_checked);

            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }

        // Every row is first reset to the group icon and white text. Without this, a recycled row
        // would keep the checked look.
        Drawable drawable_checked = ContextCompat.getDrawable(context, R.drawable.main_menu_group_checked);
        drawable_checked.setBounds(0, 0, drawable_checked.getMinimumWidth(), drawable_checked.getMinimumHeight());
        Drawable drawable_group = ContextCompat.getDrawable(context, R.drawable.main_menu_group);
        drawable_group.setBounds(0, 0, drawable_group.getMinimumWidth(), drawable_group.getMinimumHeight());

        viewholder.TextView_checked.setCompoundDrawables(drawable_group, null, null, null);

        GroupBean temp = list.get(position);

        viewholder.TextView_number.setText(temp.getNumber());
        viewholder.TextView_number.setTextColor(ContextCompat.getColor(context, R.color.white));
        if (temp.getId().equals(selectIndex)) {
            viewholder.TextView_checked.setCompoundDrawables(drawable_checked, null, null, null);
            viewholder.TextView_number.setTextColor(ContextCompat.getColor(context, R.color.blue_focus));
        }

        return convertView;
    }

    class ViewHolder {
        TextView TextView_number;
        TextView TextView_checked;
    }

}
