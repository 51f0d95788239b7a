/*
 * Binds UserDataBean entries to ranking rows that show the user name, maximum and average heart
 * rate and calories, in list order. The rank cell depends only on position: the first three rows
 * get the lev1 to lev3 badge backgrounds with no text, and later rows show their one-based rank
 * number. setList swaps the list reference without redrawing, while setSelectIndex triggers a
 * redraw.
 */
package ygx.bleheart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ygx.bleheart.R;
import ygx.bleheart.bean.UserDataBean;

public class StarInfoViewAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    public StarInfoViewAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    private List<UserDataBean> list = new ArrayList<>();

    public List<UserDataBean> getList() {
        return list;
    }

    public void setList(List<UserDataBean> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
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

    private int selectIndex = 0;

    public int getSelectIndex() {
        return selectIndex;
    }

    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewholder;
        if (convertView == null) {
            // For a new row, the child views are looked up once and kept in the tag for reuse.
            convertView = inflater.inflate(R.layout.adapter_starinfo_item, null);
            viewholder = new ViewHolder();
            viewholder.TextView_ShowNumber = (TextView) convertView.findViewById(R.id.TextView_ShowNumber);
            viewholder.TextView_MaxHeart = (TextView) convertView.findViewById(R.id.TextView_MaxHeart);
            viewholder.TextView_AvgHeart = (TextView) convertView.findViewById(R.id.TextView_AvgHeart);
            viewholder.TextView_Calorie = (TextView) convertView.findViewById(R.id.TextView_Calorie);
            viewholder.TextView_Index = (TextView) convertView.findViewById(R.id.TextView_Index);


            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }


        UserDataBean temp = list.get(position);

        viewholder.TextView_ShowNumber.setText(temp.getUserName());
        viewholder.TextView_MaxHeart.setText(temp.getMaxHeart());
        viewholder.TextView_AvgHeart.setText(temp.getAvgHeart());
        viewholder.TextView_Calorie.setText(temp.getCalorie());

        // Clears text and background first, so a recycled row that held a badge or a number shows
        // nothing stale before the switch applies this position's state.
        viewholder.TextView_Index.setText("");
        viewholder.TextView_Index.setBackgroundResource(0);
        // Positions 0 to 2 select a badge. Any other position shows position + 1; for example,
        // position 3 shows "4".
        switch (position) {
            case 0:
                viewholder.TextView_Index.setBackgroundResource(R.drawable.startinfo_item_lev1);
                break;
            case 1:
                viewholder.TextView_Index.setBackgroundResource(R.drawable.startinfo_item_lev2);
                break;
            case 2:
                viewholder.TextView_Index.setBackgroundResource(R.drawable.startinfo_item_lev3);
                break;
            default:
                viewholder.TextView_Index.setBackgroundResource(0);
                viewholder.TextView_Index.setText((position + 1) + "");
                break;
        }


        return convertView;
    }

    class ViewHolder {
        TextView TextView_ShowNumber;
        TextView TextView_MaxHeart;
        TextView TextView_AvgHeart;
        TextView TextView_Calorie;
        TextView TextView_Index;
    }

}
